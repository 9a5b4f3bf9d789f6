// Stand-in of the host (Minecraft): depth test and write of a pipeline.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
