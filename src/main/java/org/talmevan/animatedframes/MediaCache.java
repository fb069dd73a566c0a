/*
 * Decodes pictures and GIFs into ImageRenderer frame lists and keeps one CachedMedia per file
 * name. load queues work on a single daemon thread, so files decode one at a time in request order
 * and that thread does not keep the JVM running. Results land in a concurrent map that get reads
 * from any thread, returning null until decoding finishes. On failure only the callback hears of
 * it, so a caller polling get must also watch the callback.
 */
package org.talmevan.animatedframes;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.watermedia.api.image.ImageCache;
import org.watermedia.api.image.ImageRenderer;

/**
 * Decoded pictures and GIFs by file name. Files are read and decoded off the client thread;
 * MediaDisplay polls get() until the entry appears.
 */
public class MediaCache {

    /**
     * width and height are copied from the renderer, and for a GIF every frame is canvas-sized.
     */
    public record CachedMedia(int width, int height, ImageCache cache) {}

    private static final Map<String, CachedMedia> CACHE = new ConcurrentHashMap<>();

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AnimatedFrames-MediaCache");
        thread.setDaemon(true);
        return thread;
    });

    public static CachedMedia get(String fileName) {
        return CACHE.get(fileName);
    }

    /**
     * A file that can't be read or decoded calls onError with the reason and leaves nothing
     * cached.
     */
    public static void load(String fileName, Path dir, Consumer<String> onError) {
        LOADER.execute(() -> {
            try {
                ImageRenderer renderer = decode(dir.resolve(fileName));
                // The key is the bare file name rather than dir plus name, so a later load of the
                // same name replaces the entry.
                CACHE.put(fileName, new CachedMedia(renderer.width, renderer.height, new ImageCache(renderer)));
                Animatedframes.LOGGER.info("[MediaCache] '{}' cargado: {}x{}, {} frame(s)",
                        fileName, renderer.width, renderer.height, renderer.textures.length);
            } catch (Exception e) {
                Animatedframes.LOGGER.error("[MediaCache] Error cargando '{}': {}", fileName, e.toString());
                // Some exceptions carry a null message, so toString is used instead to keep the
                // callback's text non-null.
                onError.accept(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    private static ImageRenderer decode(Path file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            // createImageInputStream gives null when no stream provider fits, so a null stream and
            // an empty reader list both end in the same unsupported-format IOException.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Formato no soportado: " + file.getFileName());
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                // PNG y JPEG: un solo frame sin delay
                if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
                    return new ImageRenderer(new BufferedImage[] {reader.read(0)}, new long[] {0});
                }
                return decodeGif(reader);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Each GIF frame is drawn at its offset over the previous ones onto the full canvas, and keeps
     * its delay in ms (the file stores hundredths of a second).
     */
    private static ImageRenderer decodeGif(ImageReader reader) throws IOException {
        // The canvas takes the logical screen size from the stream metadata, which can be larger
        // than any single frame.
        IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        int count = reader.getNumImages(true);
        BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
        BufferedImage[] frames = new BufferedImage[count];
        long[] delays = new long[count];
        for (int i = 0; i < count; i++) {
            BufferedImage image = reader.read(i);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = node(meta, "ImageDescriptor");
            IIOMetadataNode control = node(meta, "GraphicControlExtension");
            // The canvas carries over between frames, so each frame is drawn at its offset over
            // all earlier ones rather than onto a blank canvas.
            Graphics2D graphics = canvas.createGraphics();
            graphics.drawImage(image, Integer.parseInt(descriptor.getAttribute("imageLeftPosition")),
                    Integer.parseInt(descriptor.getAttribute("imageTopPosition")), null);
            graphics.dispose();
            // copyData snapshots the canvas pixels, so drawing later frames onto the canvas leaves
            // this frame unchanged.
            frames[i] = new BufferedImage(canvas.getColorModel(), canvas.copyData(null), false, null);
            // For example, a delayTime of 70 becomes 700 ms. A frame without a
            // GraphicControlExtension gets 0.
            delays[i] = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10L;
        }
        return new ImageRenderer(frames, delays);
    }

    private static IIOMetadataNode node(Object root, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) root).getElementsByTagName(name).item(0);
    }
}
