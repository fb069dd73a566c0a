package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the game's BufferRenderer: draws nothing, but writes down each quad of the current
 * frame (texture id, x, y, width, height, uv), which the client's "screen" command prints.
 */
public class class_286 {
    public static final List<String> DRAWN = new CopyOnWriteArrayList<>();

    /** drawWithGlobalProgram */
    public static void method_43433(List<float[]> vertices) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] vertex : vertices) {
            for (int i = 0; i < 4; i++) {
                min[i] = Math.min(min[i], vertex[i]);
                max[i] = Math.max(max[i], vertex[i]);
            }
        }
        DRAWN.add(String.format(Locale.ROOT, "texture %d at %d,%d size %dx%d uv %.3f,%.3f-%.3f,%.3f",
                RenderSystem.getShaderTexture(0), Math.round(min[0]), Math.round(min[1]),
                Math.round(max[0] - min[0]), Math.round(max[1] - min[1]), min[2], min[3], max[2], max[3]));
    }
}
