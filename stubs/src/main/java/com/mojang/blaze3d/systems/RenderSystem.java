// Stand-in of the host (Minecraft): the render thread's entry to the GPU device (headless: no-op objects).
package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import org.joml.Matrix4f;

public final class RenderSystem {

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC = new DynamicUniforms();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() { return DEVICE; }

    /** Headless, every pipeline "compiles". */
    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, t -> new AutoStorageIndexBuffer());
    }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC; }

    /**
     * Binds nothing, whereas the game binds its shared default uniform buffers here.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public enum IndexType { SHORT, INT }

    /** A shared index buffer that grows to the index count asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < indexCount * 4L) {
                buffer = new GpuBuffer(() -> "sequential indices", 64, indexCount * 4L);
            }
            return buffer;
        }

        /**
         * Always INT here, whereas the game uses SHORT for index counts that fit.
         */
        public IndexType type() { return IndexType.INT; }
    }

    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter, false); }

        public GpuSampler getRepeat(FilterMode filter) { return new GpuSampler(filter, true); }
    }

    public static final class DynamicUniforms {
        /**
         * The matrix is ignored and each call gives a new slice, whereas the game writes it into a
         * shared uniform buffer.
         */
        public GpuBufferSlice writeTransform(Matrix4f transform) {
            return new GpuBuffer(() -> "dynamic transforms", 128, 64).slice();
        }
    }
}
