/*
 * Starts one dedicated server for the whole class in a temporary directory holding two media
 * files. Steve is made an operator and sends the mod's hello, which the server acknowledges; Alex
 * joins without the hello. The tests then run /medias as these players or on the console, and
 * check the chat lines and the packet payloads that come back. The players, the output buffer and
 * any unconsumed frames are shared across tests, so mod and language state set in one test stays
 * visible to the others.
 */
package org.talmevan.animatedframes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server side: /medias and the packets of mod clients, through the stand-in server. */
class ServerTest {
    /**
     * A channel built here rather than taken from AnimatedFramesNetworking. The test sends its
     * LANG and HELLO messages on it.
     */
    private static final class_2960 HELLO = new class_2960("animatedframes", "hello");

    @TempDir
    static Path dir;
    static Harness.Peer steve;
    static Harness.Peer alex;

    @BeforeAll
    static void start() throws Exception {
        // The completion test expects exactly the files in this folder. b.gif is left empty
        // because only its name is used.
        Path images = Files.createDirectories(dir.resolve("config/animatedframes/images"));
        TestMedia.png(images.resolve("a.png"), 20, 10);
        Files.writeString(images.resolve("b.gif"), "");
        Harness.startServer(dir);
        // Operator status is granted on the console before Steve joins.
        Harness.type("op Steve", "Made Steve a server operator");
        steve = Harness.join("Steve");
        // Steve sends the client hello "1.0", and the acknowledgement carries the same text back.
        // This marks Steve as a mod client, while Alex never sends a hello.
        steve.send(AnimatedFramesNetworking.CLIENT_HELLO_PACKET, buf -> buf.method_10814("1.0"));
        assertEquals("1.0", steve.payload(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET).method_19772());
        alex = Harness.join("Alex");
    }

    @Test
    void showSendsOpenDisplayToModClientsAndNamesTheOthers() {
        // Argument order is players, file, seconds, position, scale, volume. 5 is shown as 5.0s
        // and 1.5 as 1.50, and only Steve is counted.
        assertEquals("Showing a.png (5.0s, topleft, scale 1.50, volume 40%) to 1 player(s)",
                steve.command("medias show @a a.png 5 topleft 1.5 40", "Showing"));
        steve.next('M', "Alex does not have the mod");
        // The fields are read in the order the packet carries them: name, duration, position,
        // scale, volume.
        class_2540 open = steve.payload(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        assertEquals("a.png", open.method_19772());
        assertEquals(5f, open.readFloat());
        assertEquals("topleft", open.method_19772());
        assertEquals(1.5f, open.readFloat());
        assertEquals(40, open.readInt());

        // The fullscreen literal wins over the position argument
        steve.command("medias show Steve a.png 5 fullscreen 50", "Showing a.png (5.0s, fullscreen, volume 50%)");
        class_2540 full = steve.payload(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        // Name and duration are read and thrown away so that the next read is the position.
        full.method_19772();
        full.readFloat();
        assertEquals("fullscreen", full.method_19772());
    }

    @Test
    void stopSendsCloseDisplayToModClients() {
        // @a covers both players, but the count is 1, matching the one mod client.
        assertEquals("Media stopped for 1 player(s)", steve.command("medias stop @a", "Media stopped"));
        steve.payload(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);
    }

    @Test
    void statusAndHelp() {
        String status = steve.command("medias status", "Players online");
        // All status lines arrive in one chat frame joined by newlines. The assert message shows
        // the whole status if it fails.
        assertTrue(status.contains("Players online: 2\nWith the mod: 1\nWithout the mod: 1"), status);
        assertTrue(steve.command("medias help", "/medias help").contains("/medias stop <players>"));
    }

    @Test
    void onlyOperatorsAndTheConsoleUseMedias() {
        // For a non-operator the requirement hides the medias literal. With no argument child at
        // the root, the dispatcher reports the first word as unknown.
        assertEquals("Unknown command: medias", alex.command("medias status", "medias"));
        // The console passes the requirement and gets the same status.
        Harness.type("medias status", "Players online: 2");
    }

    @Test
    void badArgumentsAreErrors() {
        // Scale 20 goes over its 10.0 bound and fails while parsing, before the command runs. In
        // the next line, volume 101 after fullscreen fails the same way.
        assertEquals("Float must not be more than 10.0, found 20.0", steve.command("medias show @a a.png 5 topleft 20", "Float"));
        assertEquals("Integer must not be more than 100, found 101", steve.command("medias show @a a.png 5 fullscreen 101", "Integer"));
        // Nobody parses as a word but matches no player, so the error comes from inside the
        // command.
        assertEquals("Error: No player was found", steve.command("medias show Nobody a.png", "Error"));
        // Stopping after the players leaves a node with no command, so the line is reported as
        // incomplete.
        assertEquals("Unknown or incomplete command: medias show @a", steve.command("medias show @a", "Unknown"));
    }

    @Test
    void completesServerFilesAndPositions() {
        // The trailing space makes the last word empty, so every file in the images folder is
        // offered.
        steve.connection.send('S', "medias show @a ");
        // Suggestions come back joined by spaces. Matching "" accepts any 'S' frame, and the Set
        // makes the order irrelevant.
        assertEquals(Set.of("a.png", "b.gif"), Set.of(steve.next('S', "").text().split(" ")));
        steve.connection.send('S', "medias show @a a.png 5 top");
        // Only positions that start with "top" are offered, in the order the test expects.
        assertEquals("topleft topright topcenter", steve.next('S', "").text());
    }

    @Test
    void messagesComeInTheLanguageOfWhoRanTheCommand() throws Exception {
        // Dave is a fresh operator, so this test changes neither Steve's language nor his mod
        // state.
        Harness.type("op Dave", "Made Dave a server operator");
        Harness.Peer dave = Harness.join("Dave");
        // es switches Dave's replies to Spanish while the console stays in English, as the next
        // two lines check.
        dave.send(AnimatedFramesNetworking.SET_LANG_PACKET, buf -> buf.method_10814("es"));
        assertTrue(dave.command("medias help", "Ayuda").contains("/medias stop <jugadores>"));
        Harness.type("medias help", "=== /medias help ===");
        // LANG on the hello channel, lower-cased; HELLO there marks a mod client
        dave.send(HELLO, buf -> buf.method_10814("LANG").method_10814("EN"));
        dave.send(HELLO, buf -> buf.method_10814("HELLO").method_10814("1.0"));
        // The acknowledgement shows the HELLO on the plain hello channel was accepted. After it,
        // Dave counts as the second mod client.
        dave.payload(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);
        assertTrue(dave.command("medias status", "Players online").contains("With the mod: 2"));

        // Leaving forgets the player and the language
        dave.send(AnimatedFramesNetworking.SET_LANG_PACKET, buf -> buf.method_10814("es"));
        // The Spanish status line confirms that es took effect again before Dave leaves.
        dave.command("medias status", "Con el mod: 2");
        leave(dave, "Dave");
        dave = Harness.join("Dave");
        // Rejoining without a hello leaves Dave uncounted, so only Steve has the mod.
        assertTrue(dave.command("medias status", "Players online").contains("With the mod: 1"));
        leave(dave, "Dave");
    }

    private static void leave(Harness.Peer player, String name) {
        // The length is taken before closing, so an earlier "left the game" line for the same name
        // cannot satisfy the wait.
        int from = Harness.output().length();
        player.connection.close();
        Harness.await(from, text -> text.contains(name + " left the game"));
    }
}
