/*
 * Starts one side of the game inside the test JVM: either the client main or the server main runs
 * on a daemon thread, with System.in replaced by a pipe the test writes to and System.out captured
 * in one shared buffer. Settings are passed as system properties before main starts. type(),
 * screen() and await() note the buffer length, act, and then poll only the text printed after that
 * point. Each Peer holds a socket: a reader thread queues incoming frames, and next() removes the
 * first one that matches, so each frame is consumed only once. System.in, System.out and the
 * properties belong to the whole process, so every test in the JVM shares one started game and one
 * output buffer.
 */
package org.talmevan.animatedframes;

import static org.junit.jupiter.api.Assertions.fail;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs one side of the stand-in game in the test's JVM, started by its main as the README starts
 * it: the test types on its console, reads its output, and plays the other side of its connection.
 */
final class Harness {
    /**
     * Holds everything printed since start() and is never cleared. This is why callers note its
     * length before they act and then search only the text after it.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Write end of the pipe that became System.in. autoFlush is true, so each println reaches the
     * game at once.
     */
    private static PrintStream console;

    static void start(Executable main, String... settings) throws IOException {
        PipedOutputStream pipe = new PipedOutputStream();
        // The pipe buffer is 1 << 16 = 65536 bytes, so the test can type many lines before the
        // game reads them. A write blocks once that buffer is full.
        System.setIn(new PipedInputStream(pipe, 1 << 16));
        console = new PrintStream(pipe, true, StandardCharsets.UTF_8);
        // System.out is swapped before main runs, so everything printed from then on lands in the
        // buffer, including println calls made by the test itself.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        // Settings come in name/value pairs, so ("mc.dir", dir) sets the mc.dir property. With an
        // odd count, the last name has no value and settings[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        // main runs on its own thread so the test can keep typing and reading. A throw goes to
        // System.err, which is not captured, so a crash only shows up later as an await timeout.
        Thread game = new Thread(() -> {
            try {
                main.execute();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, "Game");
        // Daemon, so a game main that never returns does not keep the JVM alive after the tests.
        game.setDaemon(true);
        game.start();
    }

    /** A client of the mod (or none with nomod) in dir, joined to the returned stand-in server. */
    static Peer startClient(Path dir, boolean nomod) throws IOException {
        // The listener is bound before start() so its port can be handed over as mc.port. It uses
        // loopback and a backlog of 1 because only the started client connects. Closing it after
        // accept() leaves the accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            start(() -> class_310.main(new String[0]), "mc.dir", dir.toString(), "mc.player", "Steve",
                    "mc.port", String.valueOf(listener.getLocalPort()), "mc.nomod", String.valueOf(nomod));
            Peer server = new Peer(listener.accept());
            // Consumes the client's 'N' frame naming Steve, the same name passed as mc.player.
            server.next('N', "Steve");
            return server;
        }
    }

    /** A dedicated server in dir; players join it with join(). */
    static void startServer(Path dir) throws IOException {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed again so the server
        // can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(() -> MinecraftServer.main(new String[0]), "mc.dir", dir.toString(), "mc.port", String.valueOf(port));
        // Searches the whole buffer from 0 for the server's startup line. join() needs that socket
        // to be listening.
        await(0, text -> text.contains("Listening on"));
    }

    static Peer join(String name) throws IOException {
        // The port comes from the mc.port property that startServer set. Before that,
        // Integer.getInteger gives null, and unboxing it throws NullPointerException.
        Peer player = new Peer(new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("mc.port")));
        // Sends the 'N' frame directly, then waits for the server's console line announcing the
        // join.
        player.connection.send('N', name);
        await(0, text -> text.contains(name + " joined the game"));
        return player;
    }

    static String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Types a console line and returns what was printed after it, once that holds the text. */
    static String type(String line, String expected) {
        // The length is taken before println, so the reply to this line, plus anything else
        // printed meanwhile, is what gets searched and returned.
        int from = output().length();
        console.println(line);
        return await(from, text -> text.contains(expected));
    }

    /** What "screen" prints, asked until it holds the text. */
    static String screen(String expected) {
        // screen is asked again each round because what is drawn can change. await knows a reply
        // is complete once it holds "texture" or "(nothing drawn)". The overall 10 s deadline is
        // checked after each reply, and each await has its own 10 s, so a failing run can take
        // about 20 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            int from = output().length();
            console.println("screen");
            String drawn = await(from, text -> text.contains("texture") || text.contains("(nothing drawn)"));
            if (drawn.contains(expected)) return drawn;
            if (System.currentTimeMillis() > deadline) fail("screen never showed " + expected + ", last: " + drawn);
            pause(50);
        }
    }

    /**
     * Returns everything printed after from, not just the matching text. The buffer only grows, so
     * from stays a valid index.
     */
    static String await(int from, Predicate<String> done) {
        until(() -> done.test(output().substring(from)), 10_000, () -> "timed out; output: " + output().substring(from));
        return output().substring(from);
    }

    static void until(BooleanSupplier done, long ms, Supplier<String> failure) {
        // Tests done first and the deadline second, sleeping 20 ms between tries. With ms = 10000
        // that is about 500 tries. The failure text is built only when fail() throws.
        for (long deadline = System.currentTimeMillis() + ms; !done.getAsBoolean(); pause(20)) {
            if (System.currentTimeMillis() > deadline) fail(failure.get());
        }
    }

    /**
     * An interruption becomes an unchecked IllegalStateException so callers need no throws clause.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unpooled.wrappedBuffer shares the array instead of copying it, so reads see the frame's
     * bytes exactly as received.
     */
    static class_2540 buf(byte[] data) {
        return new class_2540(Unpooled.wrappedBuffer(data));
    }

    /** The other end of a connection: sends frames and keeps those it receives until asked for. */
    static final class Peer {
        final class_2535 connection;
        /**
         * Guarded by synchronizing on the list itself: the reader thread appends to it, and next()
         * searches it and removes from it.
         */
        private final List<class_2535.Frame> frames = new ArrayList<>();

        Peer(Socket socket) throws IOException {
            connection = new class_2535(socket.getInputStream(), socket.getOutputStream());
            Thread reader = new Thread(() -> {
                // read() returning null ends the loop. An 'E' frame with text "end" is then
                // queued, so a test can wait for next('E', "end") to see that the connection
                // closed.
                for (class_2535.Frame frame; (frame = connection.read()) != null; ) {
                    synchronized (frames) {
                        frames.add(frame);
                    }
                }
                synchronized (frames) {
                    frames.add(new class_2535.Frame('E', "end", new byte[0]));
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The first frame received of this type whose text is the channel, or holds the chat text. */
        class_2535.Frame next(char type, String text) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                synchronized (frames) {
                    for (class_2535.Frame frame : frames) {
                        // 'P' frames must match the channel text exactly. Other types match on a
                        // substring, so next('M', "Alex does not have the mod") accepts any chat
                        // line that contains it.
                        if (frame.type() == type && (type == 'P' ? frame.text().equals(text) : frame.text().contains(text))) {
                            // Removing inside the for-each is allowed here because the method
                            // returns before the iterator advances again.
                            frames.remove(frame);
                            return frame;
                        }
                    }
                }
                pause(20);
            }
            synchronized (frames) {
                // fail() throws, so its generic return only satisfies the compiler. The message
                // lists every frame still queued, as type and text.
                return fail("no frame " + type + " " + text + " among " + frames.stream().map(f -> f.type() + " " + f.text()).toList());
            }
        }

        class_2540 payload(class_2960 channel) {
            // Consumes the next frame on this exact channel and wraps its bytes for reading.
            return buf(next('P', channel.toString()).data());
        }

        void send(class_2960 channel, Consumer<class_2540> writer) {
            // The writer fills a growable buffer. Exactly readableBytes are then copied out, so
            // the frame carries only what was written.
            class_2540 buf = new class_2540(Unpooled.buffer());
            writer.accept(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            connection.send('P', channel.toString(), data);
        }

        /** Runs a command as this player and returns the chat line that holds the text. */
        String command(String line, String expected) {
            // The reply is matched by substring, so expected must be text that only this reply
            // contains.
            connection.send('C', line);
            return next('M', expected).text();
        }
    }
}
