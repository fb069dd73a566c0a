/*
 * Runs the AnimatedFrames client under Fabric: it sets up config, client commands and packet
 * receivers, then draws and ticks the current media displays on the HUD. A static tick counter,
 * set to 0 on join and advanced each client tick, sends CLIENT_HELLO 20 ticks after joining.
 * Receivers copy packet fields out of the buffer and move most work onto the client thread with
 * client.execute. Their results update MediaDisplay, MediaVideoDisplay and Serverconnectionstate.
 * The field order they read matches what the server-side FabricPacketSender writes. On disconnect,
 * media is stopped and handshake and connection state are cleared.
 */
package org.talmevan.animatedframes.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3222;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ClientCommands;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.Serverconnectionstate;

/**
 * Inicializador cliente del mod AnimatedFrames para Fabric.
 *
 * - Registra comandos cliente y receivers de red
 * - Renderiza y actualiza la media en pantalla
 * - Envía CLIENT_HELLO al servidor al conectarse (con delay de 20 ticks)
 */
public class AnimatedframesFabricClient implements ClientModInitializer {

    // Contador de ticks desde la conexión para enviar CLIENT_HELLO con delay
    private static int ticksSinceJoin = -1;
    // Ticks de espera (~1 segundo) antes de enviar CLIENT_HELLO
    private static final int HELLO_DELAY_TICKS = 20;

    /**
     * Steps run in order: core init, commands, receivers, the packet sender, HUD rendering, tick
     * handling, then join and disconnect hooks. Everything is in place before the first
     * connection.
     */
    @Override
    public void onInitializeClient() {

        // 1) Inicializar librerías y config del mod
        Animatedframes.setConfigDir(FabricLoader.getInstance().getConfigDir());
        // init runs before clientInit, after the config directory has been set.
        Animatedframes.init();
        Animatedframes.clientInit();

        // 2) Registrar comandos cliente
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                ClientCommands.register(dispatcher)
        );

        // 3) Registrar todos los receivers de red
        registerReceivers();
        // De los envíos de la plataforma, el cliente solo hace SET_LANG
        AnimatedFramesNetworking.setPlatformSender(new FabricClientPacketSender());

        // 4) Render GUI
        HudRenderCallback.EVENT.register((guiGraphics, tickDelta) -> {
            // The image display is drawn first and the video display after it, so when both exist
            // the video appears on top.
            if (MediaDisplay.getCurrent() != null)
                MediaDisplay.getCurrent().render(guiGraphics, tickDelta);
            if (MediaVideoDisplay.getCurrent() != null)
                MediaVideoDisplay.getCurrent().render(guiGraphics, tickDelta);
        });

        // 5) Tick cliente — conteo de ticks post-join y timeout de handshake
        ClientTickEvents.END_CLIENT_TICK.register((class_310 client) -> {
            // Contar ticks desde que el jugador entró al servidor
            if (ticksSinceJoin >= 0) {
                // Worked example: JOIN sets the counter to 0, the first tick raises it to 1, and
                // on the 20th tick it equals HELLO_DELAY_TICKS. That is about one second at 20
                // ticks per second.
                ticksSinceJoin++;
                if (ticksSinceJoin == HELLO_DELAY_TICKS) {
                    // Setting -1 afterwards stops counting, so the hello goes out once per join. A
                    // disconnect before tick 20 also sets -1 and cancels the send.
                    sendClientHello();
                    ticksSinceJoin = -1; // detener contador
                }
            }
            // GUI tick
            if (MediaDisplay.getCurrent() != null)
                MediaDisplay.getCurrent().tick();

            // Check de timeout del handshake
            PluginChannelHandler.checkTimeout();
        });

        // 6) Conexión / desconexión
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Reset Serverconnectionstate al entrar a CUALQUIER servidor
            // (previene que mod/plugin detectado persista de un server anterior)
            Serverconnectionstate.reset();
            // Iniciar contador para enviar CLIENT_HELLO con delay
            ticksSinceJoin = 0;
        });

        // Media is stopped, then the handshake and detected server state are cleared, so nothing
        // carries over to the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            stopAllMedia();
            PluginChannelHandler.resetHandshake();
            Serverconnectionstate.reset();
            ticksSinceJoin = -1;
        });
    }

    // =========================================================================
    // DETENER MEDIA
    // =========================================================================

    private static void stopAllMedia() {
        // Each stop has its own try block, so an exception while closing the image display does
        // not prevent stopping the video.
        try {
            MediaDisplay display = MediaDisplay.getCurrent();
            if (display != null) display.close();
        } catch (Exception ignored) {}
        try {
            MediaVideoDisplay video = MediaVideoDisplay.getCurrent();
            if (video != null) video.stop();
        } catch (Exception ignored) {}
    }

    // =========================================================================
    // RECEIVERS — RED SERVIDOR → CLIENTE
    // =========================================================================

    private void registerReceivers() {

        // ── OPEN DISPLAY ──────────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.OPEN_DISPLAY_PACKET,
                (client, handler, buf, responseSender) -> {
                    // Fields are read in the order the server writes them: name, duration,
                    // position, scale, then volume.
                    String fileName = buf.method_19772();
                    float  duration = buf.readFloat();
                    String position = buf.method_19772();
                    float  scale    = buf.readFloat();
                    // Volume is read only when at least 4 bytes remain. A payload without it still
                    // opens the display, at volume 80.
                    int    volume   = buf.readableBytes() >= 4 ? buf.readInt() : 80;
                    client.execute(() -> {
                        // Receiving an open request is taken as proof that the server runs the
                        // mod.
                        Serverconnectionstate.markModServerDetected();
                        MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
                    });
                }
        );

        // ── CLOSE DISPLAY ─────────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET,
                (client, handler, buf, responseSender) -> {
                    // A close request stops both the image display and the video display,
                    // whichever are present.
                    client.execute(() -> {
                        MediaDisplay current = MediaDisplay.getCurrent();
                        if (current != null) current.close();
                        MediaVideoDisplay videoDisplay = MediaVideoDisplay.getCurrent();
                        if (videoDisplay != null) videoDisplay.stop();
                    });
                }
        );

        // ── CHECK RESULT ──────────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.CHECK_RESULT_PACKET,
                (client, handler, buf, responseSender) -> {
                    // The boolean is read only to advance the buffer to the channel string. Only
                    // the channel decides the outcome: "MOD" or "PLUGIN" updates the state, and
                    // anything else such as "NONE" changes nothing.
                    buf.readBoolean(); // hasMod
                    String ch      = buf.method_19772();
                    client.execute(() -> {
                        if ("MOD".equals(ch))    Serverconnectionstate.markModServerDetected();
                        else if ("PLUGIN".equals(ch)) Serverconnectionstate.markPluginDetected();
                    });
                }
        );

        // ── CLIENT HELLO ACK ──────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET,
                (client, handler, buf, responseSender) -> {
                    // The server version is read and discarded. The acknowledgement alone marks
                    // the server as modded.
                    buf.method_19772(); // versión del server
                    client.execute(Serverconnectionstate::markModServerDetected);
                }
        );

        // ── DISPLAY CHANNEL ───────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                PluginChannelHandler.DISPLAY_CHANNEL,
                (client, handler, buf, responseSender) -> {
                    // The readable bytes are copied into an array. handleDisplayData is then
                    // called directly in the callback, not through client.execute.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    PluginChannelHandler.handleDisplayData(data);
                }
        );

        // ── TEST CHANNEL ──────────────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(
                PluginChannelHandler.TEST_CHANNEL,
                (client, handler, buf, responseSender) -> {
                    byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    PluginChannelHandler.handleTestData(data);
                }
        );

        // Configurar el sender de payloads hacia el servidor
        PluginChannelHandler.setPayloadSender((channel, data) -> {
            // The outgoing payload buffer wraps the given byte array for sending.
            class_2540 buf = new class_2540(io.netty.buffer.Unpooled.wrappedBuffer(data));
            ClientPlayNetworking.send(channel, buf);
        });
    }

    // =========================================================================
    // ENVIAR CLIENT_HELLO
    // =========================================================================

    private void sendClientHello() {
        // Send failures are logged instead of thrown, because this runs inside the tick callback.
        try {
            class_2540 buf = new class_2540(io.netty.buffer.Unpooled.buffer());
            // The version string "1.0" is what the server's CLIENT_HELLO_PACKET receiver reads, or
            // replaces with "unknown" when the payload is empty.
            buf.method_10814("1.0");
            ClientPlayNetworking.send(AnimatedFramesNetworking.CLIENT_HELLO_PACKET, buf);
        } catch (Exception e) {
            Animatedframes.LOGGER.error(
                    "[FABRIC CLIENT] Error enviando CLIENT_HELLO: {}", e.getMessage());
        }
    }

    // =========================================================================
    // PACKET SENDER — Fabric cliente
    // =========================================================================

    static class FabricClientPacketSender implements AnimatedFramesNetworking.PacketSender {

        /**
         * Open, close, check-result and hello-acknowledgement packets are sent only by the server,
         * so their client versions do nothing.
         */
        @Override
        public void sendOpenDisplay(class_3222 player, String fileName,
                                    float duration, String position,
                                    float scale, int volume) {
            // No-op en cliente Fabric
        }

        @Override
        public void sendCloseDisplay(class_3222 player) {
            // No-op en cliente Fabric
        }

        @Override
        public void sendCheckResult(class_3222 player, boolean hasMod, String channel) {
            // No-op en cliente Fabric
        }

        @Override
        public void sendClientHelloAck(class_3222 player) {
            // No-op en cliente Fabric
        }

        @Override
        public void sendSetLang(String lang) {
            // This is the one send the client performs. The server's SET_LANG_PACKET receiver
            // validates the value before applying it.
            class_2540 buf = new class_2540(io.netty.buffer.Unpooled.buffer());
            buf.method_10814(lang);
            ClientPlayNetworking.send(AnimatedFramesNetworking.SET_LANG_PACKET, buf);
        }
    }
}
