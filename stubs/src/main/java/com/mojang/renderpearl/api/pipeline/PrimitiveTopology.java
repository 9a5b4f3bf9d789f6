// Stand-in of the host (Minecraft): how vertices make primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { TRIANGLES, QUADS }
