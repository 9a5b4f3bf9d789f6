// Stand-in of the host (Minecraft): the vertex formats in use.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** 3 floats position, 2 floats uv, 4 bytes colour. */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);

    private DefaultVertexFormat() {
    }
}
