package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in of the game's connection between client and server: frames of a type, a text and
 * bytes. Types: N login name, P custom payload (text: channel), C command, S completions asked
 * (text: partial line) or given (text: the suggestions), M chat line.
 */
public class class_2535 {
    private final DataInputStream in;
    private final DataOutputStream out;

    public class_2535(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public record Frame(char type, String text, byte[] data) {
    }

    public void send(char type, String text) {
        send(type, text, new byte[0]);
    }

    /** A frame to a connection that has closed is dropped. */
    public synchronized void send(char type, String text, byte[] data) {
        try {
            out.writeChar(type);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // closed
        }
    }

    /** The next frame, or null once the connection has closed. */
    public Frame read() {
        try {
            char type = in.readChar();
            String text = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Frame(type, text, data);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
