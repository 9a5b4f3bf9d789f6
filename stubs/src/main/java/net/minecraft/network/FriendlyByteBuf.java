// Stand-in of the host (Minecraft): a growable byte buffer with the reads and writes the payloads use.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {

    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    private ByteBuffer room(int n) {
        if (writer + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + n));
        ByteBuffer b = ByteBuffer.wrap(data, writer, n);
        writer += n;
        return b;
    }

    private ByteBuffer take(int n) {
        if (reader + n > writer) throw new IndexOutOfBoundsException("read past the end: " + (reader + n) + " > " + writer);
        ByteBuffer b = ByteBuffer.wrap(data, reader, n);
        reader += n;
        return b;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { room(1).put((byte) (v ? 1 : 0)); return this; }
    public FriendlyByteBuf writeByte(int v) { room(1).put((byte) v); return this; }
    public FriendlyByteBuf writeInt(int v) { room(4).putInt(v); return this; }
    public FriendlyByteBuf writeLong(long v) { room(8).putLong(v); return this; }
    public FriendlyByteBuf writeFloat(float v) { room(4).putFloat(v); return this; }
    public FriendlyByteBuf writeDouble(double v) { room(8).putDouble(v); return this; }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public FriendlyByteBuf writeShort(int v) { room(2).putShort((short) v); return this; }
    public FriendlyByteBuf writeBytes(byte[] v) { room(v.length).put(v); return this; }

    public FriendlyByteBuf writeByteArray(byte[] v) {
        writeVarInt(v.length);
        return writeBytes(v);
    }

    public FriendlyByteBuf writeVarIntArray(int[] v) {
        writeVarInt(v.length);
        for (int i : v) writeVarInt(i);
        return this;
    }

    /** UTF-8 text with its byte length first; a string of more than {@code max} characters fails. */
    public FriendlyByteBuf writeUtf(String s, int max) {
        // Size faults throw IllegalArgumentException here, where the host throws Netty's
        // EncoderException, and there is no check that the encoded bytes stay within three per
        // character.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        return writeBytes(b);
    }

    /** A block position packed in one long: x and z 26 bits each, y 12 bits. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(((long) pos.getX() & 0x3FFFFFFL) << 38 | ((long) pos.getZ() & 0x3FFFFFFL) << 12 | (pos.getY() & 0xFFFL));
    }

    public boolean readBoolean() { return take(1).get() != 0; }
    public byte readByte() { return take(1).get(); }
    public int readInt() { return take(4).getInt(); }
    public long readLong() { return take(8).getLong(); }
    public float readFloat() { return take(4).getFloat(); }
    public double readDouble() { return take(8).getDouble(); }

    public short readShort() { return take(2).getShort(); }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }

    public FriendlyByteBuf readBytes(byte[] into) {
        take(into.length).get(into);
        return this;
    }

    public byte[] readByteArray(int max) {
        int n = readVarInt();
        // Decode size faults here are IllegalArgumentException; the host throws Netty's
        // DecoderException, which catch blocks written for it will miss.
        if (n < 0 || n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }

    public int[] readVarIntArray(int max) {
        int n = readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }

    public String readUtf(int max) {
        int n = readVarInt();
        if (n < 0 || n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is out of range: " + n);
        byte[] b = new byte[n];
        readBytes(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public BlockPos readBlockPos() {
        long v = readLong();
        return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }

    /**
     * No length cap: the host throws after five bytes, while here longer runs keep reading and
     * their shift counts wrap past 32 bits.
     */
    public int readVarInt() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    public int readableBytes() { return writer - reader; }
}
