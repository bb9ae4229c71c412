// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command error carrying a Message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        // No stack trace is kept, unlike brigadier, which keeps one by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    /** The message text alone (without the input context). */
    @Override
    public String getMessage() {
        return message.getString();
    }
}
