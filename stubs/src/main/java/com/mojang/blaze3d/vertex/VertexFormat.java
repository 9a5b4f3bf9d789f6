// Stand-in of the host (Minecraft): the layout of one vertex.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
}
