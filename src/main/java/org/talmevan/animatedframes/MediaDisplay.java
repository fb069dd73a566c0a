/*
 * Shows one still or animated image from the images directory as an overlay, or passes .mp4 names
 * to MediaVideoDisplay. openDisplay checks the path, starts a MediaCache load if needed and stores
 * a new instance in the static current field. tick() polls the cache until the media appears and
 * then advances animation frames, while render() places and draws the current frame. Duration is
 * measured from construction, and close() clears current only while it still holds that instance.
 */
package org.talmevan.animatedframes;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public class MediaDisplay {
    /**
     * The single active image display: openDisplay replaces it, and close() or a load error clears
     * it.
     */
    private static volatile MediaDisplay current;

    private final String fileName;
    private final String position;
    private final float scale;
    private final float durationSeconds;
    private final long startTimeMs;

    private MediaCache.CachedMedia media;
    private boolean loaded = false;
    private int currentFrame = 0;
    private long frameStartMs = -1;

    public MediaDisplay(String fileName, float durationSeconds, String position, float scale) {
        this.fileName = fileName;
        this.durationSeconds = durationSeconds;
        this.position = position;
        this.scale = scale;
        this.startTimeMs = System.currentTimeMillis();
    }

    // ── Ciclo de ticks ──

    public void tick() {
        // Until MediaCache returns the media, each tick only polls again and returns, so frame
        // timing starts once loading finishes.
        if (!loaded) {
            media = MediaCache.get(fileName);
            if (media != null) {
                loaded = true;
                currentFrame = 0;
                frameStartMs = System.currentTimeMillis();
            }
            return;
        }

        if (media.cache().getRenderer().textures.length > 1) {
            long now = System.currentTimeMillis();
            long[] delays = media.cache().getRenderer().delay;
            // A non-positive delay falls back to 100 ms, so with delays {50, 0} frame 0 stays 50
            // ms and frame 1 stays 100 ms.
            int frameDelay = (delays[currentFrame] <= 0) ? 100 : (int) delays[currentFrame];
            // At most one frame advances per tick, and the timer restarts from now, so a late tick
            // pushes back the rest of the cycle instead of skipping frames.
            if (now - frameStartMs >= frameDelay) {
                currentFrame = (currentFrame + 1) % media.cache().getRenderer().textures.length;
                frameStartMs = now;
            }
        }
    }

    // ── Render ──

    public void render(class_332 graphics, float partialTick) {
        try {

            if (!loaded) return;
            class_310 mc = class_310.method_1551();
            int sw = mc.method_22683().method_4486();
            int sh = mc.method_22683().method_4502();

            // A zero or negative duration keeps the image until it is closed. Elapsed time counts
            // from construction, so loading time is included: with 5 s and a 2 s load, the image
            // shows for about 3 s.
            if (durationSeconds > 0) {
                float elapsed = (System.currentTimeMillis() - startTimeMs) / 1000f;
                if (elapsed > durationSeconds) {
                    close();
                    return;
                }
            }

            // The media size is multiplied by scale and truncated, so 200x100 at 1.5 gives
            // 300x150.
            int drawW = (int) (media.width() * scale);
            int drawH = (int) (media.height() * scale);

            int x, y;
            // Case, underscores, spaces and hyphens are removed, so "Top_Left" and "top-left" both
            // match topleft, and any other text centres the image. With sw 480 and drawW 300, the
            // centred x is 90. Coordinates go negative when the image is larger than the screen.
            String posKey = position.toLowerCase().replaceAll("[_ -]", "");
            switch (posKey) {
                case "topleft" -> { x = 0; y = 0; }
                case "topright" -> { x = sw - drawW; y = 0; }
                case "bottomleft" -> { x = 0; y = sh - drawH; }
                case "bottomright" -> { x = sw - drawW; y = sh - drawH; }
                case "topcenter" -> { x = (sw - drawW) / 2; y = 0; }
                case "bottomcenter" -> { x = (sw - drawW) / 2; y = sh - drawH; }
                case "leftcenter" -> { x = 0; y = (sh - drawH) / 2; }
                case "rightcenter" -> { x = sw - drawW; y = (sh - drawH) / 2; }
                default -> { x = (sw - drawW) / 2; y = (sh - drawH) / 2; }
            }

            // Clamps the frame index to the last texture if currentFrame is past the texture
            // count.
            int safeFrame = Math.min(currentFrame, media.cache().getRenderer().textures.length - 1);
            int texture = media.cache().getRenderer().texture(safeFrame);

            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(0, 0, 1000);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            drawTexture(graphics, texture, x, y, drawW, drawH);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.disableBlend();

            graphics.method_51448().method_22909();

        } catch (Exception e) {
            Animatedframes.LOGGER.error("Error rendering media display: {}", e.getMessage(), e);
            // Closing on any error stops the same failure from being logged again on every frame.
            this.close();
        }
    }

    /**
     * Draws the whole texture as one quad through the current matrix. The corners run bottom-left,
     * bottom-right, top-right, top-left with UVs (0,1), (1,1), (1,0), (0,0), so the texture's top
     * row lands at y.
     */
    public static void drawTexture(class_332 guiGraphics, int textureGlId, int x, int y, int width, int height) {
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, textureGlId);
        Matrix4f mat = guiGraphics.method_51448().method_23760().method_23761();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        buf.method_22918(mat, x, y + height, 0).method_22913(0, 1).method_1344();
        buf.method_22918(mat, x + width, y + height, 0).method_22913(1, 1).method_1344();
        buf.method_22918(mat, x + width, y, 0).method_22913(1, 0).method_1344();
        buf.method_22918(mat, x, y, 0).method_22913(0, 0).method_1344();
        class_286.method_43433(buf.method_1326());
    }

    // ── Gestión de instancia ──

    public void close() {
        // The identity check keeps an older instance, such as one reached by a late load-error
        // callback, from clearing a newer display.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Any open image or video is ended first, so only one of the two kinds plays at a time. Names
     * ending in lower-case .mp4 go to MediaVideoDisplay, and volume is used only on that path.
     */
    public static void openDisplay(String fileName, float seconds, String position, float scale, int volume) {
        if (current != null) {
            current.close();
        }
        if (MediaVideoDisplay.getCurrent() != null) {
            MediaVideoDisplay.getCurrent().stop();
        }

        if (fileName.endsWith(".mp4")) {
            MediaVideoDisplay.open(fileName, seconds, position, scale, volume);
            return;
        }

        Path baseDir = Animatedframes.getImagesDirectory().toAbsolutePath().normalize();
        // Normalizing before startsWith rejects names such as "../x.png" that resolve outside the
        // images directory and reports them as not found.
        Path filePath = baseDir.resolve(fileName).normalize();
        if (!filePath.startsWith(baseDir) || !Files.exists(filePath)) {
            sendErrorToPlayer(Clientlang.FILE_NOT_FOUND.format(fileName));
            Animatedframes.LOGGER.warn("[MediaDisplay] Archivo no encontrado: {}", filePath);
            return;
        }

        // Si no está en cache, lanzar la carga y dejar que tick() la detecte
        if (MediaCache.get(fileName) == null) {
            Animatedframes.LOGGER.info("[MediaDisplay] '{}' no está en caché, cargando...", fileName);
            // The error callback runs later, so it closes current only if current still shows this
            // file name; a display opened for another file in the meantime stays open.
            MediaCache.load(fileName, Animatedframes.getImagesDirectory(), errorMsg -> {
                class_310 mc = class_310.method_1551();
                if (mc != null) {
                    mc.execute(() -> {
                        sendErrorToPlayer(Clientlang.FILE_LOAD_ERROR.format(fileName));
                        if (current != null && fileName.equals(current.getFileName())) {
                            current.close();
                        }
                    });
                }
            });
        }

        // The display is created even while loading; render() draws nothing until tick() finds the
        // media.
        current = new MediaDisplay(fileName, seconds, position, scale);
    }

    public static void openDisplay(String fileName, float seconds, String position, float scale) {
        openDisplay(fileName, seconds, position, scale, 80);
    }

    static void sendErrorToPlayer(String message) {
        class_310 mc = class_310.method_1551();
        // Does nothing when class_310.method_1551() or its field_1724 is null.
        if (mc != null && mc.field_1724 != null) {
            mc.field_1724.method_43496(class_2561.method_43470(message).method_27692(class_124.field_1061));
        }
    }

    public static MediaDisplay getCurrent() {
        return current;
    }

    public String getFileName() {
        return fileName;
    }
}
