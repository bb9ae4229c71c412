// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting: only the colours cavestalker uses (plain).
package net.minecraft;

public enum ChatFormatting {
    DARK_RED,
    GREEN,
    RED,
    YELLOW
}
