// Stand-in of the host (Minecraft): built vertex data and how to draw it.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {

    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }

    public DrawState drawState() { return drawState; }

    @Override
    public void close() {
    }

    public record DrawState(int vertexCount, int indexCount) {
    }
}
