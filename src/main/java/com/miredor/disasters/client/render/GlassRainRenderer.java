/*
 * Each frame, render reads the glass faces that GlassRain knows, section by section, and culls
 * them by distance, by whether they lie behind the camera, and by exposure. It writes one
 * camera-relative quad per remaining face into a transient mesh. The mesh is copied into a vertex
 * buffer that grows on demand, and per-frame values go into a ring-buffered uniform block. A
 * single indexed draw then goes onto the main render target, depth-tested against what is already
 * there. Time and quad counts build up across frames until costReport reads and resets them, and
 * close frees the GPU buffers, which render recreates lazily.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.GlassRain;
import com.miredor.disasters.client.RainVisuals;
import com.miredor.disasters.config.DDConfig;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws rain on nearby wet glass faces as one quad pass with its own pipeline.
 *
 * <p>The whole pass is one draw. Each corner carries which kind of face it
 * belongs to, and the shader turns that into the visible layers.
 */
public final class GlassRainRenderer {
    /**
     * Single shared instance, because the GPU buffers and cost counters must persist between
     * frames.
     */
    public static final GlassRainRenderer INSTANCE = new GlassRainRenderer();

    /**
     * Four std140 vec4s of 16 bytes each, one per putVec4 in writeUniforms.
     */
    private static final int UBO_SIZE = 4 * 16;
    /**
     * Fade range sent to the shader in the second vec4; FADE_TO matches the 30-block cull radius
     * used in render.
     */
    private static final float FADE_FROM = 22.0F;
    private static final float FADE_TO = 30.0F;

    /**
     * Only replaced when a frame needs more bytes than it holds, so it never shrinks.
     */
    private @Nullable GpuBuffer vertexBuffer;
    private @Nullable MappableRingBuffer ubo;
    /**
     * Once set, every later render returns at the first check and draws nothing.
     */
    private boolean failed;
    /**
     * Nanoseconds and frame count summed since the last costReport.
     */
    private long costNanos;
    private int costFrames;
    private int lastQuads;
    /**
     * Peak quad count since the last costReport.
     */
    private int maxQuads;

    private GlassRainRenderer() {
    }

    public int lastQuads() {
        return lastQuads;
    }

    public String costReport() {
        // The zero-frame guard avoids dividing by zero; for example 6,000,000 ns over 4 frames
        // reports 1.5 ms.
        double ms = costFrames == 0 ? 0.0 : costNanos / 1_000_000.0 / costFrames;
        String r = String.format(Locale.ROOT,
                "%.3f ms per frame, %d wet faces drawn (most %d), %d faces known, %d sections read",
                ms, lastQuads, maxQuads, GlassRain.facesKnown(), GlassRain.takeScans());
        // Reading the report starts a fresh measuring window.
        costNanos = 0;
        costFrames = 0;
        maxQuads = 0;
        return r;
    }

    public void render(final LevelRenderState state, final Matrix4fc viewRotation) {
        // These early exits count no frame towards the cost average.
        if (failed || !DDConfig.CLIENT.rainOnGlass.get() || GlassRain.wetness() < 0.004F) {
            lastQuads = 0;
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Unlike the check above, this exit leaves lastQuads at its previous value.
        if (level == null) return;

        // A null here means the pipeline could not be compiled, so the failure is logged once and
        // the pass is disabled for good.
        final CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(DDPipelines.GLASS_RAIN);
        if (pipeline == null) {
            failed = true;
            DynamicDisasters.LOG.error("Rain-on-glass pipeline failed to compile; glass stays dry");
            return;
        }

        long start = System.nanoTime();

        final CameraRenderState cam = state.cameraRenderState;
        final Vec3 c = cam.pos;
        final float slantX = RainVisuals.slantX();
        final float slantZ = RainVisuals.slantZ();
        // Row 2 of the view rotation; its dot product with a camera offset gives view-space depth,
        // positive behind the camera.
        final float m02 = viewRotation.m02();
        final float m12 = viewRotation.m12();
        final float m22 = viewRotation.m22();
        // Kept squared so it can be compared against squared distances without a square root.
        final double maxDist = 30.0 * 30.0;

        int quads = 0;
        // The builder's native memory is released when this block exits, including through the
        // early returns.
        try (final ByteBufferBuilder bytes = new ByteBufferBuilder(64 * 1024)) {
            final BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (final GlassRain.Section section : GlassRain.sections()) {
                if (section.faces.length == 0) continue;
                // Coarse cull on the section centre: 44 per axis exceeds the 30-block radius plus
                // the 8 added for the centre, so no face that would pass the sphere test is lost
                // here.
                if (Math.abs((section.x() + 8) - c.x) > 44 || Math.abs((section.y() + 8) - c.y) > 44
                        || Math.abs((section.z() + 8) - c.z) > 44) {
                    continue;
                }
                for (final GlassRain.Face f : section.faces) {
                    double dx = f.x + 0.5 - c.x;
                    double dy = f.y + 0.5 - c.y;
                    double dz = f.z + 0.5 - c.z;
                    // A face centre offset by (20, 0, 20) gives 800, which is drawn; one at (22,
                    // 0, 22) gives 968, which is dropped.
                    if (dx * dx + dy * dy + dz * dz > maxDist) continue;
                    // Drops faces more than 1.8 blocks behind the camera; the margin keeps faces
                    // beside the camera that still reach into view.
                    if (m02 * dx + m12 * dy + m22 * dz > 1.8) continue;
                    float exposure = GlassRain.exposure(f, slantX, slantZ);
                    if (exposure < 0.03F) continue;
                    quad(bb, f, c, exposure);
                    quads++;
                }
            }
            lastQuads = quads;
            maxQuads = Math.max(maxQuads, quads);
            // An empty frame still counts towards the cost but allocates and binds nothing.
            if (quads == 0) {
                costNanos += System.nanoTime() - start;
                costFrames++;
                return;
            }

            final MeshData mesh = bb.build();
            if (mesh == null) return;
            try (final MeshData m = mesh) {
                final GpuDevice device = RenderSystem.getDevice();
                // Grows to twice the required size with a 64 KiB floor, so a frame needing 100,000
                // bytes allocates 200,000 and growth stays rare.
                if (vertexBuffer == null || vertexBuffer.size() < m.vertexBuffer().remaining()) {
                    if (vertexBuffer != null) vertexBuffer.close();
                    vertexBuffer = device.createBuffer(() -> "dd glass rain vertices",
                            40,
                            Math.max(64 * 1024, m.vertexBuffer().remaining() * 2));
                }
                device.createCommandEncoder().writeToBuffer(vertexBuffer.slice(), m.vertexBuffer());

                if (ubo == null) ubo = new MappableRingBuffer(() -> "dd glass rain UBO",
                        130, UBO_SIZE);
                // Fills the current ring slot before it is bound below; rotate afterwards moves
                // the next frame onto another slot.
                writeUniforms(state, level, c);

                int indexCount = m.drawState().indexCount();
                // A shared sequential index buffer turns each four-vertex quad into indexed
                // triangles, sized here by indexCount.
                final RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                final GpuBuffer indexBuffer = indices.getBuffer(indexCount);

                final RenderTarget main = mc.gameRenderer.mainRenderTarget();
                // Neither colour nor depth is cleared, so the existing scene depth hides faces
                // behind solid blocks.
                try (final RenderPass pass = device.createCommandEncoder().createRenderPass(
                        () -> "dd rain on glass",
                        Objects.requireNonNull(main.getColorTextureView()), Optional.empty(),
                        main.getDepthTextureView(), OptionalDouble.empty())) {
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setPipeline(pipeline);
                    // Only the rotation is needed, because vertex positions are already relative
                    // to the camera.
                    pass.setUniform("DynamicTransforms",
                            RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(viewRotation)));
                    pass.setUniform("DDGlass", ubo.currentBuffer());
                    pass.setVertexBuffer(0, vertexBuffer.slice());
                    pass.setIndexBuffer(indexBuffer, indices.type());
                    pass.drawIndexed(indexCount, 1, 0, 0, 0);
                }
                ubo.rotate();
            }
        }

        costNanos += System.nanoTime() - start;
        costFrames++;
    }

    private void writeUniforms(final LevelRenderState state, final ClientLevel level, final Vec3 c) {
        // Game time runs at 20 ticks per second, so 24000 ticks plus 0.5 partial gives 1200.025
        // seconds.
        double seconds = (level.getGameTime() + state.worldPartialTicks) / 20.0;
        // A sky darkening of 0 gives 1.0 and 11 gives 0.15; the clamp bounds the result to
        // 0.12..1.0.
        float day = Mth.clamp(1.0F - level.getSkyDarken() / 11.0F * 0.85F, 0.12F, 1.0F);
        Vector3fc sky = state.skyRenderState.skyColor;

        try (final GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
            Std140Builder s = Std140Builder.intoBuffer(view.data());
            // x: wrapped time, y: wetness, z: rate, w: daylight
            s.putVec4((float) (seconds % 8192.0), GlassRain.wetness(), GlassRain.rainRate(), day);
            s.putVec4(RainVisuals.slantX(), RainVisuals.slantZ(), FADE_FROM, FADE_TO);
            // Sky colour, dimmed slightly.
            s.putVec4(sky.x() * 0.9F, sky.y() * 0.9F, sky.z() * 0.9F, 0.0F);
            s.putVec4((float) wrap(c.x), (float) wrap(c.y), (float) wrap(c.z), 0.0F);
        }
    }

    /** Wraps a coordinate into [0, 1024) so the shader's inputs stay small far from the world origin. */
    private static double wrap(final double v) {
        // For example, -1.5 becomes -1.5 - 1024 × (-1) = 1022.5.
        return v - 1024.0 * Math.floor(v / 1024.0);
    }

    private static void quad(final BufferBuilder bb, final GlassRain.Face f, final Vec3 c, final float exposure) {
        float x0 = f.x, y0 = f.y, z0 = f.z;
        float x1 = f.x + 1, y1 = f.y + 1, z1 = f.z + 1;

        // Type 0 is a wall on the x or z side of a full block, type 1 is horizontal, and any other
        // type is a thin pane.
        switch (f.type) {
            case 0 -> {
                // Place the quad on whichever side of the block the camera is on.
                boolean outside = (c.x - (f.x + 0.5)) * f.nx + (c.z - (f.z + 0.5)) * f.nz >= 0;
                if (f.nx != 0) {
                    // With nx > 0, a camera outside gets the quad at x1 and a camera inside gets
                    // it at x0.
                    float x = f.nx > 0 == outside ? x1 : x0;
                    // Kind 3 marks x-facing walls, 2 z-facing walls, 0 tops and 1 undersides;
                    // vertex encodes it as kind / 3 in the red channel.
                    wall(bb, f, c, x, z0, x, z1, y0, y1, 3, exposure);
                } else {
                    float z = f.nz > 0 == outside ? z1 : z0;
                    wall(bb, f, c, x0, z, x1, z, y0, y1, 2, exposure);
                }
            }
            case 1 -> {
                boolean above = c.y >= f.y + 0.5;
                float y = above ? y1 : y0;
                int kind = above ? 0 : 1;
                vertex(bb, f, c, x0, y, z0, kind, exposure);
                vertex(bb, f, c, x1, y, z0, kind, exposure);
                vertex(bb, f, c, x1, y, z1, kind, exposure);
                vertex(bb, f, c, x0, y, z1, kind, exposure);
            }
            default -> {
                // Thin pane: the quad sits just off the centre plane, on the camera's side,
                // spanning only the face's lo..hi extent.
                if (f.nx != 0) {
                    // The quad sits 1/16 block (0.5625 or 0.4375) off the pane's centre, towards
                    // the camera.
                    float x = f.x + (c.x >= f.x + 0.5 ? 0.5625F : 0.4375F);
                    wall(bb, f, c, x, f.z + f.lo, x, f.z + f.hi, y0, y1, 3, exposure);
                } else {
                    float z = f.z + (c.z >= f.z + 0.5 ? 0.5625F : 0.4375F);
                    wall(bb, f, c, f.x + f.lo, z, f.x + f.hi, z, y0, y1, 2, exposure);
                }
            }
        }
    }

    private static void wall(final BufferBuilder bb, final GlassRain.Face f, final Vec3 c,
                             final float xa, final float za, final float xb, final float zb,
                             final float ya, final float yb, final int kind, final float exposure) {
        // Corners go bottom a, bottom b, top b, top a, giving a consistent winding for the quad.
        vertex(bb, f, c, xa, ya, za, kind, exposure);
        vertex(bb, f, c, xb, ya, zb, kind, exposure);
        vertex(bb, f, c, xb, yb, zb, kind, exposure);
        vertex(bb, f, c, xa, yb, za, kind, exposure);
    }

    private static void vertex(final BufferBuilder bb, final GlassRain.Face f, final Vec3 c,
                               final float x, final float y, final float z, final int kind, final float exposure) {
        // UV carries the face's seed and exposure; the colour carries the face
        // kind and the face's block and sky values.
        bb.addVertex((float) (x - c.x), (float) (y - c.y), (float) (z - c.z))
                .setUv(f.seed, exposure)
                .setColor(kind / 3.0F, f.block, f.sky, 1.0F);
    }

    /**
     * Nulling the fields lets a later render allocate fresh buffers.
     */
    public void close() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        if (ubo != null) {
            ubo.close();
            ubo = null;
        }
    }
}
