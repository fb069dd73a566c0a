/*
 * Starts the AnimatedFrames server side under Fabric and converts between the mod's shared
 * networking layer and Fabric packets. On a server environment, onInitialize calls initServer,
 * which runs one time (guarded by a static flag it shares with Animatedframesfabricserver). It
 * sets up config and core init, installs FabricPacketSender as the platform sender, registers
 * packet receivers, commands and a disconnect hook, and then calls serverInit. Incoming packets
 * are read on the network callback, and their handling is deferred to the server thread.
 * FabricPacketSender writes fields in a fixed order that the client receivers read back in the
 * same order.
 */
package org.talmevan.animatedframes.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ServerCommands;

/**
 * Inicializador principal Fabric del mod AnimatedFrames.
 *
 * Se separa la inicialización del servidor para que sea llamada tanto
 * desde ModInitializer.onInitialize() como desde
 * DedicatedServerModInitializer.onInitializeServer(), según el ambiente.
 */
public final class AnimatedframesFabric implements ModInitializer {

    // =====================================================
    // INICIALIZADOR COMÚN
    // =====================================================

    @Override
    public void onInitialize() {

        // Solo inicializar el servidor en el lado servidor
        if (FabricLoader.getInstance().getEnvironmentType() == net.fabricmc.api.EnvType.SERVER) {
            // The dedicated-server entrypoint may also call initServer, so both paths rely on the
            // flag check inside it.
            initServer();
        }
    }

    // =====================================================
    // INICIALIZACIÓN DEL SERVIDOR
    // =====================================================
    /**
     * Registra todos los receivers de red, los comandos del servidor
     * y el evento de desconexión. Solo se ejecuta una vez.
     *
     * Los listeners se registran con ServerPlayNetworking.registerGlobalReceiver.
     */
    static void initServer() {
        // The flag lives in Animatedframesfabricserver, so a second call from either entrypoint
        // returns here without registering receivers, commands or events a second time.
        if (Animatedframesfabricserver.isInitialized()) {
            return;
        }
        // The flag is set before any setup step, so a later call returns even if one of the steps
        // below throws partway through.
        Animatedframesfabricserver.markInitialized();
        // The config directory is handed over before Animatedframes.init() runs.
        Animatedframes.setConfigDir(FabricLoader.getInstance().getConfigDir());
        Animatedframes.init();
        // The Fabric sender is installed before receivers and commands are registered, so it is
        // already in place when the first packet or command arrives.
        AnimatedFramesNetworking.setPlatformSender(new FabricPacketSender());
        registerServerReceivers();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ServerCommands.register(dispatcher));
        // On disconnect, the value from handler.method_32311() is passed to onPlayerLeave.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                AnimatedFramesNetworking.onPlayerLeave(handler.method_32311()));
        Animatedframes.serverInit();
    }

    /**
     * Each receiver reads its fields in the network callback and wraps the work in server.execute,
     * so the AnimatedFramesNetworking handlers run on the server thread.
     */
    private static void registerServerReceivers() {

        // CLIENT_HELLO_PACKET → server
        ServerPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.CLIENT_HELLO_PACKET,
                (server, player, handler, buf, responseSender) -> {
                    // The version is read before server.execute because the buffer belongs to the
                    // callback. An empty payload becomes "unknown" and does not reject the hello.
                    String modVersion = buf.isReadable() ? buf.method_19772() : "unknown";
                    server.execute(() -> {
                        AnimatedFramesNetworking.handleClientHelloServer(player, modVersion);
                        AnimatedFramesNetworking.sendClientHelloAck(player);
                    });
                }
        );

        // Canal animatedframes:hello → mensajes HELLO y LANG
        ServerPlayNetworking.registerGlobalReceiver(
                new class_2960("animatedframes", "hello"),
                (server, player, handler, buf, responseSender) -> {
                    // A payload with no bytes has no type tag and is dropped.
                    if (!buf.isReadable()) return;
                    String type = buf.method_10800(32);
                    // HELLO on this channel does the same work as CLIENT_HELLO_PACKET. A missing
                    // version falls back to "unknown", and any tag other than HELLO or LANG is
                    // ignored.
                    if ("HELLO".equals(type)) {
                        String ver = buf.isReadable() ? buf.method_10800(32) : "unknown";
                        server.execute(() -> {
                            AnimatedFramesNetworking.handleClientHelloServer(player, ver);
                            AnimatedFramesNetworking.sendClientHelloAck(player);
                        });
                    } else if ("LANG".equals(type) && buf.isReadable()) {
                        // The code lowercases the value (for example "ES" becomes "es") and copies
                        // it into a new buffer, because handleSetLang takes a buffer rather than a
                        // string.
                        String lang = buf.method_10800(8).toLowerCase();
                        server.execute(() -> {
                            class_2540 lb = new class_2540(
                                io.netty.buffer.Unpooled.buffer());
                            lb.method_10814(lang);
                            AnimatedFramesNetworking.handleSetLang(player, lb);
                        });
                    }
                }
        );

        // SET_LANG_PACKET → server
        ServerPlayNetworking.registerGlobalReceiver(
                AnimatedFramesNetworking.SET_LANG_PACKET,
                (server, player, handler, buf, responseSender) -> {
                    // An empty payload defaults to "en". A value that fails
                    // Clientconfig.isValidLang is dropped without a reply.
                    String lang = buf.isReadable() ? buf.method_19772() : "en";
                    server.execute(() -> {
                        if (org.talmevan.animatedframes.Clientconfig.isValidLang(lang)) {
                            class_2540 lb = new class_2540(
                                io.netty.buffer.Unpooled.buffer());
                            lb.method_10814(lang);
                            AnimatedFramesNetworking.handleSetLang(player, lb);
                        }
                    });
                }
        );
    }

    // =====================================================
    // PACKET SENDER — Fabric
    // =====================================================

    static class FabricPacketSender implements AnimatedFramesNetworking.PacketSender {

        /**
         * The write order is fileName, duration, position, scale, volume. This must match the read
         * order in the client's OPEN_DISPLAY receiver. A null name is sent as "" and a null
         * position as "center".
         */
        @Override
        public void sendOpenDisplay(class_3222 player, String fileName,
                                    float duration, String position,
                                    float scale, int volume) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10814(fileName != null ? fileName : "");
            buf.writeFloat(duration);
            buf.method_10814(position != null ? position : "center");
            buf.writeFloat(scale);
            buf.writeInt(volume);
            ServerPlayNetworking.send(player,
                    AnimatedFramesNetworking.OPEN_DISPLAY_PACKET, buf);
        }

        @Override
        public void sendCloseDisplay(class_3222 player) {
            // Closing carries no fields, so an empty buffer is sent.
            ServerPlayNetworking.send(player,
                    AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET,
                    PacketByteBufs.empty());
        }

        @Override
        public void sendCheckResult(class_3222 player, boolean hasMod, String channel) {
            // hasMod is written before the channel name because the client reads them in that
            // order. A null channel is sent as "NONE".
            class_2540 buf = PacketByteBufs.create();
            buf.writeBoolean(hasMod);
            buf.method_10814(channel != null ? channel : "NONE");
            ServerPlayNetworking.send(player,
                    AnimatedFramesNetworking.CHECK_RESULT_PACKET, buf);
        }

        @Override
        public void sendClientHelloAck(class_3222 player) {
            class_2540 buf = PacketByteBufs.create();
            // The acknowledgement always carries the fixed version string "1.0".
            buf.method_10814("1.0");
            ServerPlayNetworking.send(player,
                    AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET, buf);
        }

        /**
         * Language changes go from client to server, so the server has nothing to send here.
         */
        @Override
        public void sendSetLang(String lang) {
            // No-op en servidor Fabric
        }
    }
}
