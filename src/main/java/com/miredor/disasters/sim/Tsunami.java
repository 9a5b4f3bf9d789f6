package com.miredor.disasters.sim;

import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

/**
 * The tsunami as a deterministic function of system age and distance along the advance
 * direction: a series of surges, each with a draw-back trough ahead of a wall face and a
 * crest that decays inland.
 */
public final class Tsunami {
    /** Number of surges per tsunami. */
    public static final int SURGES = 3;
    /** Extent of the draw-back trough ahead of the wall face, in front units. */
    public static final double DRAW_BACK = 420;
    /** Half-thickness of the wall face, in front units. */
    public static final double WALL = 8;
    private static final double RECEDE_FROM = 800;
    private static final double RECEDE_TO = 1500;

    private Tsunami() {}

    /** Deterministic per-system random value in [0,1) for stream {@code k}. */
    private static double rnd(SystemState s, int k) {
        // The same seed and k always give the same value. The top 53 bits divided by 2^53 fall in
        // [0,1).
        long h = s.seed * 0x9E3779B97F4A7C15L + (k + 1) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return (h >>> 11) / 9007199254740992.0;
    }

    /** Age of a system, advanced by the time since its state was received (at most 60). */
    public static double age(SystemState s, WeatherView view) {
        // Extrapolation never runs backwards and stops 60 after receipt.
        if (s.receivedAt > 0)
            return s.age + Math.max(0, Math.min(60.0, view.time() - s.receivedAt));
        return s.age;
    }

    /** Start delay of surge {@code i}: the fixed gap p3 when set, otherwise gaps rolled per system. */
    public static double delay(SystemState s, int i) {
        if (i == 0) return 0;
        // Rolled gaps are 2400–4200 each, so the third surge starts 4800–8400 after the first.
        double d1 = s.p3 > 0 ? s.p3 : 2400 + rnd(s, 1) * 1800;
        double d2 = s.p3 > 0 ? s.p3 : 2400 + rnd(s, 2) * 1800;
        return i == 1 ? d1 : d1 + d2;
    }

    /** Time until the last surge starts. */
    public static int span(SystemState s) {
        return (int) delay(s, 2);
    }

    /** Relative amplitude of surge {@code i}: one surge is the big one, rolled per system. */
    public static double amplitude(SystemState s, int i) {
        double r = rnd(s, 5);
        // Surge 1 is the biggest in 65 % of systems, surge 0 in 20 % and surge 2 in 15 %. The
        // others get 0.45–0.80.
        int biggest = r < 0.65 ? 1 : r < 0.85 ? 0 : 2;
        if (i == biggest) return 1.0;
        return 0.45 + 0.35 * rnd(s, 10 + i);
    }

    /** Distance travelled by surge {@code i}'s front (not positive before the surge starts). */
    public static double front(SystemState s, double age, int i) {
        return (age - delay(s, i)) * s.p2;
    }

    public static double height(SystemState s, int i) {
        return s.p1 * amplitude(s, i);
    }

    /** Amplitude loss of a surge over the later part of its travel length. */
    private static double fade(SystemState s, double front) {
        // Strength stays full up to 30 % of length and falls to 0.55 at the end.
        return 1.0 - 0.45 * Noise.smoothstep(s.length * 0.3, s.length, front);
    }

    public static double offset(SystemState s, double age, int i, double d) {
        double front = front(s, age, i);
        if (front <= 0 || front > s.length) return 0;
        double df = d - front;
        if (df > DRAW_BACK) return 0; // ahead of the draw-back zone
        double a = height(s, i) * fade(s, front);
        // Trough ahead of the wall, crest behind it decaying inland.
        double trough = Math.min(a * 0.55, 5.0);
        // The trough is at full depth up to 189 ahead of the wall and fades out at 420.
        if (df > WALL) return -trough * Noise.smoothstep(DRAW_BACK, 420 - 231.0, df);
        if (df > -WALL) // in the face the trough rises into the crest
            return -trough + (a + trough) * Noise.smoothstep(WALL, -WALL, df);
        double u = -df - WALL;
        // The crest decays toward 45 % on a scale of 140 and is gone 1500 behind the wall.
        double crest = a * (0.45 + 0.55 * Math.exp(-u / 140.0));
        return crest * (1.0 - Noise.smoothstep(RECEDE_FROM, RECEDE_TO, u));
    }

    public static double offset(SystemState s, WeatherView view, double d) {
        double age = age(s, view);
        double best = 0;
        for (int i = 0; i < SURGES; i++) {
            double front = front(s, age, i);
            // The largest magnitude wins, so a trough can override a weaker crest.
            if (front <= 0 || d > front + DRAW_BACK || d < front - RECEDE_TO - 100) continue;
            double v = offset(s, age, i, d);
            if (Math.abs(v) > Math.abs(best)) best = v;
        }
        return best;
    }

    /** Horizontal current along the advance direction: seaward during the draw-back, a strong
     *  inland surge at the wall, then a seaward backflow further inland. */
    public static double current(SystemState s, WeatherView view, double d) {
        double age = age(s, view);
        double best = 0;
        for (int i = 0; i < SURGES; i++) {
            double front = front(s, age, i);
            if (front <= 0 || front > s.length) continue;
            double df = d - front;
            if (df > DRAW_BACK || df < -1800.0) continue;
            double k = fade(s, front);
            double v;
            // The seaward pull is full at 0.22 within 210 of the wall. Across the face it swings
            // to 0.72 inland.
            if (df > WALL) v = -0.22 * Noise.smoothstep(DRAW_BACK, 210, df); // draw-back pulls seaward
            else if (df > -WALL) v = -0.22 + 0.94 * Noise.smoothstep(WALL, -WALL, df);
            else {
                double u = -df - WALL;
                double in = (0.6 * Math.exp(-u / 220.0) + 0.12) * (1.0 - Noise.smoothstep(600.0, 900.0, u));
                // A backflow of up to 0.42 holds from 950 to 1400 behind the wall and ends by
                // 1700.
                double out = 0.42 * Noise.smoothstep(700.0, 950.0, u) * (1.0 - Noise.smoothstep(1400.0, 1700.0, u));
                v = (in - out) * k;
            }
            if (Math.abs(v) > Math.abs(best)) best = v;
        }
        return best;
    }

    /** Distance from {@code d} to the nearest live front. */
    public static double wallDistance(SystemState s, WeatherView view, double d) {
        double age = age(s, view);
        // The result stays Double.MAX_VALUE when no front is live.
        double best = Double.MAX_VALUE;
        for (int i = 0; i < SURGES; i++) {
            double front = front(s, age, i);
            if (front > 0 && front <= s.length) {
                best = Math.min(best, Math.abs(d - front));
            }
        }
        return best;
    }

    /** Writes the live fronts and their current heights, returning how many were written. */
    public static int fronts(SystemState s, WeatherView view, double[] fronts, double[] heights) {
        // Both arrays need room for SURGES entries. The heights here are also scaled by intensity.
        double age = age(s, view);
        int n = 0;
        for (int i = 0; i < SURGES; i++) {
            double front = front(s, age, i);
            if (front > 0 && front <= s.length) {
                fronts[n] = front;
                heights[n] = height(s, i) * fade(s, front) * s.intensity;
                n++;
            }
        }
        return n;
    }

    public static boolean active(SystemState s) {
        // The bounds are strict, so this is false at age 0 and from lifetime on.
        return s.age > 0 && s.age < s.lifetime;
    }
}
