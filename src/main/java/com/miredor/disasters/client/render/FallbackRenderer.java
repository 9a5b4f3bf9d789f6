/*
 * Builds the fallback weather mesh each frame and draws it in one pass. render first requires the
 * compiled FALLBACK pipeline. It then fills one quad buffer with camera-relative vertices: nine
 * cloud slabs from slices and grid, then for each tornado the shells, dust, rain wrap and
 * subvortex tubes from funnel and its helpers. The built mesh is copied into a GPU vertex buffer
 * that this instance keeps between frames and grows on demand, then drawn with the frame uniforms,
 * weather maps and noise textures bound. close releases that buffer.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Mesh-based weather fallback: flat cloud slabs around the camera plus a quad-mesh funnel per
 * tornado, built into one vertex buffer and drawn in a single raw render pass into the main
 * render target's color and depth attachments.
 */
public final class FallbackRenderer {
    /**
     * Single shared instance; the constructor is private, so the cached vertex buffer and failure
     * flag exist once.
     */
    public static final FallbackRenderer INSTANCE = new FallbackRenderer();

    // Tornado mesh resolution.
    private static final int SEGMENTS = 20; // around
    /**
     * Each funnel shell is RINGS × SEGMENTS quads, 360 per shell, so raising either grows every
     * frame's vertex data.
     */
    private static final int RINGS = 18;    // vertical

    /**
     * Kept across frames; replaced only when a mesh outgrows it, and freed by close.
     */
    private @Nullable GpuBuffer vertexBuffer;
    /**
     * Set once the pipeline is missing; after that render returns at once, so the error is logged
     * a single time.
     */
    private boolean failed;

    private FallbackRenderer() {
    }

    public void render(LevelRenderState state, Matrix4fc viewRotation, GpuBuffer frameUbo,
            WeatherMap near, WeatherMap far, List<TornadoState> tornadoes) {
        if (failed) {
            return;
        }
        CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(DDPipelines.FALLBACK);
        if (pipeline == null) {
            failed = true;
            DynamicDisasters.LOG.error("Fallback weather pipeline failed to compile");
            return;
        }
        CameraRenderState cam = state.cameraRenderState;
        Vec3 c = cam.pos;
        // Shared clock for the funnel noise, centerline sway and subvortex positions.
        double time = ClientWeather.INSTANCE.time();
        // One relative-position vertex list; slabs then funnels concatenate into it.
        try (com.mojang.blaze3d.vertex.ByteBufferBuilder bytes = new com.mojang.blaze3d.vertex.ByteBufferBuilder(65536)) {
            com.mojang.blaze3d.vertex.BufferBuilder bb = new com.mojang.blaze3d.vertex.BufferBuilder(
                    bytes, com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS,
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);
            slices(bb, c, cam.depthFar);
            for (TornadoState t : tornadoes) {
                funnel(bb, t, c, time);
            }
            com.mojang.blaze3d.vertex.MeshData mesh = bb.build();
            // A null mesh leaves nothing to upload or draw, so the pass is skipped.
            if (mesh == null) {
                return;
            }
            try (com.mojang.blaze3d.vertex.MeshData m = mesh) {
                com.mojang.renderpearl.api.device.GpuDevice device = RenderSystem.getDevice();
                // Reallocate at twice the needed size with a 65536-byte floor, so modest growth
                // does not reallocate every frame; e.g. 90000 bytes of vertices gives a
                // 180000-byte buffer.
                if (vertexBuffer == null || vertexBuffer.size() < m.vertexBuffer().remaining()) {
                    if (vertexBuffer != null) {
                        vertexBuffer.close();
                    }
                    vertexBuffer = device.createBuffer(() -> "dd fallback vertices",
                            40,
                            Math.max(65536, m.vertexBuffer().remaining() * 2));
                }
                // Uploads from offset 0, matching the whole-buffer slice bound as vertex input
                // below.
                device.createCommandEncoder().writeToBuffer(vertexBuffer.slice(), m.vertexBuffer());
                // Indices come from the shared sequential quad index buffer, sized to this mesh's
                // index count.
                int indexCount = m.drawState().indexCount();
                com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices =
                        com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(
                                com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS);
                com.mojang.renderpearl.api.buffers.GpuBuffer indexBuffer = indices.getBuffer(indexCount);

                com.mojang.blaze3d.pipeline.RenderTarget main =
                        net.minecraft.client.Minecraft.getInstance().gameRenderer.mainRenderTarget();
                com.mojang.renderpearl.api.textures.GpuSampler linear =
                        com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getClampToEdge(
                                com.mojang.renderpearl.api.textures.FilterMode.LINEAR);
                com.mojang.renderpearl.api.textures.GpuSampler repeat =
                        com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getRepeat(
                                com.mojang.renderpearl.api.textures.FilterMode.LINEAR);
                // Color and depth of the main target, with no clear values given, so what the
                // frame already drew is kept and the weather draws over it.
                try (com.mojang.renderpearl.api.commands.RenderPass pass = device.createCommandEncoder()
                        .createRenderPass(() -> "dd fallback weather",
                            java.util.Objects.requireNonNull(main.getColorTextureView()), Optional.empty(),
                            main.getDepthTextureView(), OptionalDouble.empty())) {
                    com.mojang.blaze3d.systems.RenderSystem.bindDefaultUniforms(pass);
                    pass.setPipeline(pipeline);
                    pass.setUniform("DynamicTransforms",
                            com.mojang.blaze3d.systems.RenderSystem.getDynamicUniforms()
                                    .writeTransform(new org.joml.Matrix4f(viewRotation)));
                    pass.setUniform("DDFrame", frameUbo);
                    // Both maps are sampled clamped and linear; the noise textures below use
                    // repeat so they tile.
                    pass.setUniform("WeatherNear", near.low(), linear);
                    pass.setUniform("WeatherFar", far.low(), linear);
                    pass.setUniform("WeatherHigh", far.high(), linear);
                    pass.setUniform("NoiseShape", NoiseTextures.shape(), repeat);
                    pass.setUniform("NoiseDetail", NoiseTextures.detail(), repeat);
                    pass.setVertexBuffer(0, vertexBuffer.slice());
                    pass.setIndexBuffer(indexBuffer, indices.type());
                    // One instance with all offsets zero covers the whole mesh, slabs and funnels
                    // alike.
                    pass.drawIndexed(indexCount, 1, 0, 0, 0);
                }
            }
        }
    }

    private static void slices(com.mojang.blaze3d.vertex.BufferBuilder bb, Vec3 c, float depthFar) {
        ClientWeather w = ClientWeather.INSTANCE;
        // Slab half-width is capped at 7000 and otherwise kept just inside the far plane; e.g.
        // depthFar 512 gives 486.4.
        double extent = Math.min(7000, depthFar * 0.95);
        // Low layers from the cumulus base upward, then two high layers.
        float[] lowHeights = {w.cumulusBase + 4, w.cumulusBase + 30, 190, 235, 285, 335, 390};
        for (float y : lowHeights) {
            // Fraction of a 300-block span above the cumulus base, clamped to 0..1; with
            // cumulusBase 100, y=104 gives about 0.013 and y=390 about 0.97.
            float hf = (float) Noise.clamp((y - w.cumulusBase) / 300.0, 0, 1);
            grid(bb, c, y, extent, 0, hf, 0.42f);
        }
        // High layers use layer index 1 with fixed height fractions instead of ones derived from
        // cumulusBase.
        grid(bb, c, 345, extent, 1, 0.3f, 0.5f);
        grid(bb, c, 405, extent, 1, 0.8f, 0.5f);
    }

    /**
     * One flat slab at height y: an n×n grid of quads centered on the camera. The layer index and
     * hf are packed into the UV for the shader.
     */
    private static void grid(com.mojang.blaze3d.vertex.BufferBuilder bb, Vec3 c, float y,
            double extent, int layer, float hf, float alpha) {
        // 6 × 6 = 36 quads per slab; with extent 486.4 each quad is about 162 blocks wide.
        final int n = 6;
        double step = 2.0 * extent / n;
        // Only Y is offset by the camera; X and Z are laid out around zero, so the slab stays
        // centered on the camera horizontally.
        float ry = (float) (y - c.y);
        // hf rides in V as an offset below -1000; e.g. hf 0.5 gives v = -1050.
        float v = -1000 - hf * 100;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                float x0 = (float) (-extent + i * step);
                float z0 = (float) (-extent + j * step);
                float x1 = (float) (x0 + step);
                float z1 = (float) (z0 + step);
                bb.addVertex(x0, ry, z0).setUv(layer, v).setColor(1f, 1f, 1f, alpha);
                bb.addVertex(x1, ry, z0).setUv(layer, v).setColor(1f, 1f, 1f, alpha);
                bb.addVertex(x1, ry, z1).setUv(layer, v).setColor(1f, 1f, 1f, alpha);
                bb.addVertex(x0, ry, z1).setUv(layer, v).setColor(1f, 1f, 1f, alpha);
            }
        }
    }

    /**
     * Tornado funnel: two condensation shells, plus the dust shell, rain wrap and subvortex tubes.
     */
    private static void funnel(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c, double time) {
        double ground = t.groundY;
        // Height is held to at least 20 even when the cloud base is at or below ground.
        double height = Math.max(20, t.cloudBaseY - ground);
        float cond = t.condensation;

        // Condensation shells: full radius, then a darker one at 0.6 of the radius.
        shell(bb, t, c, time, ground, height, 1.0, Math.max(0.0, 1.0 - cond), 1.0f, 0.62f, 0.64f, 0.68f, 0.55f, true);
        shell(bb, t, c, time, ground, height, 0.6, Math.max(0.0, 1.0 - cond), 1.0f, 0.50f, 0.52f, 0.56f, 0.45f, true);
        // Dust shell, scaled to the dust amount: brown over land, pale over water.
        if (t.dust > 0.03f) {
            // E.g. coreRadius 10 and dust 0.5 give 5 + 8 + 16 = 29 blocks tall, with alpha
            // min(0.75, 0.55) = 0.55.
            double dustH = 5 + t.coreRadius * 0.8 + t.dust * 32.0;
            float[] col = t.overWater ? new float[]{0.82f, 0.86f, 0.9f} : new float[]{0.45f, 0.36f, 0.27f};
            dustShell(bb, t, c, time, ground, dustH, col, Math.min(0.75f, 0.25f + t.dust * 0.6f));
        }
        // Rain wrap: a cylinder around the funnel.
        if (t.rainWrap > 0.1f) {
            // E.g. topRadius 40 gives an 86-block wrap radius; rainWrap 0.5 gives alpha 0.175.
            double wrapR = t.topRadius * 1.7 + 18;
            ring(bb, t, c, ground, height * 0.95, wrapR, 0.5f, 0.53f, 0.58f, t.rainWrap * 0.35f);
        }
        // Subvortices.
        double[] xs = new double[8];
        double[] zs = new double[8];
        // Fills xs and zs and returns how many entries are used; that count bounds the loop.
        int n = Fields.subvortices(t, time, xs, zs);
        for (int i = 0; i < n; i++) {
            // Tube base radius has a 1.5 floor; coreRadius 5 gives 0.85, raised to 1.5.
            double rs = Math.max(1.5, t.coreRadius * 0.17);
            // Positions are made camera-relative here, because tube takes no camera argument.
            tube(bb, xs[i] - c.x, ground - c.y, zs[i] - c.z, rs, height * 0.45,
                    0.45f, 0.38f, 0.3f, 0.5f, time, i);
        }
    }

    /**
     * One funnel shell following the tornado's centerline; scale multiplies radiusAt. Rings below
     * fromHf are skipped, and with taperTip the alpha fades in just above fromHf.
     */
    private static void shell(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c, double time,
            double ground, double height, double scale, double fromHf, double toHf,
            float r, float g, float b, float alpha, boolean taperTip) {
        for (int k = 0; k < RINGS; k++) {
            double h0 = k / (double) RINGS;
            double h1 = (k + 1) / (double) RINGS;
            // Rings wholly below fromHf are skipped; with condensation 0.3, fromHf is 0.7 and
            // rings 0 to 11 (h1 up to 12/18 ≈ 0.67) are dropped, leaving 6.
            if (h1 < fromHf) {
                continue;
            }
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = s * Math.PI * 2 / SEGMENTS;
                double a1 = (s + 1) * Math.PI * 2 / SEGMENTS;
                // With taperTip, alpha ramps from 0 at fromHf to full 0.08 above it, so the first
                // drawn ring fades in; without it alpha is constant.
                float al0 = alpha * (float) (taperTip ? Noise.smoothstep(fromHf, fromHf + 0.08, h0) : 1);
                float al1 = alpha * (float) (taperTip ? Noise.smoothstep(fromHf, fromHf + 0.08, h1) : 1);
                // Corners go (h0,a0), (h0,a1), (h1,a1), (h1,a0) to form one quad; U runs 0 to 64
                // around the circle.
                vertex(bb, t, c, time, ground, height, h0, a0, scale, r, g, b, al0, s * 64f / SEGMENTS);
                vertex(bb, t, c, time, ground, height, h0, a1, scale, r, g, b, al0, (s + 1) * 64f / SEGMENTS);
                vertex(bb, t, c, time, ground, height, h1, a1, scale, r, g, b, al1, (s + 1) * 64f / SEGMENTS);
                vertex(bb, t, c, time, ground, height, h1, a0, scale, r, g, b, al1, s * 64f / SEGMENTS);
            }
        }
    }

    private static void vertex(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c, double time,
            double ground, double height, double hf, double ang, double scale,
            float r, float g, float b, float alpha, float u) {
        double y = ground + hf * height;
        // The center is looked up per height, so the shell bends with the tornado's centerline.
        double cx = Fields.centerX(t, y, time);
        double cz = Fields.centerZ(t, y, time);
        // Radius is scaled by 0.9 plus 0.2 times a noise value sampled around the ring and
        // scrolled down over time, which makes the outline wobble.
        double rad = Fields.radiusAt(t, y) * scale * (0.9 + 0.2 * Noise.value3(t.seed, Math.cos(ang) * 2.0,
                hf * 6.0 - time / 30.0, Math.sin(ang) * 2.0));
        // V advances one unit per 7 blocks of height.
        bb.addVertex((float) (cx + Math.cos(ang) * rad - c.x), (float) (y - c.y),
                        (float) (cz + Math.sin(ang) * rad - c.z))
                .setUv(u, (float) (hf * height / 7.0))
                .setColor(r, g, b, alpha);
    }

    /** Dust shell: dustH tall, flaring to 1.7x its base radius at the top, fading upward. */
    private static void dustShell(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c,
            double time, double ground, double dustH, float[] col, float alpha) {
        // Base radius grows with dust intensity.
        double dustR = t.coreRadius * (1.5 + 0.9 * t.dust) + 4;
        int rings = 6;
        for (int k = 0; k < rings; k++) {
            double h0 = k / (double) rings;
            double h1 = (k + 1) / (double) rings;
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = s * Math.PI * 2 / SEGMENTS;
                double a1 = (s + 1) * Math.PI * 2 / SEGMENTS;
                // Quadratic fade toward the top.
                float al0 = alpha * (float) (1 - h0 * h0);
                float al1 = alpha * (float) (1 - h1 * h1);
                // Radius grows linearly with height; at h=1 it is 1.7 times the base, e.g. 23.5 to
                // about 40.
                double r0 = dustR * (1.0 + h0 * 0.7);
                double r1 = dustR * (1.0 + h1 * 0.7);
                dustV(bb, t, c, ground + h0 * dustH, r0, a0, col, al0, s * 64f / SEGMENTS, h0);
                dustV(bb, t, c, ground + h0 * dustH, r0, a1, col, al0, (s + 1) * 64f / SEGMENTS, h0);
                dustV(bb, t, c, ground + h1 * dustH, r1, a1, col, al1, (s + 1) * 64f / SEGMENTS, h1);
                dustV(bb, t, c, ground + h1 * dustH, r1, a0, col, al1, s * 64f / SEGMENTS, h1);
            }
        }
    }

    private static void dustV(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c, double y,
            double rad, double ang, float[] col, float alpha, float u, double h) {
        // Centered on t.x and t.z rather than the height-dependent centerline, so dust stays at
        // the tornado's base position.
        bb.addVertex((float) (t.x + Math.cos(ang) * rad - c.x), (float) (y - c.y), (float) (t.z + Math.sin(ang) * rad - c.z))
                .setUv(u, (float) (h * 6.0))
                .setColor(col[0], col[1], col[2], alpha);
    }

    /** Vertical cylinder of quads around the tornado, used for the rain wrap. */
    private static void ring(com.mojang.blaze3d.vertex.BufferBuilder bb, TornadoState t, Vec3 c, double ground,
            double height, double rad, float r, float g, float b, float alpha) {
        // One band of SEGMENTS quads with constant alpha and no noise.
        for (int s = 0; s < SEGMENTS; s++) {
            double a0 = s * Math.PI * 2 / SEGMENTS;
            double a1 = (s + 1) * Math.PI * 2 / SEGMENTS;
            float x0 = (float) (t.x + Math.cos(a0) * rad - c.x);
            float z0 = (float) (t.z + Math.sin(a0) * rad - c.z);
            float x1 = (float) (t.x + Math.cos(a1) * rad - c.x);
            float z1 = (float) (t.z + Math.sin(a1) * rad - c.z);
            float y0 = (float) (ground - c.y);
            float y1 = (float) (ground + height - c.y);
            bb.addVertex(x0, y0, z0).setUv(s * 64f / SEGMENTS, 0).setColor(r, g, b, alpha);
            bb.addVertex(x1, y0, z1).setUv((s + 1) * 64f / SEGMENTS, 0).setColor(r, g, b, alpha);
            // V spans one unit per 30 blocks; a 95-block wrap reaches about 3.17.
            bb.addVertex(x1, y1, z1).setUv((s + 1) * 64f / SEGMENTS, (float) (height / 30)).setColor(r, g, b, alpha);
            bb.addVertex(x0, y1, z0).setUv(s * 64f / SEGMENTS, (float) (height / 30)).setColor(r, g, b, alpha);
        }
    }

    /** Subvortex tube: rad * (1 + 3h) over its height, fading upward. */
    private static void tube(com.mojang.blaze3d.vertex.BufferBuilder bb, double x, double y, double z,
            double rad, double height, float r, float g, float b, float alpha, double time, int idx) {
        // 10 × 5 = 50 quads per tube.
        int segs = 10, rings = 5;
        for (int k = 0; k < rings; k++) {
            double h0 = k / (double) rings;
            double h1 = (k + 1) / (double) rings;
            for (int s = 0; s < segs; s++) {
                double a0 = s * Math.PI * 2 / segs;
                double a1 = (s + 1) * Math.PI * 2 / segs;
                // Radius widens linearly to 4 times its base at the top while alpha falls linearly
                // to 0.
                double r0 = rad * (1.0 + h0 * 3.0);
                double r1 = rad * (1.0 + h1 * 3.0);
                float al0 = alpha * (float) (1 - h0);
                float al1 = alpha * (float) (1 - h1);
                bb.addVertex((float) (x + Math.cos(a0) * r0), (float) (y + h0 * height), (float) (z + Math.sin(a0) * r0))
                        .setUv(s * 6.4f, (float) h0 * 4).setColor(r, g, b, al0);
                bb.addVertex((float) (x + Math.cos(a1) * r0), (float) (y + h0 * height), (float) (z + Math.sin(a1) * r0))
                        .setUv((s + 1) * 6.4f, (float) h0 * 4).setColor(r, g, b, al0);
                bb.addVertex((float) (x + Math.cos(a1) * r1), (float) (y + h1 * height), (float) (z + Math.sin(a1) * r1))
                        .setUv((s + 1) * 6.4f, (float) h1 * 4).setColor(r, g, b, al1);
                bb.addVertex((float) (x + Math.cos(a0) * r1), (float) (y + h1 * height), (float) (z + Math.sin(a0) * r1))
                        .setUv(s * 6.4f, (float) h1 * 4).setColor(r, g, b, al1);
            }
        }
    }

    public void close() {
        if (vertexBuffer != null) {
            // Clearing the field makes the next render allocate a fresh buffer, and a second close
            // does nothing.
            vertexBuffer.close();
            vertexBuffer = null;
        }
    }
}
