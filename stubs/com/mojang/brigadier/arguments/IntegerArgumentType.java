package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in of Brigadier's IntegerArgumentType. */
public class IntegerArgumentType extends BoundedArgumentType<Integer> {

    private IntegerArgumentType(int minimum, int maximum) {
        super("Integer", Integer::valueOf, minimum, maximum);
    }

    /**
     * Only the two-bound factory is here, whereas Brigadier also has integer() and integer(min).
     */
    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
