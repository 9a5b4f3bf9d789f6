package com.miredor.disasters.util;

/**
 * Small deterministic maths helpers shared by the simulation and the visuals: clamps, blends,
 * hashes and smooth value noise.
 */
public final class Noise {

    private Noise() {}

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Hermite step from 0 at e0 to 1 at e1. With e0 > e1 it falls instead of rising; with no width
     * it is a hard step at the edge (never NaN).
     */
    public static double smoothstep(double e0, double e1, double x) {
        if (e0 == e1) return x < e0 ? 0.0 : 1.0;
        double t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Scrambles a seed so that nearby seeds give unrelated fields (a 64-bit finaliser). */
    public static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    /** Stable hash of the seed and cell, in [0,1). */
    public static double hash01(long seed, int a, int b) {
        return toUnit(mix(seed ^ mix(a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL)));
    }

    /** Stable hash of the seed and a 3D cell, in [0,1). */
    public static double hash01(long seed, int a, int b, int c) {
        return toUnit(mix(seed ^ mix(a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779F9L)));
    }

    /** Smooth 2D value noise, -1..1, continuous in x and z. */
    public static double value2(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double u = fade(x - x0), v = fade(z - z0);
        double a = lerp(corner(seed, x0, z0), corner(seed, x0 + 1, z0), u);
        double b = lerp(corner(seed, x0, z0 + 1), corner(seed, x0 + 1, z0 + 1), u);
        return lerp(a, b, v);
    }

    /** Smooth 3D value noise, -1..1, continuous in each axis. */
    public static double value3(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double u = fade(x - x0), v = fade(y - y0), w = fade(z - z0);
        double c00 = lerp(corner(seed, x0, y0, z0), corner(seed, x0 + 1, y0, z0), u);
        double c10 = lerp(corner(seed, x0, y0 + 1, z0), corner(seed, x0 + 1, y0 + 1, z0), u);
        double c01 = lerp(corner(seed, x0, y0, z0 + 1), corner(seed, x0 + 1, y0, z0 + 1), u);
        double c11 = lerp(corner(seed, x0, y0 + 1, z0 + 1), corner(seed, x0 + 1, y0 + 1, z0 + 1), u);
        return lerp(lerp(c00, c10, v), lerp(c01, c11, v), w);
    }

    /** Fractal sum of value noise, each octave twice the frequency and half the weight; -1..1. */
    public static double fbm2(long seed, double x, double z, int octaves) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        for (int i = 0; i < octaves; i++) {
            sum += amp * value2(seed + i * 1013L, x * f, z * f);
            norm += amp;
            amp *= 0.5;
            f *= 2.0;
        }
        return norm == 0 ? 0 : sum / norm;
    }

    private static double corner(long seed, int a, int b) {
        return hash01(seed, a, b) * 2.0 - 1.0;
    }

    private static double corner(long seed, int a, int b, int c) {
        return hash01(seed, a, b, c) * 2.0 - 1.0;
    }

    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double toUnit(long h) {
        return (h >>> 11) * 0x1.0p-53;
    }
}
