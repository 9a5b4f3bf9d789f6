// Stand-in of the host (Minecraft): records GPU commands; headless, so uploads land in plain memory and passes draw nothing.
package com.mojang.renderpearl.api.commands;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class CommandEncoder {

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        return new RenderPass(descriptor.label().get());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<?> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        // Attachments and clear values are ignored here; Minecraft's encoder binds and clears
        // them.
        return new RenderPass(label.get());
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            ByteBuffer from = source.duplicate();
            if (from.remaining() > view.data().remaining()) {
                throw new IllegalArgumentException("buffer too small: " + from.remaining() + " > " + view.data().remaining());
            }
            view.data().put(from);
        }
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer source, int mipLevel, int depthOrLayer,
            int x, int y, int width, int height) {
        // The pixels are dropped; Minecraft uploads them.
        if (texture.isClosed()) throw new IllegalStateException("texture closed");
    }
}
