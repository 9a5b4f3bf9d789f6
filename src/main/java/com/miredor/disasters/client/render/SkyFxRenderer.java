package com.miredor.disasters.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.ClientMeteors;
import com.miredor.disasters.client.ClientSky;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.util.Noise;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The full-screen sky effects pass (eclipse, blood moon, aurora and meteors),
 * drawn over the main target with a single full-screen triangle.
 */
public final class SkyFxRenderer {
    public static final SkyFxRenderer INSTANCE = new SkyFxRenderer();

    /** std140 size of `DDSky`: 108 vec4s. */
    private static final int UBO_SIZE = 108 * 16;

    private @Nullable MappableRingBuffer ubo;
    private boolean warned;

    private SkyFxRenderer() {}

    /**
     * Draw the sky effects.
     *
     * @param state       the level state with the final sun/moon angles
     * @param viewRotation the view rotation of this frame
     */
    public void render(LevelRenderState state, Matrix4fc viewRotation) {
        float eclipse = SkyEvents.clientEclipse;
        float blood = SkyEvents.clientBlood;
        float aurora = SkyEvents.clientAurora;
        Minecraft mc = Minecraft.getInstance();

        boolean meteors = ClientMeteors.active();
        // && binds tighter than ||, so a missing level skips the pass even when effects are
        // active. Each effect counts as off below 0.001.
        if (eclipse < 0.001f && blood < 0.001f && aurora < 0.001f && !meteors || mc.level == null) return;

        // One-shot: a failed pipeline would otherwise log every frame.
        if (warned) return;
        CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(DDPipelines.SKY_FX);
        if (pipeline == null) {
            if (!warned) {
                warned = true;
                DynamicDisasters.LOG.error("Sky effects pipeline failed to compile; event skies use colour changes only");
            }
            return;
        }

        // Created on the first frame that draws, so worlds without sky events allocate nothing.
        if (ubo == null) ubo = new MappableRingBuffer(() -> "dd sky UBO", 130, UBO_SIZE);

        float sunAngle = state.skyRenderState.sunAngle;
        float moonAngle = state.skyRenderState.moonAngle;
        // Sky directions from the angle: 0 gives (0, 1), straight up, and pi/2 gives (-1, 0).
        float sx = (float) -Math.sin(sunAngle), sy = (float) Math.cos(sunAngle);
        float mx = (float) -Math.sin(moonAngle), my = (float) Math.cos(moonAngle);
        // Day ramps from 0 at sy = -0.12 to 1 at sy = 0.2, so the fade begins just below the
        // horizon.
        float day = (float) Noise.smoothstep(-0.12, 0.2, sy);

        // Invert the view rotation only; directions need no translation.
        Matrix4f viewRotInv = new Matrix4f(viewRotation).invert();

        // Folded to 0..10000 before the float cast so precision holds in old worlds.
        double seconds = ClientSky.seconds(mc.level, state.worldPartialTicks);

        // Writes must follow the field order of the DDSky block: matrix first, then the vec4s,
        // then the meteor data.
        try (GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
            Std140Builder builder = Std140Builder.intoBuffer(view.data());
            builder.putMat4f(viewRotInv);
            builder.putVec4(sx, sy, 0, 0);
            builder.putVec4(mx, my, 0, 0);
            // The w slot carries time folded to 10000 s, so 12345.5 s is sent as 2345.5.
            builder.putVec4(eclipse, blood, aurora, (float) (seconds % 10000.0));
            // The flash setting travels as 1 or 0 in a float slot.
            builder.putVec4(day, DDConfig.CLIENT.reduceFlashes.get() ? 1f : 0f, ClientSky.eclipseSlide(), ClientSky.moonScale());
            // Real sky colour, so the effects fade with the sky at dawn and dusk.
            Vector3fc sky = state.skyRenderState.skyColor;
            builder.putVec4(sky.x(), sky.y(), sky.z(), 0);
            // Meteors ride the same full-screen pass.
            ClientMeteors.write(builder, (mc.level.getGameTime() + state.worldPartialTicks) / 20.0);
        }

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // Own render pass onto the main colour target.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RenderPassDescriptor.builder(() -> "dd sky effects")
                        .withColorAttachment(Objects.requireNonNull(main.getColorTextureView())).build())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(pipeline);
            pass.setUniform("DDSky", ubo.currentBuffer());
            // Sample the live depth attachment.
            pass.setUniform("DepthSampler",
                    Objects.requireNonNull(main.getDepthTextureView()),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            // Three vertices and no vertex buffer: the single full-screen triangle is built from
            // the vertex id.
            pass.draw(3, 1, 0, 0);
        }
        // Rotate after the draw so that next frame maps the next buffer in the ring.
        ubo.rotate();
    }
}
