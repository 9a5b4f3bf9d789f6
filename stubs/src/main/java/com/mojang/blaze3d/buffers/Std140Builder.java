// Stand-in of the host (Minecraft): writes std140-laid-out uniform data into a buffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

public final class Std140Builder {

    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int bytes) {
        int p = buffer.position();
        buffer.position((p + bytes - 1) / bytes * bytes);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        // Column by column, through a float array: the buffer may be heap memory, which JOML's direct writes do not take.
        for (float f : m.get(new float[16])) buffer.putFloat(f);
        return this;
    }
}
