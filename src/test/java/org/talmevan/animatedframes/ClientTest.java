/*
 * Types /mediac commands into one running client and checks chat, completions and what the screen
 * draws. Harness.type sends a line, waits for the given text and returns the output; a leading ?
 * asks for completions instead. The folder holds a PNG, a GIF, an MP4, a broken file and a text
 * file, plus a PNG one level up. After each test, playback is stopped twice so the next test
 * starts with nothing open.
 */
package org.talmevan.animatedframes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side: /mediac and the overlay, typed on the stand-in client's console. */
class ClientTest {
    @TempDir
    static Path dir;
    static Path images;
    static Harness.Peer server;

    @BeforeAll
    static void start() throws Exception {
        images = Files.createDirectories(dir.resolve("config/animatedframes/images"));
        TestMedia.png(images.resolve("a.png"), 200, 100);
        // This file lies outside the images folder, so ../x.png tests that a path cannot climb out
        // of it.
        TestMedia.png(dir.resolve("config/animatedframes/x.png"), 10, 10);
        // The GIF has three frames with delays of 1000, 2000 and 500 ms.
        TestMedia.gif(images.resolve("anim.gif"), 30, 20, 1000, 2000, 500);
        TestMedia.mp4(images.resolve("clip.mp4"), 320, 240, 2);
        Files.writeString(images.resolve("broken.png"), "not a picture");
        Files.writeString(images.resolve("notes.txt"), "");
        server = Harness.startClient(dir, false);
    }

    @AfterEach
    void stop() {
        // The first stop may or may not find something to close, so it waits only for a chat line;
        // the second proves nothing is left playing.
        Harness.type("/mediac stop", "[chat]");
        Harness.type("/mediac stop", "Nothing is playing");
    }

    @Test
    void listIsSortedQuotedAndWrapped() throws Exception {
        // notes.txt is left out, so only the four media files are listed, sorted and quoted.
        assertTrue(Harness.type("/mediac list", "'clip.mp4'")
                .contains("[chat] Media files (4):\n[chat]   'a.png' | 'anim.gif' | 'broken.png' | 'clip.mp4'\n"));
        Path more = Files.createDirectories(dir.resolve("more"));
        // Ten long names force wrapping, and the line breaks after the seventh name.
        for (int i = 0; i < 10; i++) Files.writeString(more.resolve("a-name-of-twenty-" + i + ".png"), "");
        Path moved = Files.move(images, dir.resolve("moved"));
        Harness.type("/mediac list", "Media folder not found: " + images);
        Files.move(more, images);
        String wrapped = Harness.type("/mediac list", "'a-name-of-twenty-9.png'");
        assertTrue(wrapped.contains("'a-name-of-twenty-6.png' | \n[chat]   'a-name-of-twenty-7.png' | "), wrapped);
        Files.walk(images).skip(1).forEach(file -> file.toFile().delete());
        Harness.type("/mediac list", "No media files found");
        Files.delete(images);
        Files.move(moved, images);
    }

    @Test
    void showDrawsThePictureAtItsPositionAndScaleUntilItsTimeRunsOut() {
        // Scale 0.5 turns 200x100 into 100x50, and bottom right of 854x480 puts it at 754,430.
        Harness.type("/mediac show a.png 1.5 bottomright 0.5", "[chat] Playing a.png (1.5s, bottomright, scale 0.50, volume 80%)");
        long shown = System.currentTimeMillis();
        Harness.screen("at 754,430 size 100x50 uv 0.000,0.000-1.000,1.000");
        // Drawing ends once the 1.5 s have passed; the elapsed check allows slack below that.
        Harness.screen("(nothing drawn)");
        assertTrue(System.currentTimeMillis() - shown >= 1000);
        Harness.type("/mediac show a.png", "[chat] Playing a.png");
        // With no time, position or scale the picture is centred at full size: (854-200)/2 = 327
        // and (480-100)/2 = 190.
        Harness.screen("at 327,190 size 200x100");
    }

    @Test
    void missingFilesPathsOutsideTheFolderAndBadValuesAreErrors() {
        Harness.type("/mediac show nope.png", "[chat] File not found: nope.png");
        // Names that climb out of the folder report not found whether the file exists (x.png) or
        // not (x.mp4).
        Harness.type("/mediac show ../x.png", "[chat] File not found: ../x.png");
        Harness.type("/mediac show ../x.mp4", "[chat] File not found: ../x.mp4");
        // The fourth argument, scale, is capped at 10, and time must not be below 0; either is
        // refused before anything opens.
        Harness.type("/mediac show a.png 5 topleft 20", "[chat] Float must not be more than 10.0, found 20.0");
        Harness.type("/mediac show a.png -1", "[chat] Float must not be less than 0.0, found -1.0");
        assertNull(MediaDisplay.getCurrent());
    }

    @Test
    void stopClosesThePictureElseTheVideo() {
        Harness.type("/mediac show a.png", "Playing");
        Harness.type("/mediac stop", "[chat] Media stopped");
        assertNull(MediaDisplay.getCurrent());
        Harness.type("/mediac show clip.mp4 0 topleft", "Playing");
        Harness.type("/mediac stop", "[chat] Media stopped");
        assertNull(MediaVideoDisplay.getCurrent());
        Harness.type("/mediac stop", "[chat] Nothing is playing");
    }

    @Test
    void langIsSavedChangesTheMessagesAndReachesTheServer() throws Exception {
        Harness.type("/mediac lang", "[chat] Usage: /mediac lang <code> (en, es)");
        Harness.type("/mediac lang xx", "[chat] Invalid language. Valid: en, es");
        // ES is accepted and stored as es, and the change is also sent to the server.
        Harness.type("/mediac lang ES", "[chat] El idioma ahora es es");
        assertTrue(Files.readString(dir.resolve("config/animatedframes/client.properties")).contains("lang=es"));
        assertEquals("es", server.payload(AnimatedFramesNetworking.SET_LANG_PACKET).method_19772());
        Harness.type("/mediac stop", "[chat] No se está reproduciendo nada");
        Harness.type("/mediac lang en", "[chat] Language is now en");
    }

    @Test
    void completesFilesPositionsAndLanguages() {
        String files = Harness.type("?/mediac show ", "\n").strip();
        assertEquals(Set.of("a.png", "anim.gif", "broken.png", "clip.mp4"),
                Set.of(files.substring("[completions] ".length()).split(" ")));
        Harness.type("?/mediac show a.png 5 ", "[completions] fullscreen center topleft topright bottomleft bottomright topcenter bottomcenter leftcenter rightcenter\n");
        Harness.type("?/mediac lang ", "[completions] en es\n");
    }

    @Test
    void gifStepsThroughItsFramesWithTheirDelaysAndLoops() {
        // At scale 2 the 30x20 GIF draws at 60x40. Its frames use consecutive texture ids, so the
        // test reads the first id and expects the following ones in turn.
        Harness.type("/mediac show anim.gif 0 topleft 2", "Playing");
        String first = Harness.screen("size 60x40").split(" ")[1];
        int firstId = Integer.parseInt(first);
        Harness.screen("texture " + (firstId + 1) + " ");
        // The second frame stays 2 s, the others 1 s and 0.5 s
        Harness.pause(1000);
        Harness.screen("texture " + (firstId + 1) + " ");
        Harness.screen("texture " + (firstId + 2) + " ");
        Harness.screen("texture " + firstId + " ");
    }

    @Test
    void aFileThatCannotBeDecodedIsAnErrorAndCloses() throws Exception {
        Harness.type("/mediac show broken.png", "[chat] Could not load broken.png");
        Harness.screen("(nothing drawn)");
        assertNull(MediaDisplay.getCurrent());
        Files.writeString(images.resolve("broken.mp4"), "not a video");
        // A broken video still starts, and then its display closes by itself within five seconds.
        Harness.type("/mediac show broken.mp4", "Playing");
        Files.delete(images.resolve("broken.mp4"));
        Harness.until(() -> MediaVideoDisplay.getCurrent() == null, 5000, () -> "the broken video stayed open");
    }

    @Test
    void videoIsFittedAndPlacedAndStopsAtItsEnd() throws Exception {
        Harness.type("/mediac show clip.mp4", "[chat] Playing clip.mp4");
        // The 320x240 video is fitted to the 480 height as 640x480 and centred at x (854-640)/2 =
        // 107.
        Harness.screen("at 107,0 size 640x480 uv 0.000,0.000-1.000,1.000");
        Harness.screen("(nothing drawn)");
        assertNull(MediaVideoDisplay.getCurrent());
        Harness.type("/mediac show clip.mp4 0 bottomright 0.5", "Playing");
        // Scale 0.5 gives 320x240 at bottom right: 854 - 320 = 534 and 480 - 240 = 240.
        Harness.screen("at 534,240 size 320x240");
        TestMedia.mp4(images.resolve("square.mp4"), 100, 100, 1);
        Harness.type("/mediac show square.mp4 0 topleft", "Playing");
        Files.delete(images.resolve("square.mp4"));
        Harness.screen("at 0,0 size 480x480");
    }

    @Test
    void fullscreenVideoIsCroppedToFillTheWindow() {
        Harness.type("/mediac show clip.mp4 0 fullscreen 30", "[chat] Playing clip.mp4 (no time limit, fullscreen, volume 30%)");
        // Fitted to width 854, the 4:3 video would be about 640 tall, so only 480/640 = 0.75 of
        // its height shows, from v 0.125 to 0.875.
        Harness.screen("at 0,0 size 854x480 uv 0.000,0.125-1.000,0.875");
    }
}
