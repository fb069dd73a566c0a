package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the game's PacketByteBuf over a netty ByteBuf: the game's wire format, VarInt-prefixed
 * UTF-8 strings and big-endian numbers.
 */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    /** writeString */
    public class_2540 method_10814(String value) {
        // No length check here; the game's writeString throws an EncoderException past 32767
        // characters.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /** readString */
    public String method_19772() {
        return method_10800(32767);
    }

    /** readString(maxLength) */
    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length < 0 || length > maxLength * 3 || length > buf.readableBytes()) {
            // The game throws netty's DecoderException for these cases, not IllegalStateException.
            throw new IllegalStateException("Bad string length " + length + " (max " + maxLength + ")");
        }
        String value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalStateException("String longer than " + maxLength + ": " + value.length());
        }
        return value;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeVarInt */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public ByteBuf writeFloat(float value) { return buf.writeFloat(value); }
    public float readFloat() { return buf.readFloat(); }
    public ByteBuf writeInt(int value) { return buf.writeInt(value); }
    public int readInt() { return buf.readInt(); }
    public ByteBuf writeLong(long value) { return buf.writeLong(value); }
    public long readLong() { return buf.readLong(); }
    public ByteBuf writeBoolean(boolean value) { return buf.writeBoolean(value); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public int readableBytes() { return buf.readableBytes(); }
    public boolean isReadable() { return buf.isReadable(); }
    public ByteBuf readBytes(byte[] dst) { return buf.readBytes(dst); }
}
