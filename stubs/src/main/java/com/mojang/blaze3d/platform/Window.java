// Stand-in of the host (Minecraft): the game window; headless, only its size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {

    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(0);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 0 picks the largest scale that still leaves 320x240 GUI pixels. */
    public void setGuiScale(int scale) {
        int auto = 1;
        while (width / (auto + 1) >= 320 && height / (auto + 1) >= 240) auto++;
        guiScale = scale <= 0 ? auto : Math.min(scale, auto);
    }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}
