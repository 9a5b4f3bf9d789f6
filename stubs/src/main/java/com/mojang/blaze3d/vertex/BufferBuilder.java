// Stand-in of the host (Minecraft): builds a mesh; here it counts vertices and sizes the data (contents zero).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import org.jspecify.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {

    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /** Null when no vertex was added. */
    public @Nullable MeshData build() {
        if (vertices == 0) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(ByteBuffer.allocate(vertices * format.vertexSize()), new MeshData.DrawState(vertices, indices));
    }
}
