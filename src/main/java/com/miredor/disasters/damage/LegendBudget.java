package com.miredor.disasters.damage;

import com.miredor.disasters.config.DDConfig;

import net.minecraft.server.level.ServerLevel;

/**
 * Adaptive spill budget for Legendary destruction.
 *
 * <ul>
 *   <li>the <b>scale</b> is a multiplier that ramps down when the server
 *       (MSPT) or our own destruction work is overloaded, and back up
 *       when both are idle;</li>
 *   <li>the <b>break cap</b> bounds blocks broken per tick.</li>
 * </ul>
 */
public final class LegendBudget {

    /** Scale grows only while MSPT is below this... */
    private static final double GROW_BELOW = 24.0;
    /** ...eases off above this... */
    private static final double EASE_ABOVE = 32.0;
    /** ...and is cut hard above this. */
    private static final double CUT_ABOVE = 40.0;
    /** The same thresholds for our own share of the tick (EMA of the
     *  recorded destruction work, in ms). */
    private static final double OWN_GROW_BELOW = 3.5;
    private static final double OWN_EASE_ABOVE = 5.5;
    private static final double OWN_CUT_ABOVE = 9.0;

    /**
     * A negative value means not yet seeded; the first scale() call sets it.
     */
    private static double scale = -1;
    private static long lastAdjust;
    private static double ownMs;

    private LegendBudget() {}

    /**
     * Measured tick cost of our destruction work; exponentially smoothed.
     */
    public static void record(long nanos) {
        // Exponential moving average with weight 0.05: from 0 ms, one 20 ms sample moves ownMs to
        // 1.0 ms.
        ownMs += (nanos / 1e6 - ownMs) * 0.05;
    }

    /** The hard multiplier ceiling, by available processors and config. */
    public static double ceiling() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 8 cores give base 5, and a config of 0.5 gives a ceiling of 2.5.
        double base = cores <= 4 ? 3 : cores <= 8 ? 5 : cores <= 12 ? 7 : cores <= 16 ? 9 : 12;
        return Math.max(1.0, base * DDConfig.SERVER.legendaryDestruction.get());
    }

    /**
     * Maximum blocks broken per tick in destruction drains.
     */
    public static int breakCap() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 8 cores give 48, kept within 24..160 before the config factor, which is floored
        // at 0.25.
        double cap = Math.max(24, Math.min(160, cores * 6));
        return (int) Math.round(cap
                * Math.max(0.25, DDConfig.SERVER.legendaryDestruction.get()));
    }

    /** Re-evaluated at most once per second; between reads returns the last. */
    public static double scale(ServerLevel level) {
        double cap = ceiling();
        if (DDConfig.SERVER.legendaryDestruction.get() <= 0.0) return 1.0;
        long now = level.getGameTime();
        if (scale < 0) {
            scale = Math.min(cap, 2.5);
            lastAdjust = now;
        }
        // Re-evaluates when 20 ticks have passed, and also at once if game time went backwards, so
        // a time reset cannot freeze the scale.
        if (now - lastAdjust >= 20 || now < lastAdjust) {
            lastAdjust = now;
            double mspt = level.getServer().getAverageTickTimeNanos() / 1e6;
            if (mspt > CUT_ABOVE || ownMs > OWN_CUT_ABOVE) scale *= 0.7;
            else if (mspt > EASE_ABOVE || ownMs > OWN_EASE_ABOVE) scale *= 0.92;
            else if (mspt < GROW_BELOW && ownMs < OWN_GROW_BELOW) scale = scale * 1.15 + 0.1;
        }
        // Clamped on every call, so a lowered ceiling or config takes effect between adjustments;
        // the scale never drops below 1.0.
        scale = Math.max(1.0, Math.min(cap, scale));
        return scale;
    }

    public static double currentScale() {
        // Reports 1.0 until scale() has seeded the value.
        return Math.max(1.0, scale);
    }

    public static double ownMs() {
        return ownMs;
    }
}
