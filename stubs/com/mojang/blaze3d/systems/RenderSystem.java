package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

/** Stand-in of the game's RenderSystem: no GPU here; it only keeps the bound shader textures. */
public class RenderSystem {
    private static final int[] shaderTextures = new int[12];

    /**
     * Blend, colour and shader calls do nothing here, whereas the game's versions change render
     * state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void setShader(Supplier<?> shader) {
    }

    public static void setShaderTexture(int unit, int textureId) {
        shaderTextures[unit] = textureId;
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }
}
