/*
 * Tests MediaCache and Clientlang without a running client. The load helper queues a file and
 * polls for up to two seconds until either the cache entry or the error callback appears, failing
 * with the error text when decoding failed. Each test gets a fresh temp dir, but MediaCache's map
 * is static and keyed by bare file name, and the tests use distinct names.
 */
package org.talmevan.animatedframes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.watermedia.api.image.ImageRenderer;

/** The mod's own classes that need no game: MediaCache decodes off the client thread, Clientlang picks a language. */
class CommonTest {
    @TempDir
    Path dir;

    private MediaCache.CachedMedia load(String name) throws Exception {
        CompletableFuture<String> error = new CompletableFuture<>();
        MediaCache.load(name, dir, error::complete);
        Harness.until(() -> MediaCache.get(name) != null || error.isDone(), 2000, () -> name + " never loaded");
        assertTrue(!error.isDone(), () -> "error: " + error.join());
        return MediaCache.get(name);
    }

    @Test
    void aPngIsOneFrame() throws Exception {
        TestMedia.png(dir.resolve("a.png"), 200, 100);
        MediaCache.CachedMedia media = load("a.png");
        assertEquals(200, media.width());
        assertEquals(100, media.height());
        assertEquals(1, media.cache().getRenderer().textures.length);
    }

    @Test
    void aGifKeepsEachFrameWithItsDelay() throws Exception {
        // Delays of 100 and 700 ms come back unchanged after the round trip through hundredths of
        // a second.
        TestMedia.gif(dir.resolve("b.gif"), 30, 20, 100, 700);
        ImageRenderer frames = load("b.gif").cache().getRenderer();
        assertArrayEquals(new long[] {100, 700}, frames.delay);
        assertEquals(30, frames.width);
        assertEquals(2, frames.textures.length);
    }

    @Test
    void aBrokenFileIsReportedAndNotCached() throws Exception {
        // The file is a GIF header with nothing after it. The callback must get a non-empty
        // message within five seconds, and nothing must be cached.
        Files.write(dir.resolve("c.gif"), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1});
        CompletableFuture<String> error = new CompletableFuture<>();
        MediaCache.load("c.gif", dir, error::complete);
        assertTrue(!error.get(5, TimeUnit.SECONDS).isEmpty());
        assertNull(MediaCache.get("c.gif"));
    }

    @Test
    void anUnknownLanguageFallsBackToEnglish() {
        assertEquals("File not found: x", Clientlang.FILE_NOT_FOUND.get("xx", "x"));
        assertEquals("Archivo no encontrado: x", Clientlang.FILE_NOT_FOUND.get("es", "x"));
    }
}
