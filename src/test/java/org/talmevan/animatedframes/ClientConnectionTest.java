/*
 * Drives one running client through a Harness peer that plays the server. The peer sends packets
 * on the mod's channels and on the plugin channels, and the tests check the client's replies, the
 * screen, the chat and Serverconnectionstate. All methods share one client and one connection, so
 * they run in @Order, and each relies on state left by earlier ones, starting with the hello sent
 * at join. await polls for up to ten seconds.
 */
package org.talmevan.animatedframes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2540;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** What the client does with what a server or a server plugin sends, and when it leaves. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientConnectionTest {
    @TempDir
    static Path dir;
    static Harness.Peer server;
    static long joined;

    @BeforeAll
    static void start() throws Exception {
        Path images = Files.createDirectories(dir.resolve("config/animatedframes/images"));
        TestMedia.png(images.resolve("a.png"), 200, 100);
        TestMedia.mp4(images.resolve("clip.mp4"), 320, 240, 5);
        // Saved by an earlier run of the client
        Files.writeString(dir.resolve("config/animatedframes/client.properties"), "lang=es\n");
        server = Harness.startClient(dir, false);
        joined = System.currentTimeMillis();
    }

    static void await(BooleanSupplier condition) {
        Harness.until(condition, 10_000, () -> "timed out");
    }

    @Test
    @Order(1)
    void helloGoesOutTwentyTicksAfterJoiningAndItsAnswersMarkAModServer() {
        // Twenty ticks at 50 ms each is 1000 ms; the check allows 900 so timing skew does not fail
        // it.
        assertEquals("1.0", server.payload(AnimatedFramesNetworking.CLIENT_HELLO_PACKET).method_19772());
        assertTrue(System.currentTimeMillis() - joined >= 900);
        // The hello alone leaves the flag false until the ack arrives.
        assertFalse(Serverconnectionstate.isModServerDetected());
        server.send(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET, buf -> buf.method_10814("1.0"));
        await(Serverconnectionstate::isModServerDetected);

        // After reset, two check results are sent, one naming NONE and one naming PLUGIN. Only the
        // plugin flag must rise, because a check result alone does not mark a mod server.
        Serverconnectionstate.reset();
        for (String channel : new String[] {"NONE", "PLUGIN"}) {
            server.send(AnimatedFramesNetworking.CHECK_RESULT_PACKET, buf -> {
                buf.writeBoolean(true);
                buf.method_10814(channel);
            });
        }
        await(Serverconnectionstate::isPluginDetected);
        assertFalse(Serverconnectionstate.isModServerDetected());
    }

    @Test
    @Order(2)
    void openDisplayShowsTheServersFileAndCloseDisplayClosesBoth() {
        Serverconnectionstate.reset();
        // The fields are file, a float 0, position and scale. Scale 0.5 turns the 200x100 picture
        // into 100x50 at the top right, at x 854 - 100 = 754.
        server.send(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET, buf -> {
            buf.method_10814("a.png");
            buf.writeFloat(0);
            buf.method_10814("topright");
            buf.writeFloat(0.5f);
        });
        Harness.screen("at 754,0 size 100x50");
        // Opening a display marks a mod server even right after a reset.
        assertTrue(Serverconnectionstate.isModServerDetected());
        server.send(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET, buf -> { });
        Harness.screen("(nothing drawn)");

        // For a video an int follows the scale; here it is 20.
        server.send(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET, buf -> {
            buf.method_10814("clip.mp4");
            buf.writeFloat(0);
            buf.method_10814("fullscreen");
            buf.writeFloat(1);
            buf.writeInt(20);
        });
        await(() -> MediaVideoDisplay.getCurrent() != null);
        server.send(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET, buf -> { });
        await(() -> MediaVideoDisplay.getCurrent() == null);
    }

    @Test
    @Order(3)
    void aPluginPlaysAndStopsMediaOnTheDisplayChannel() {
        // The plugin play message carries file, float 0, position, scale 1, and then 40 written
        // with method_10804.
        server.send(PluginChannelHandler.DISPLAY_CHANNEL, buf -> {
            buf.method_10814("a.png");
            buf.writeFloat(0);
            buf.method_10814("bottomleft");
            buf.writeFloat(1);
            buf.method_10804(40);
        });
        // The client answers on the same channel with MEDIA_STARTED and the file name.
        class_2540 started = server.payload(PluginChannelHandler.DISPLAY_CHANNEL);
        assertEquals("MEDIA_STARTED", started.method_19772());
        assertEquals("a.png", started.method_19772());
        // Bottom left at scale 1 puts y at 480 - 100 = 380.
        Harness.screen("at 0,380 size 200x100");
        server.send(PluginChannelHandler.DISPLAY_CHANNEL, buf -> buf.method_10814("STOP"));
        assertEquals("MEDIA_STOPPED", server.payload(PluginChannelHandler.DISPLAY_CHANNEL).method_19772());
        Harness.await(0, text -> text.contains("[chat] El servidor detuvo la reproducción"));
        assertNull(MediaDisplay.getCurrent());
    }

    @Test
    @Order(4)
    void aPluginPingIsAnsweredAndOurPingTimesOutWithoutAPong() {
        // Only the first round gets MOD_LOADED before its PONG. Each PONG echoes the long sent
        // with its PING.
        for (int i = 0; i < 2; i++) {
            server.send(PluginChannelHandler.TEST_CHANNEL, buf -> {
                buf.method_10814("PING");
                buf.writeLong(1234L);
            });
            class_2540 pong = server.payload(PluginChannelHandler.TEST_CHANNEL);
            if (i == 0) {
                assertEquals("MOD_LOADED", pong.method_19772());
                pong = server.payload(PluginChannelHandler.TEST_CHANNEL);
            }
            assertEquals("PONG", pong.method_19772());
            assertEquals(1234L, pong.readLong());
        }

        class_310.method_1551().execute(PluginChannelHandler::sendPingToPlugin);
        class_2540 ping = server.payload(PluginChannelHandler.TEST_CHANNEL);
        assertEquals("PING", ping.method_19772());
        long sent = ping.readLong();
        // A limit of -1 makes isTimedOut report whether a check is pending, so this line proves
        // the PING started one.
        assertTrue(Serverconnectionstate.isTimedOut(-1));
        server.send(PluginChannelHandler.TEST_CHANNEL, buf -> {
            buf.method_10814("PONG");
            buf.writeLong(sent);
        });
        // A PONG carrying the sent value ends the check and prints the latency in chat.
        Harness.await(0, text -> text.contains("[chat] El plugin respondió en"));
        await(() -> !Serverconnectionstate.isTimedOut(-1));

        // The second PING gets no reply, so the check must end on its own, no sooner than 5000 ms
        // after sending.
        long start = System.currentTimeMillis();
        class_310.method_1551().execute(PluginChannelHandler::sendPingToPlugin);
        server.payload(PluginChannelHandler.TEST_CHANNEL);
        await(() -> Serverconnectionstate.isTimedOut(-1));
        Harness.until(() -> !Serverconnectionstate.isTimedOut(-1), 8000, () -> "never timed out");
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    @Test
    @Order(5)
    void theNetworkingHandlersServeOtherPlatforms() {
        // Passing Runnable::run as the executor runs the handlers on the test thread, so their
        // results can be asserted at once.
        class_2540 open = new class_2540(Unpooled.buffer());
        open.method_10814("a.png").writeFloat(0);
        open.method_10814("center").writeFloat(1);
        Serverconnectionstate.reset();
        AnimatedFramesNetworking.handleOpenDisplay(open, Runnable::run);
        assertEquals("a.png", MediaDisplay.getCurrent().getFileName());
        assertTrue(Serverconnectionstate.isModServerDetected());
        AnimatedFramesNetworking.handleCloseDisplay(Runnable::run);
        assertNull(MediaDisplay.getCurrent());
        class_2540 check = new class_2540(Unpooled.buffer());
        check.writeBoolean(true);
        check.method_10814("PLUGIN");
        AnimatedFramesNetworking.handleCheckResult(check, Runnable::run);
        assertTrue(Serverconnectionstate.isPluginDetected());
    }

    @Test
    @Order(6)
    void leavingStopsMediaAndResetsTheState() {
        server.send(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET, buf -> buf.method_10814("1.0"));
        Harness.type("/mediac show a.png", "[chat] Reproduciendo a.png");
        await(Serverconnectionstate::isModServerDetected);
        class_310 client = class_310.method_1551();
        // Calling method_18096 with null leaves the game; afterwards media and state are cleared,
        // and the peer next sees E with end.
        client.execute(() -> client.method_18096(null));
        Harness.await(0, text -> text.contains("Disconnected"));
        assertNull(MediaDisplay.getCurrent());
        assertFalse(Serverconnectionstate.isModServerDetected());
        server.next('E', "end");

        // Once out of game only the mixin at the head of method_18096 is left to stop media
        client.execute(() -> MediaDisplay.openDisplay("a.png", 0, "center", 1));
        await(() -> MediaDisplay.getCurrent() != null);
        client.execute(() -> client.method_18096(null));
        await(() -> MediaDisplay.getCurrent() == null);
    }
}
