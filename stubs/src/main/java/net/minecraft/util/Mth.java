// Stand-in of the host (Minecraft): maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;

    /**
     * Computed exactly with Math.sin and Math.cos here, while Minecraft's Mth.sin and Mth.cos read
     * a 65536-entry lookup table, so results can differ slightly.
     */
    public static float sin(double a) {
        return (float) Math.sin(a);
    }

    public static float cos(double a) {
        return (float) Math.cos(a);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    public static long clamp(long v, long lo, long hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float smoothstep(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * A cubic curve here; Minecraft's Mth.smoothstep is the quintic t*t*t*(t*(6t - 15) + 10), so
     * values between 0 and 1 differ.
     */
    public static double smoothstep(double t) {
        return t * t * (3 - 2 * t);
    }

    public static float wrapDegrees(float a) {
        float r = a % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    public static double wrapDegrees(double a) {
        double r = a % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    public static int abs(int v) {
        return Math.abs(v);
    }

    public static float abs(float v) {
        return Math.abs(v);
    }

    public static double square(double v) {
        return v * v;
    }

    public static int square(int v) {
        return v * v;
    }

    public static double frac(double v) {
        return v - Math.floor(v);
    }

    public static int nextInt(RandomSource r, int lo, int hi) {
        return lo >= hi ? lo : lo + r.nextInt(hi - lo + 1);
    }

    public static float nextFloat(RandomSource r, float lo, float hi) {
        return lo >= hi ? lo : lo + r.nextFloat() * (hi - lo);
    }

    public static double nextDouble(RandomSource r, double lo, double hi) {
        return lo >= hi ? lo : lo + r.nextDouble() * (hi - lo);
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }
}
