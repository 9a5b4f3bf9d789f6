package com.miredor.disasters.sim.model;

/** Conversions between the internal m/s wind representation and player-facing units. */
public final class Units {
    private Units() {
    }

    // EF gust floors (m/s), converted from mph.
    public static final double[] EF_MIN = {
            29.0,
            38.5,
            49.6,
            60.8,
            74.2,
            89.4,
    };

    // Saffir–Simpson one-minute sustained-wind floors (m/s).
    public static final double[] CAT_MIN = {
            33.0, 43.0, 50.0, 58.0, 70.0
    };

    public static final double TROPICAL_STORM_MIN = 17.5;

    /**
     * EF rating (0..5, or -1 for below-EF) for a gust expressed in m/s.
     * Values below EF0 (< 29 m/s) return -1.
     */
    public static int efFor(double gustMs) {
        // EF_MIN must stay ascending, because the loop keeps the last floor met: 50 m/s ends at
        // EF2. NaN meets no floor and gives -1.
        int ef = -1;
        for (int i = 0; i < EF_MIN.length; i++) {
            if (gustMs >= EF_MIN[i]) ef = i;
        }
        return ef;
    }

    /** Saffir–Simpson category (1..5, or 0 for a tropical storm, or -1 below TS strength). */
    public static int categoryFor(double sustainedMs) {
        // Values from 17.5 up to 33 m/s return 0, a tropical storm. CAT_MIN index i stands for
        // category i + 1.
        if (sustainedMs < TROPICAL_STORM_MIN) return -1;
        int cat = 0;
        for (int i = 0; i < CAT_MIN.length; i++) {
            if (sustainedMs >= CAT_MIN[i]) cat = i + 1;
        }
        return cat;
    }

    /** A representative wind (m/s) in the middle of an EF band. */
    public static double efMidpoint(int ef) {
        // EF2 gives (49.6 + 60.8) / 2 = 55.2. EF5 has no upper floor, so it uses a fixed value.
        if (ef < 0) return 24.0;   // just below EF0
        if (ef >= 5) return 100.0;
        return (EF_MIN[ef] + EF_MIN[ef + 1]) * 0.5;
    }

    /** Convert m/s to km/h. */
    public static double kmh(double ms) {
        return ms * 3.6;
    }

    /** Convert m/s to miles-per-hour. */
    public static double mph(double ms) {
        return ms * 2.23694;
    }

    /** Factor from m/s to blocks per tick. */
    public static final double MS_TO_BPT = 0.05;
}
