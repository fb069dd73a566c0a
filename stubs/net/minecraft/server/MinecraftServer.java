package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import plugin.ServerPlugin;

/**
 * Stand-in of the game's dedicated server, and its start: loads the mod, listens for the stand-in
 * clients, and runs their packets and commands and the console's on one server thread.
 * Settings (system properties): mc.dir (run/server), mc.host (127.0.0.1), mc.port (25565).
 */
public class MinecraftServer implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private final class_3324 playerManager = new class_3324();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        FabricLoader.launch(EnvType.SERVER, Path.of(System.getProperty("mc.dir", "run/server")));
        // Requires level 3 as the game's op command does, but takes a bare word where the game
        // takes a game profile argument.
        server.commands.register(class_2170.method_9247("op").requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("player", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "player");
                    // Kept in memory by lowercased name only; the game's server also writes
                    // operators to ops.json.
                    server.ops.add(name.toLowerCase());
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Made " + name + " a server operator"), true);
                    return 1;
                })));
        // Both other arguments are null here, where Fabric passes the registry access and the
        // registration environment.
        CommandRegistrationCallback.EVENT.invoker().register(server.commands, null, null);
        ServerPlugin.register(server.commands);

        ServerSocket listener = new ServerSocket(Integer.getInteger("mc.port", 25565), 50,
                InetAddress.getByName(System.getProperty("mc.host", "127.0.0.1")));
        System.out.println("Listening on " + listener.getLocalSocketAddress());
        daemon("Server listener", () -> {
            while (true) {
                Socket socket = listener.accept();
                daemon("Server connection", () -> server.connect(
                        new class_2535(socket.getInputStream(), socket.getOutputStream())));
            }
        });
        class_2168 console = new class_2168(server, null, 4);
        daemon("Server console", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String command = line;
                server.execute(() -> server.runCommand(console, command));
            }
        });
        // Tasks run one by one as they arrive; there is no 20-per-second tick loop as in the
        // game's server.
        while (true) {
            server.tasks.take().run();
        }
    }

    private void connect(class_2535 connection) {
        class_2535.Frame login = connection.read();
        if (login == null || login.type() != 'N') return;
        class_3222 player = new class_3222(login.text());
        player.field_13987 = new class_3244(player, connection);
        execute(() -> {
            playerManager.method_14571().add(player);
            // Printed on the console only; the game's server also announces joins and leaves to
            // every player.
            System.out.println(login.text() + " joined the game");
        });
        // Payloads go to the receivers on this connection's thread, as in the game; a packet that
        // fails there ends the connection
        try {
            for (class_2535.Frame frame; (frame = connection.read()) != null; ) {
                String text = frame.text();
                switch (frame.type()) {
                    case 'P' -> ServerPlayNetworking.receive(this, player.field_13987, new class_2960(text), frame.data());
                    case 'C' -> execute(() -> runCommand(source(player), text));
                    case 'S' -> execute(() -> connection.send('S', String.join(" ",
                            commands.getCompletionSuggestions(text, source(player)).join().getList())));
                    default -> { }
                }
            }
        } finally {
            connection.close();
            execute(() -> {
                playerManager.method_14571().remove(player);
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
                System.out.println(login.text() + " left the game");
            });
        }
    }

    private class_2168 source(class_3222 player) {
        // Operators always get level 4 here; the game takes each operator's level from its entry
        // in ops.json.
        return new class_2168(this, player, ops.contains(player.method_5477().getString().toLowerCase()) ? 4 : 0);
    }

    private void runCommand(class_2168 source, String line) {
        try {
            commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    /** Runs a task on a daemon thread of its own. */
    public static void daemon(String name, Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                System.out.println(name + " closed: " + e.getMessage());
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    @FunctionalInterface
    public interface Task {
        void run() throws IOException;
    }
}
