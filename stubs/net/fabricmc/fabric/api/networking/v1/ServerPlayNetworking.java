package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/** Stand-in of Fabric API's ServerPlayNetworking: custom payloads by channel, both ways. */
public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> receivers = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return receivers.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        // Unlike Fabric API, which wraps buf in a payload packet and does not read it when send is
        // called, this stub reads all readable bytes out at once, so buf is left with nothing
        // readable.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        player.field_13987.connection().send('P', channel.toString(), data);
    }

    /** Called by the stand-in server for each payload a player sends, on the connection's thread. */
    public static void receive(MinecraftServer server, class_3244 handler, class_2960 channel, byte[] data) {
        PlayChannelHandler receiver = receivers.get(channel);
        if (receiver != null) {
            receiver.receive(server, handler.method_32311(), handler,
                    new class_2540(Unpooled.wrappedBuffer(data)), handler);
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler,
                     class_2540 buf, PacketSender responseSender);
    }
}
