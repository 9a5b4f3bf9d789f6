// Stand-in of the host (Minecraft): one render pass; headless, it checks the call order and draws nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {

    private final String label;
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    public String label() { return label; }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * This stub binds nothing here or in the other setters; Minecraft's pass binds them for later
     * draws.
     */
    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        if (texture == null) throw new IllegalArgumentException("no texture for " + name);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setIndexBuffer(GpuBuffer buffer, com.mojang.blaze3d.systems.RenderSystem.IndexType type) {
    }

    /**
     * Draws nothing here; only the order is checked.
     */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        check();
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        check();
    }

    private void check() {
        if (closed) throw new IllegalStateException("render pass closed: " + label);
        if (pipeline == null) throw new IllegalStateException("no pipeline set: " + label);
    }

    @Override
    public void close() {
        closed = true;
    }
}
