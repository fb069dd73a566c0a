/*
 * Handles the client side of a byte protocol with a server plugin over two channels. DISPLAY
 * brings in play and STOP commands and sends back MEDIA_* or ERROR replies, while TEST carries
 * PING, PONG and a MOD_LOADED message. Incoming handlers mark the plugin as detected, parse with
 * class_2540 and defer display and chat work through class_310.execute. Outgoing bytes go through
 * the PayloadSender set by setPayloadSender; before one is set, sends are logged and dropped.
 * Handshake progress is kept in Serverconnectionstate, and resetHandshake lets MOD_LOADED be sent
 * again.
 */
package org.talmevan.animatedframes;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class PluginChannelHandler {

    public static final class_2960 DISPLAY_CHANNEL =
        new class_2960("animatedframes", "display");

    public static final class_2960 TEST_CHANNEL =
        new class_2960("animatedframes", "test");

    /**
     * Passed to Serverconnectionstate.isTimedOut by checkTimeout.
     */
    private static final long PING_TIMEOUT_MS = 5000;

    /**
     * Limits MOD_LOADED to one send until resetHandshake clears it.
     */
    private static volatile boolean modLoadedSent = false;

    private static PayloadSender payloadSender = null;

    @FunctionalInterface
    public interface PayloadSender {
        void send(class_2960 channel, byte[] data);
    }

    private static boolean initialized = false;

    public static void init() {
        if (!initialized) {
            initialized = true;
        }
    }

    public static void resetHandshake() {
        modLoadedSent = false;
    }

    /**
     * Envía un PING al plugin y arranca el timeout.
     */
    public static boolean sendPingToPlugin() {
        // Returns false without touching any state when no sender is registered. True means the
        // PING was handed to the sender, not that the plugin replied.
        if (payloadSender == null) {
            Animatedframes.LOGGER.warn("[PluginChannel] No hay PayloadSender");
            return false;
        }

        try {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814("PING");
            // The current time is sent so the PONG handler can compute latency from the echoed
            // value: a PONG handled at 1045 for a PING written at 1000 gives 45 ms.
            buf.writeLong(System.currentTimeMillis());

            // Copies only the written bytes out of the buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);

            // The checking state is set only after the buffer is built, so an exception while
            // encoding leaves it unchanged.
            Serverconnectionstate.markCheckingPlugin();
            sendPayload(TEST_CHANNEL, data);

            return true;

        } catch (Exception e) {
            Animatedframes.LOGGER.error("[PluginChannel] Error enviando PING", e);
            return false;
        }
    }

    public static void checkTimeout() {
        // Marks a timeout whenever isTimedOut(5000) is true and does nothing else.
        if (Serverconnectionstate.isTimedOut(PING_TIMEOUT_MS)) {
            Serverconnectionstate.markTimeout();
        }
    }

    // =========================================================================
    // Recepción de DISPLAY en cliente
    // =========================================================================

    public static void handleDisplayData(byte[] data) {
        try {
            if (data.length == 0) return;

            // Any non-empty packet counts as detection, even one that later fails to parse.
            Serverconnectionstate.markPluginDetected();

            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
            // The first string is either the STOP command or the file name to open.
            String first = buf.method_19772();

            if ("STOP".equals(first)) {
                // Image and video are stopped separately, and each one actually stopped sends its
                // own MEDIA_STOPPED and chat line, so there may be two replies or none.
                class_310.method_1551().execute(() -> {
                    MediaDisplay current = MediaDisplay.getCurrent();
                    if (current != null) {
                        current.close();
                        sendMediaResponse("MEDIA_STOPPED");
                        if (class_310.method_1551().field_1724 != null)
                            class_310.method_1551().field_1724.method_43496(
                                class_2561.method_43470(Clientlang.PLUGIN_PLAYBACK_STOPPED.get()));
                    }
                    // También detener videos activos
                    MediaVideoDisplay videoDisplay = MediaVideoDisplay.getCurrent();
                    if (videoDisplay != null) {
                        videoDisplay.stop();
                        sendMediaResponse("MEDIA_STOPPED");
                        if (class_310.method_1551().field_1724 != null)
                            class_310.method_1551().field_1724.method_43496(
                                class_2561.method_43470(Clientlang.PLUGIN_PLAYBACK_STOPPED.get()));
                    }
                });
                return;
            }

            // After the name come a float duration, a position string, a float scale and an
            // optional trailing int read by method_10816, which defaults to 80. Packets too short
            // for a float return silently, and other read errors fall to the outer catch.
            if (buf.readableBytes() < 4) return;
            final float duration = buf.readFloat();

            String position = buf.method_19772();

            if (buf.readableBytes() < 4) return;
            final float scale = buf.readFloat();
            final int volume  = buf.readableBytes() > 0 ? buf.method_10816() : 80;

            final String fileName = first;

            // MEDIA_STARTED is sent once openDisplay returns without throwing.
            class_310.method_1551().execute(() -> {
                try {
                    MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
                    sendMediaResponse("MEDIA_STARTED", fileName);
                } catch (Exception e) {
                    Animatedframes.LOGGER.error("[PluginChannel] Error abriendo display", e);
                    sendMediaResponse("ERROR", "Failed: " + e.getMessage());
                }
            });

        } catch (Exception e) {
            // Parse errors are only logged; no reply goes back to the plugin.
            Animatedframes.LOGGER.error("[PluginChannel] Error procesando DISPLAY data", e);
        }
    }

    // =========================================================================
    // Recepción de TEST en cliente
    // Responde a PING, recibe PONG.
    // =========================================================================

    public static void handleTestData(byte[] data) {
        try {
            if (data.length == 0) return;

            Serverconnectionstate.markPluginDetected();

            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
            if (buf.readableBytes() == 0) return;

            String command = buf.method_19772();

            switch (command) {

                case "PING" -> {
                    // A PING must carry an 8-byte timestamp, and shorter packets are ignored.
                    if (buf.readableBytes() < 8) return;
                    final long ts = buf.readLong();

                    class_310.method_1551().execute(() -> {
                        // MOD_LOADED goes out before the PONG, and only on the first PING until
                        // resetHandshake.
                        sendModLoadedConfirmation();

                        class_2540 resp = new class_2540(Unpooled.buffer());
                        resp.method_10814("PONG");
                        resp.writeLong(ts);
                        byte[] d = new byte[resp.readableBytes()];
                        resp.readBytes(d);
                        sendPayload(TEST_CHANNEL, d);

                        // Latency here is local time minus the timestamp the server sent, so it
                        // depends on the two clocks agreeing.
                        Serverconnectionstate.markPluginHandshakeComplete(System.currentTimeMillis() - ts);
                        if (class_310.method_1551().field_1724 != null)
                            class_310.method_1551().field_1724.method_43496(
                                class_2561.method_43470(Clientlang.PLUGIN_CONNECTED.get()));
                    });
                }

                case "PONG" -> {
                    if (buf.readableBytes() < 8) return;
                    // The echoed value is this client's own send time from sendPingToPlugin, so
                    // both sides of the subtraction use the local clock.
                    final long latency = System.currentTimeMillis() - buf.readLong();

                    class_310.method_1551().execute(() -> {
                        Serverconnectionstate.markPluginHandshakeComplete(latency);
                        if (class_310.method_1551().field_1724 != null)
                            class_310.method_1551().field_1724.method_43496(
                                class_2561.method_43470(Clientlang.PLUGIN_RESPONDED.format(latency)));
                    });
                }

                default -> Animatedframes.LOGGER.warn(
                    "[PluginChannel] Comando desconocido: '{}'", command);
            }

        } catch (Exception e) {
            Animatedframes.LOGGER.error("[PluginChannel] Error procesando TEST data", e);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static void sendModLoadedConfirmation() {
        if (modLoadedSent) return;

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("MOD_LOADED");
        buf.method_10814("1.0");

        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        sendPayload(TEST_CHANNEL, data);

        // The flag is set only after sendPayload returns, so an exception from the sender leaves
        // it unset for the next PING.
        modLoadedSent = true;
    }

    private static void sendMediaResponse(String status) {
        sendMediaResponse(status, "");
    }

    private static void sendMediaResponse(String status, String extra) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(status);
        // An empty extra writes nothing, so the one-argument form sends a status-only payload.
        if (!extra.isEmpty()) buf.method_10814(extra);

        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        sendPayload(DISPLAY_CHANNEL, data);
    }



    /** Registra el sender de payloads. */
    public static void setPayloadSender(PayloadSender sender) {
        // Replaces any previous sender; passing null makes later sends log and drop their data.
        payloadSender = sender;
    }

    private static void sendPayload(class_2960 channel, byte[] data) {
        if (payloadSender != null) {
            payloadSender.send(channel, data);
        } else {
            Animatedframes.LOGGER.error("[PluginChannel] PayloadSender no disponible");
        }
    }
}
