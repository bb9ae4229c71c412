// Stand-in for brigadier's com.mojang.brigadier.Message: a text message (what command exceptions carry).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
