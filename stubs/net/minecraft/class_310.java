package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in of the game's client (MinecraftClient), and its start: loads the mod, joins the stand-in
 * server as a player, runs 20 ticks a second and reads console lines: "/command" (a client command
 * runs here, any other on the server), "?partial line" (completions), "screen" (what the last frame
 * drew) and "quit". Settings (system properties): mc.dir (run/client), mc.host (127.0.0.1),
 * mc.port (25565), mc.player (Player), mc.window (854x480), mc.nomod (true: without the mod).
 */
public class class_310 implements Executor {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() { };
    private static class_310 instance;

    public class_746 field_1724;
    private final class_1041 window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private volatile class_634 handler;
    private List<String> lastFrame = List.of();

    private class_310(class_1041 window) {
        this.window = window;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getNetworkHandler: null when not in game */
    public class_634 method_1562() {
        return handler;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public static void main(String[] args) throws Exception {
        String[] size = System.getProperty("mc.window", "854x480").split("x");
        class_310 client = instance = new class_310(new class_1041(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        if (!Boolean.getBoolean("mc.nomod")) {
            FabricLoader.launch(EnvType.CLIENT, Path.of(System.getProperty("mc.dir", "run/client")));
            // Registry access is null here, where Fabric API passes a CommandRegistryAccess.
            ClientCommandRegistrationCallback.EVENT.invoker().register(client.commands, null);
        }
        Socket socket = new Socket(System.getProperty("mc.host", "127.0.0.1"), Integer.getInteger("mc.port", 25565));
        client.join(new class_2535(socket.getInputStream(), socket.getOutputStream()),
                System.getProperty("mc.player", "Player"));
        MinecraftServer.daemon("Client console", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                String input = line;
                client.execute(() -> client.onConsoleLine(input));
            }
            client.execute(() -> {
                client.method_18096(null);
                System.exit(0);
            });
        });
        while (true) {
            long next = System.currentTimeMillis() + 50;
            client.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private void join(class_2535 connection, String name) {
        connection.send('N', name);
        class_634 joined = handler = new class_634(connection);
        field_1724 = new class_746();
        // Payloads go to the receivers on the connection's thread, as in the game; a packet that
        // fails there ends the connection
        MinecraftServer.daemon("Client connection", () -> {
            try {
                for (class_2535.Frame frame; (frame = connection.read()) != null; ) {
                    String text = frame.text();
                    switch (frame.type()) {
                        case 'P' -> ClientPlayNetworking.receive(this, joined, new class_2960(text), frame.data());
                        case 'M' -> execute(() -> field_1724.method_43496(class_2561.method_43470(text)));
                        case 'S' -> System.out.println("[completions] " + text);
                        default -> { }
                    }
                }
            } finally {
                execute(() -> {
                    if (handler == joined) method_18096(null);
                });
            }
        });
        execute(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(joined, joined, this));
    }

    /** One tick: queued tasks, END_CLIENT_TICK, then a frame of the HUD. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        class_286.DRAWN.clear();
        // The HUD always gets a tick delta of 0 and renders once per tick, while the game renders
        // frames apart from its 20 ticks a second and passes the partial tick.
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(), 0f);
        lastFrame = List.copyOf(class_286.DRAWN);
    }

    private void onConsoleLine(String line) {
        if (line.equals("screen")) {
            System.out.println(lastFrame.isEmpty() ? "(nothing drawn)" : String.join("\n", lastFrame));
            return;
        }
        boolean complete = line.startsWith("?");
        String text = complete ? line.substring(1) : line;
        text = text.startsWith("/") ? text.substring(1) : text;
        if (commands.getRoot().getChild(text.split(" ", 2)[0]) != null) {
            if (complete) {
                System.out.println("[completions] " + String.join(" ",
                        commands.getCompletionSuggestions(text, SOURCE).join().getList()));
                return;
            }
            try {
                commands.execute(text, SOURCE);
            } catch (CommandSyntaxException e) {
                field_1724.method_43496(class_2561.method_43470(e.getMessage()));
            }
        } else if (handler != null) {
            handler.connection().send(complete ? 'S' : 'C', text);
        } else {
            System.out.println("Not connected");
        }
    }

    /** disconnect: the mod's HEAD injections first, then the DISCONNECT event. */
    public void method_18096(class_437 screen) {
        if (FabricLoader.getInstance() != null) {
            FabricLoader.getInstance().applyHeadInjections("method_18096", screen);
        }
        class_634 left = handler;
        if (left == null) return;
        handler = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(left, this);
        left.connection().close();
        System.out.println("Disconnected");
    }
}
