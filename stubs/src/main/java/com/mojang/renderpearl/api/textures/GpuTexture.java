// Stand-in of the host (Minecraft): a GPU texture (headless: size and format only).
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/**
 * close only sets a flag and frees nothing, unlike Minecraft, whose textures release their GPU
 * memory.
 */
public class GpuTexture implements AutoCloseable {

    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
    }
}
