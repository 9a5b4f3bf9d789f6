// Stand-in of the host (Minecraft): a frame buffer with colour and depth textures (headless: sized, never drawn).
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {

    public int width;
    public int height;
    private final GpuTextureView color;
    private final GpuTextureView depth;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.color = new GpuTextureView(new GpuTexture("main color", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
        // The depth texture takes a colour format here, whereas the game's frame buffer gives
        // depth a depth format.
        this.depth = new GpuTextureView(new GpuTexture("main depth", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
    }

    public GpuTextureView getColorTextureView() { return color; }

    public GpuTextureView getDepthTextureView() { return depth; }
}
