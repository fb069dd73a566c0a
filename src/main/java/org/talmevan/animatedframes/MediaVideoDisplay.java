package org.talmevan.animatedframes;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.watermedia.api.player.videolan.VideoPlayer;

/**
 * Plays a single active video through VideoPlayer. Playback starts paused and begins on the first
 * render after the player reports ready.
 */
public class MediaVideoDisplay {

    /**
     * Volatile, so the instance set by open and the null set by stop are visible across threads.
     */
    private static volatile MediaVideoDisplay current;

    private final float durationSeconds;
    private final String position;
    private final float scale;
    private final int volume;
    private final long startTimeMs;

    private final VideoPlayer videoPlayer;

    private boolean started = false;
    /**
     * -1 means no frame yet. Only positive texture ids returned by preRender replace it.
     */
    private int videoTexture = -1;
    /**
     * 0 means unknown. Nothing is drawn until a stable aspect has been accepted.
     */
    private float videoAspect = 0;
    // Último aspecto candidato leído del reproductor
    private float videoAspectLast = 0;
    // Cuántas veces seguidas se ha visto videoAspectLast — necesitamos 3 lecturas consecutivas iguales
    // antes de aceptar que es el aspecto estable del video
    private int videoAspectCount = 0;

    private MediaVideoDisplay(String videoUrl, float durationSeconds, String position, float scale, int volume) {
        this.durationSeconds = durationSeconds;
        this.position = position;
        this.scale = scale;
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.volume = Math.max(0, Math.min(100, volume));
        this.startTimeMs = System.currentTimeMillis();

        class_310 mc = class_310.method_1551();
        this.videoPlayer = new VideoPlayer(mc);
        // startPaused: queda pausado hasta play()
        this.videoPlayer.startPaused(resolveUri(videoUrl));
        // Aplicar volumen ahora; se vuelve a aplicar tras play()
        this.videoPlayer.setVolume(this.volume);
    }

    public void render(class_332 graphics, float partialTick) {
        // Siempre recoger el frame — también cuando está pausado para no perderlo
        if (started) {
            int t = videoPlayer.preRender();
            if (t > 0) this.videoTexture = t;
        }

        float elapsed = (System.currentTimeMillis() - startTimeMs) / 1000f;
        // Paused counts as playing, so a paused video keeps showing its last frame.
        boolean isPlaying = videoPlayer.isPlaying() || videoPlayer.isPaused();
        // Elapsed time counts from construction, so time spent waiting for the player to be ready
        // uses up the duration.
        boolean exceeded  = durationSeconds > 0 && elapsed > durationSeconds;
        // The render that starts playback only calls play and returns. Drawing begins on the
        // following render.
        if (!this.started) {
            // Un reproductor roto o que no llega a estar listo en su tiempo se cierra igual
            if (videoPlayer.isBroken() || exceeded) {
                stop();
                return;
            }
            // Antes de iniciar: esperar a que el reproductor esté listo y arrancar
            if (videoPlayer.isReady()) {
                this.started = true;
                videoPlayer.play();
                // Volume is applied again after play.
                videoPlayer.setVolume(this.volume);
            }
            return;
        }
        // ── Ciclo de vida: terminar limpiamente ──────────────────────────────
        boolean shouldStop = videoPlayer.isEnded()
                          || videoPlayer.isBroken()
                          || videoPlayer.isStopped()
                          || exceeded;
        if (shouldStop) {
            stop();
            return;
        }

        // Sin frame disponible → no renderizar nada, esperar al siguiente frame
        if (!isPlaying || videoTexture <= 0) {
            return;
        }

        // Actualizar aspecto si las dimensiones son válidas.
        // Además vigilamos cambios de aspecto comparando el valor actual con el anterior:
        // si difiere, se re-sincroniza videoAspectLast
        int vw = videoPlayer.width();
        int vh = videoPlayer.height();
        // Zero readings are skipped and never change the candidate.
        if (vw > 0 && vh > 0) {
            float candidate = (float) vw / vh;
            // Aceptar el candidato solo si es estable durante 3 lecturas consecutivas.
            if (Math.abs(candidate - videoAspectLast) < 0.01f) {
                videoAspectCount++;
                // Lectura estable — actualizar aspecto si cambió respecto al ya en uso
                if (videoAspectCount >= 3 && Math.abs(candidate - videoAspect) > 0.01f) {
                    Animatedframes.LOGGER.debug("[MediaVideoDisplay] Aspect estable: {}/{} = {}",
                            vw, vh, candidate);
                    videoAspect = candidate;
                }
            } else {
                // Cambio de aspecto → resetear contador y no conceder hasta que sea estable
                videoAspectLast  = candidate;
                videoAspectCount = 1;
            }
        }
        if (videoAspect == 0) return;

        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        float winAspect = (float) sw / sh;
        String posKey = position.toLowerCase().replaceAll("[_ -]", "");

        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0, 0, 1000);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        // Fullscreen fills the whole window and crops the video to keep its aspect. Scale and
        // position are ignored.
        if ("fullscreen".equals(posKey)) {
            float texU0, texU1, texV0, texV1;

            // For a 16:9 window (1.778) and a 4:3 video (1.333), the visible fraction is 0.75 and
            // the margin is 0.125, so V runs from 0.125 to 0.875.
            if (winAspect > videoAspect) {
                // Ventana más ancha que el video → recortar arriba/abajo
                float visibleFraction = videoAspect / winAspect;
                float margin = (1f - visibleFraction) / 2f;
                texU0 = 0f; texU1 = 1f;
                texV0 = margin; texV1 = 1f - margin;
            } else {
                // Ventana más estrecha que el video → recortar laterales
                float visibleFraction = winAspect / videoAspect;
                float margin = (1f - visibleFraction) / 2f;
                texU0 = margin; texU1 = 1f - margin;
                texV0 = 0f; texV1 = 1f;
            }
            drawTextureCrop(graphics, videoTexture, 0, 0, sw, sh, texU0, texV0, texU1, texV1);
        } else {
            // ── Modo posicional ───────────────────────────────────────────────
            int fitW, fitH;
            // The video first fits inside the window. In an 854-wide 16:9 window, a 2.0 video gets
            // fitW 854 and fitH 427.
            if (videoAspect >= winAspect) {
                fitW = sw;
                fitH = Math.round(sw / videoAspect);
            } else {
                fitH = sh;
                fitW = Math.round(sh * videoAspect);
            }

            // Scale is applied after fitting, so scale above 1 can exceed the window and make x or
            // y negative.
            int drawW = Math.round(fitW * scale);
            int drawH = Math.round(fitH * scale);

            int x, y;
            switch (posKey) {
                case "topleft"      -> { x = 0;              y = 0; }
                case "topright"     -> { x = sw - drawW;     y = 0; }
                case "bottomleft"   -> { x = 0;              y = sh - drawH; }
                case "bottomright"  -> { x = sw - drawW;     y = sh - drawH; }
                case "topcenter"    -> { x = (sw - drawW)/2; y = 0; }
                case "bottomcenter" -> { x = (sw - drawW)/2; y = sh - drawH; }
                case "leftcenter"   -> { x = 0;              y = (sh - drawH)/2; }
                case "rightcenter"  -> { x = sw - drawW;     y = (sh - drawH)/2; }
                default             -> { x = (sw - drawW)/2; y = (sh - drawH)/2; }
            }
            drawTextureCrop(graphics, videoTexture, x, y, drawW, drawH, 0f, 0f, 1f, 1f);
        }

        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        graphics.method_51448().method_22909();
    }

    /**
     * Renderiza un quad con coordenadas de textura personalizadas.
     * Usado para el modo fullscreen con crop preservando aspecto.
     */
    public static void drawTextureCrop(class_332 guiGraphics, int textureGlId,
                                       int x, int y, int width, int height,
                                       float u0, float v0, float u1, float v1) {
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, textureGlId);
        // Asegurar filtro bilineal
        GlStateManager._bindTexture(textureGlId);
        GlStateManager._texParameter(3553, 10241, 9729); // GL_TEXTURE_MIN_FILTER → GL_LINEAR
        GlStateManager._texParameter(3553, 10240, 9729); // GL_TEXTURE_MAG_FILTER → GL_LINEAR
        Matrix4f mat = guiGraphics.method_51448().method_23760().method_23761();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        // Vertex order matches MediaDisplay.drawTexture. v0 is the top edge and v1 the bottom
        // edge.
        buf.method_22918(mat, x,         y + height, 0).method_22913(u0, v1).method_1344();
        buf.method_22918(mat, x + width, y + height, 0).method_22913(u1, v1).method_1344();
        buf.method_22918(mat, x + width, y,          0).method_22913(u1, v0).method_1344();
        buf.method_22918(mat, x,         y,          0).method_22913(u0, v0).method_1344();
        class_286.method_43433(buf.method_1326());
    }

    // ── Utilidades ────────────────────────────────────────────────────────────

    /** Convierte un nombre de archivo o URL en un URI para el reproductor. */
    private static URI resolveUri(String videoUrl) {
        // Only http and https names become URIs directly. Any other name is resolved against the
        // images directory.
        if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
            return URI.create(videoUrl);
        } else {
            return Animatedframes.getImagesDirectory().resolve(videoUrl).toUri();
        }
    }

    public void stop() {
        try {
            // Detener primero, luego liberar recursos
            videoPlayer.stop();
            videoPlayer.release();
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[MediaVideoDisplay] Error al detener/liberar VideoPlayer", e);
        } finally {
            // Siempre limpiar el singleton, aunque stop/release lancen excepción
            current = null;
        }
    }

    public static void open(String file, float seconds, String position, float scale, int volume) {
        boolean isUrl = file.startsWith("http://") || file.startsWith("https://");
        // URLs skip the existence check. Local names must resolve inside the images directory.
        if (!isUrl) {
            Path baseDir = Animatedframes.getImagesDirectory().toAbsolutePath().normalize();
            Path filePath = baseDir.resolve(file).normalize();
            if (!filePath.startsWith(baseDir) || !Files.exists(filePath)) {
                MediaDisplay.sendErrorToPlayer(Clientlang.FILE_NOT_FOUND.format(file));
                Animatedframes.LOGGER.warn("[MediaVideoDisplay] Archivo no encontrado: {}", filePath);
                return;
            }
        }
        current = new MediaVideoDisplay(file, seconds, position, scale, volume);
    }

    public static void open(String file, float seconds, String position, float scale) {
        open(file, seconds, position, scale, 80);
    }

    public static MediaVideoDisplay getCurrent() {
        return current;
    }
}
