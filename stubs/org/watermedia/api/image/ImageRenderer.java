package org.watermedia.api.image;

import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.image.BufferedImage;

/**
 * Stand-in of WaterMedia's ImageRenderer: the frames of a picture as textures with their delays.
 * No GPU here: a frame's texture id is handed out on its first use.
 */
public class ImageRenderer {
    public final int width;
    public final int height;
    public final int[] textures;
    public final long[] delay;

    public ImageRenderer(BufferedImage[] frames, long[] delay) {
        this.width = frames[0].getWidth();
        this.height = frames[0].getHeight();
        this.textures = new int[frames.length];
        this.delay = delay;
    }

    public int texture(int index) {
        if (textures[index] == 0) {
            textures[index] = GlStateManager._genTexture();
        }
        return textures[index];
    }
}
