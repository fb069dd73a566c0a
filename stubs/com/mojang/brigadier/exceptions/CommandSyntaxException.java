package com.mojang.brigadier.exceptions;

/** Stand-in of Brigadier's CommandSyntaxException: a command line that does not parse. */
public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message, not Brigadier's exception type and Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
