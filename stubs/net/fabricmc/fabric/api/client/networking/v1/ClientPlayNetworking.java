package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Stand-in of Fabric API's ClientPlayNetworking: custom payloads by channel, both ways. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> receivers = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return receivers.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        // Unlike Fabric API, which wraps buf in a payload packet and does not read it when send is
        // called, this stub reads all readable bytes out at once, so buf is left with nothing
        // readable.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        handler.connection().send('P', channel.toString(), data);
    }

    /** Called by the stand-in client for each payload the server sends, on the connection's thread. */
    public static void receive(class_310 client, class_634 handler, class_2960 channel, byte[] data) {
        PlayChannelHandler receiver = receivers.get(channel);
        if (receiver != null) {
            receiver.receive(client, handler, new class_2540(Unpooled.wrappedBuffer(data)), handler);
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
