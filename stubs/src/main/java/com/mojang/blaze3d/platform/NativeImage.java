// Stand-in of the host (Minecraft): an image in memory, ARGB pixels.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    @Override
    public void close() {
    }
}
