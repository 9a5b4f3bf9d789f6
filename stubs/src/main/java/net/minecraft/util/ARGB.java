// Stand-in of the host (Minecraft): packed ARGB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int color(int a, int r, int g, int b) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public static int color(int r, int g, int b) {
        return color(255, r, g, b);
    }

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 255; }
    public static int green(int c) { return c >> 8 & 255; }
    public static int blue(int c) { return c & 255; }
}
