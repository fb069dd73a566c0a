package plugin;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Stand-in of a server plugin that talks to the mod's clients on the plugin channels (such a plugin
 * runs on a plugin server, not on Fabric). Console commands: "plugin <players> show <file> <time>
 * <position> <scale> [volume]", "plugin <players> stop", "plugin <players> ping"; what the clients
 * answer on the channels is printed.
 */
public final class ServerPlugin {
    private static final class_2960 DISPLAY = new class_2960("animatedframes", "display");
    private static final class_2960 TEST = new class_2960("animatedframes", "test");

    public static void register(CommandDispatcher<class_2168> commands) {
        for (class_2960 channel : List.of(DISPLAY, TEST)) {
            ServerPlayNetworking.registerGlobalReceiver(channel, (server, player, handler, buf, sender) -> {
                String message = buf.method_19772();
                String rest = "PONG".equals(message) ? "round trip " + (System.currentTimeMillis() - buf.readLong()) + " ms"
                        : buf.isReadable() ? buf.method_19772() : "";
                System.out.println("[plugin] " + player.method_5477().getString() + " " + channel + ": " + message + " " + rest);
            });
        }
        commands.register(class_2170.method_9247("plugin").requires(source -> source.method_9259(4))
                .then(class_2170.method_9244("players", class_2186.method_9308())
                        .then(class_2170.method_9247("stop").executes(ctx -> send(ctx, DISPLAY, buf -> buf.method_10814("STOP"))))
                        .then(class_2170.method_9247("ping").executes(ctx -> send(ctx, TEST, buf -> {
                            buf.method_10814("PING");
                            buf.writeLong(System.currentTimeMillis());
                        })))
                        .then(class_2170.method_9247("show").then(class_2170.method_9244("file", StringArgumentType.word())
                                .then(class_2170.method_9244("time", FloatArgumentType.floatArg(0))
                                        .then(class_2170.method_9244("position", StringArgumentType.word())
                                                .then(class_2170.method_9244("scale", FloatArgumentType.floatArg(0))
                                                        .executes(show(false))
                                                        .then(class_2170.method_9244("volume", IntegerArgumentType.integer(0, 100))
                                                                .executes(show(true))))))))));
    }

    private static Command<class_2168> show(boolean withVolume) {
        return ctx -> send(ctx, DISPLAY, buf -> {
            buf.method_10814(StringArgumentType.getString(ctx, "file"));
            buf.writeFloat(FloatArgumentType.getFloat(ctx, "time"));
            buf.method_10814(StringArgumentType.getString(ctx, "position"));
            buf.writeFloat(FloatArgumentType.getFloat(ctx, "scale"));
            if (withVolume) buf.method_10804(IntegerArgumentType.getInteger(ctx, "volume"));
        });
    }

    private static int send(CommandContext<class_2168> ctx, class_2960 channel, Consumer<class_2540> writer)
            throws CommandSyntaxException {
        for (class_3222 player : class_2186.method_9312(ctx, "players")) {
            class_2540 buf = PacketByteBufs.create();
            writer.accept(buf);
            ServerPlayNetworking.send(player, channel, buf);
        }
        return 1;
    }
}
