// Stand-in of the host (Minecraft): a pipeline compiled for the device (headless: the pipeline itself).
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
