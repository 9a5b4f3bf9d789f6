// Stand-in of the host (Minecraft): the per-vertex colours of one quad being emitted.
package com.mojang.blaze3d.vertex;

public class QuadInstance {

    private final int[] colors = {-1, -1, -1, -1};

    public int getColor(int vertex) { return colors[vertex]; }

    public void setColor(int vertex, int argb) { colors[vertex] = argb; }
}
