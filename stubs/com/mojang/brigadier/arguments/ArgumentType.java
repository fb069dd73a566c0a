package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in of Brigadier's ArgumentType: turns one word of the command line into a value. */
public interface ArgumentType<T> {
    /**
     * Parses a single word, not a StringReader as in Brigadier.
     */
    T parse(String word) throws CommandSyntaxException;
}
