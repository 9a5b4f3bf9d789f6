// Stand-in of the host (Minecraft): a growable byte buffer with the reads and writes the payloads use.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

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

    public boolean readBoolean() { return take(1).get() != 0; }
    public byte readByte() { return take(1).get(); }
    public int readInt() { return take(4).getInt(); }
    public long readLong() { return take(8).getLong(); }
    public float readFloat() { return take(4).getFloat(); }
    public double readDouble() { return take(8).getDouble(); }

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
