package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

/** Part of the Brigadier stand-in: a number between two bounds, shared by the float and integer types. */
abstract class BoundedArgumentType<N extends Comparable<N>> implements ArgumentType<N> {
    private final String kind;
    private final Function<String, N> parser;
    private final N minimum;
    private final N maximum;

    BoundedArgumentType(String kind, Function<String, N> parser, N minimum, N maximum) {
        this.kind = kind;
        this.parser = parser;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override
    public N parse(String word) throws CommandSyntaxException {
        N value;
        try {
            // Float.valueOf accepts forms such as 1e1, 5f or NaN, which Brigadier's number reader
            // rejects.
            value = parser.apply(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind + " '" + word + "'");
        }
        if (value.compareTo(minimum) < 0) {
            throw new CommandSyntaxException(kind + " must not be less than " + minimum + ", found " + value);
        }
        if (value.compareTo(maximum) > 0) {
            throw new CommandSyntaxException(kind + " must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
