package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in of Brigadier's FloatArgumentType. */
public class FloatArgumentType extends BoundedArgumentType<Float> {

    private FloatArgumentType(float minimum, float maximum) {
        super("Float", Float::valueOf, minimum, maximum);
    }

    /**
     * Brigadier's no-argument floatArg() has no counterpart here.
     */
    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }
}
