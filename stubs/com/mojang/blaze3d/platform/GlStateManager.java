package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in of the game's GlStateManager: no GPU here; texture ids come from a counter. */
public class GlStateManager {
    private static final AtomicInteger lastTexture = new AtomicInteger();

    public static int _genTexture() {
        return lastTexture.incrementAndGet();
    }

    /**
     * Binding is a no-op here, unlike the game, which binds the texture in GL.
     */
    public static void _bindTexture(int texture) {
    }

    public static void _texParameter(int target, int name, int value) {
    }
}
