/*
 * Describes the GPU state for the weather and disaster effects. Bind-group layouts name the
 * uniform blocks and samplers each shader reads. Render pipelines pair a location and shader ids
 * with those layouts, plus color targets, blending, topology and depth state. Most passes are
 * screen-space: they share the dd_screen vertex shader, triangle topology and the PROJECTION and
 * FRAME layouts, and differ in fragment shader, texture layout and output targets. Java
 * initializes these static fields top to bottom, and a pipeline can only refer to a layout
 * declared above it, so new layouts must stay above their users. register hands every pipeline to
 * the registration event.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.miredor.disasters.DynamicDisasters;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Render pipelines + bind-group layouts for the Dynamic Disasters effects, registered as optional pipelines.
 */
public final class DDPipelines {
    /**
     * Private so the class is never instantiated; it holds only static constants.
     */
    private DDPipelines() {
    }

    /**
     * Color target shared by MARCH, RESOLVE and TORNADO_SCALED in both slots 0 and 1. It uses a
     * 16-bit float RGBA format and the 0xF write mask, so all four channels are written. Unlike
     * the premultiplied passes, it gives no blend function, which keeps the extra range of the HDR
     * format available to later passes that sample it.
     */
    private static final ColorTargetState HDR = new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 0xF);

    /** The per-frame uniform block (DDFrame), shared by the volume passes. */
    public static final BindGroupLayout FRAME = BindGroupLayout.builder()
            .withUniform("DDFrame", UniformType.UNIFORM_BUFFER).build();

    /** The volume ray-march: scene depth + the 3 weather layers + 3D shape/detail noise. */
    public static final BindGroupLayout MARCH_TEXTURES = BindGroupLayout.builder()
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherNear", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherFar", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherHigh", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("NoiseShape", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("NoiseDetail", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The temporal resolve: current/history color + depth. */
    public static final BindGroupLayout RESOLVE_TEXTURES = BindGroupLayout.builder()
            .withUniform("CurColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("CurDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("HistColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("HistDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The final composite: volume color/depth + scene depth + the 3 weather layers. */
    public static final BindGroupLayout COMPOSITE_TEXTURES = BindGroupLayout.builder()
            .withUniform("VolColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("VolDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherNear", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherFar", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherHigh", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The volume ray-march into two HDR targets. */
    public static final RenderPipeline MARCH = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/march"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_march"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(MARCH_TEXTURES)
            .withColorTargetState(0, HDR)
            .withColorTargetState(1, HDR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The temporal resolve of the current frame against history, into two HDR targets. */
    public static final RenderPipeline RESOLVE = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/resolve"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_resolve"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(RESOLVE_TEXTURES)
            .withColorTargetState(0, HDR)
            .withColorTargetState(1, HDR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The final composite, blended with premultiplied alpha. */
    public static final RenderPipeline COMPOSITE = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/composite"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_composite"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(COMPOSITE_TEXTURES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The tornado ray-march: scene depth + volume color/depth + the 3 weather layers + 3D shape/detail
     *  noise. */
    public static final BindGroupLayout TORNADO_TEXTURES = BindGroupLayout.builder()
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("VolColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("VolDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherNear", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherFar", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("WeatherHigh", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("NoiseShape", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("NoiseDetail", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The full-resolution tornado march, blended with premultiplied alpha. */
    public static final RenderPipeline TORNADO = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/tornado"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_tornado"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(TORNADO_TEXTURES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The scaled tornado march (DD_SCALED define) into two HDR targets. */
    public static final RenderPipeline TORNADO_SCALED = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/tornado_scaled"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_tornado"))
            .withShaderDefine("DD_SCALED")
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(TORNADO_TEXTURES)
            .withColorTargetState(0, HDR)
            .withColorTargetState(1, HDR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The scaled tornado's color/depth + scene depth, for compositing it back at full resolution. */
    public static final BindGroupLayout TORNADO_UP_TEXTURES = BindGroupLayout.builder()
            .withUniform("TornColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("TornDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** Composites the scaled tornado onto the scene, blended with premultiplied alpha. */
    public static final RenderPipeline TORNADO_UP = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/tornado_up"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_tornado_up"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(TORNADO_UP_TEXTURES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** The fallback cloud layer: quad geometry drawn through the dynamic transforms, sampling the 3 weather
     *  layers + noise, depth-tested without depth writes. */
    public static final RenderPipeline FALLBACK = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/fallback"))
            .withVertexShader(DynamicDisasters.id("core/dd_fallback"))
            .withFragmentShader(DynamicDisasters.id("core/dd_fallback"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(FRAME)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("WeatherNear", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("WeatherFar", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("WeatherHigh", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("NoiseShape", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("NoiseDetail", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /** Rain droplets on glass: the glass uniform block. */
    public static final BindGroupLayout GLASS = BindGroupLayout.builder()
            .withUniform("DDGlass", UniformType.UNIFORM_BUFFER).build();

    /**
     * Drops on glass are drawn as quad geometry with position, texture and color per vertex,
     * placed by the dynamic transforms. It reads only the DDGlass block, not the shared FRAME
     * block. Its depth state matches FALLBACK: a GREATER_THAN_OR_EQUAL test with depth writes off,
     * so the drops never hide later draws. Culling is off, so both faces of each quad render.
     */
    public static final RenderPipeline GLASS_RAIN = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/glass_rain"))
            .withVertexShader(DynamicDisasters.id("core/dd_glassrain"))
            .withFragmentShader(DynamicDisasters.id("core/dd_glassrain"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(GLASS)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /** Sky effects: the sky uniform block + scene depth. */
    public static final BindGroupLayout SKY = BindGroupLayout.builder()
            .withUniform("DDSky", UniformType.UNIFORM_BUFFER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The tsunami wave: its uniform block. The wave is depth-tested and writes depth. */
    public static final BindGroupLayout TSUNAMI = BindGroupLayout.builder()
            .withUniform("DDTsunami", UniformType.UNIFORM_BUFFER).build();

    /**
     * The wave uses triangle topology and declares no vertex binding here. It is the only pipeline
     * in this class that passes true for depth writes, so depth-tested draws after it treat the
     * wave as a solid surface. If that flag were turned off, those later draws would ignore the
     * wave's depth. Culling is off so the wave's back faces still show.
     */
    public static final RenderPipeline TSUNAMI_WAVE = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/tsunami"))
            .withVertexShader(DynamicDisasters.id("core/dd_tsunami"))
            .withFragmentShader(DynamicDisasters.id("core/dd_tsunami"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(TSUNAMI)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    /**
     * A full-screen sky pass using the dd_sky fragment shader. Its only layouts are PROJECTION and
     * SKY, so it reads just the DDSky block and scene depth, not the FRAME block. It blends onto
     * the target with premultiplied alpha, so the shader must output color already multiplied by
     * its alpha. It is declared after SKY because its builder needs that layout to exist.
     */
    public static final RenderPipeline SKY_FX = RenderPipeline.builder()
            .withLocation(DynamicDisasters.id("pipeline/sky_fx"))
            .withVertexShader(DynamicDisasters.id("core/dd_screen"))
            .withFragmentShader(DynamicDisasters.id("core/dd_sky"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(SKY)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** Registers all pipelines as optional. */
    public static void register(final RegisterRenderPipelinesEvent event) {
        // Each of the ten pipelines declared above is registered once, as an optional pipeline.
        // Layouts are not registered on their own; they reach the event only through the pipelines
        // that hold them. Any new pipeline constant must also get a call here.
        event.registerOptionalPipeline(SKY_FX);
        // MARCH writes two HDR targets. RESOLVE reads the current and history color and depth and
        // writes two HDR targets. COMPOSITE then reads volume color and depth with the weather
        // layers and blends the result onto the scene.
        event.registerOptionalPipeline(MARCH);
        event.registerOptionalPipeline(RESOLVE);
        event.registerOptionalPipeline(COMPOSITE);
        // TORNADO and TORNADO_SCALED compile the same dd_tornado fragment shader and differ only
        // by the DD_SCALED define and their targets. The plain variant blends straight onto the
        // scene; the scaled one writes two HDR targets, which TORNADO_UP reads back to blend at
        // full resolution.
        event.registerOptionalPipeline(TORNADO);
        event.registerOptionalPipeline(TORNADO_SCALED);
        event.registerOptionalPipeline(TORNADO_UP);
        // FALLBACK is the only pipeline that uses both the dynamic transforms and the FRAME block.
        // It samples the three weather layers and both noise textures without the depth sampler
        // and relies on its depth test instead.
        event.registerOptionalPipeline(FALLBACK);
        event.registerOptionalPipeline(GLASS_RAIN);
        // Registered last, though order here does not change what each pipeline describes.
        event.registerOptionalPipeline(TSUNAMI_WAVE);
    }
}
