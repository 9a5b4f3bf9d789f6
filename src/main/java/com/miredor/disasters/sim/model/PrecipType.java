package com.miredor.disasters.sim.model;

/**
 * The form the water takes on landing, derived from the precipitation strength.
 */
public enum PrecipType {

    NONE("none", 0.0D, false),

    // rain
    DRIZZLE("drizzle", 2.0D, true),
    LIGHT_RAIN("light_rain", 5.0D, true),
    RAIN("rain", 6.5D, true),
    HEAVY_RAIN("heavy_rain", 8.0D, true),
    DOWNPOUR("downpour", 9.0D, true),

    // below freezing
    FREEZING_DRIZZLE("freezing_drizzle", 2.0D, true),
    FREEZING_RAIN("freezing_rain", 6.0D, true),
    SLEET("sleet", 9.0D, true),
    WINTRY_MIX("wintry_mix", 4.0D, true),

    // snow – no streaks
    LIGHT_SNOW("light_snow", 1.0D, false),
    SNOW("snow", 1.0D, false),
    HEAVY_SNOW("heavy_snow", 1.2D, false);

    /**
     * Cached so each access avoids the copy that values() makes.
     */
    public static final PrecipType[] VALUES = values();

    /** Precipitation strength thresholds between the types. */
    public static final double TRACE = 0.015D;
    public static final double LIGHT = 0.060D;
    public static final double MODERATE = 0.150D;
    public static final double HEAVY = 0.265D;
    public static final double VIOLENT = 0.675D;

    /** Winter precipitation variants. */
    public static final int WINTER_SNOW = 0;
    public static final int WINTER_MIX = 1;
    public static final int WINTER_SLEET = 2;
    public static final int WINTER_FREEZING = 3;

    public final String id;
    /** Relative terminal fall speed – rain much quicker than snow. */
    public final double fallSpeed;
    /** Whether it shows as falling streaks. */
    public final boolean streaks;

    PrecipType(String id, double fallSpeed, boolean streaks) {
        this.id = id;
        this.fallSpeed = fallSpeed;
        this.streaks = streaks;
    }

    /**
     * Built from id, so renaming an id changes its translation key.
     */
    public String key() {
        return "precip.dynamic_disasters." + id;
    }

    /**
     * WINTRY_MIX and SLEET are not counted as freezing here.
     */
    public boolean freezing() {
        return this == FREEZING_DRIZZLE || this == FREEZING_RAIN;
    }

    public boolean snow() {
        return this == LIGHT_SNOW || this == SNOW || this == HEAVY_SNOW;
    }

    /** Rainfall rate from the precipitation strength, growing with its square. */
    public static double rate(double p) {
        // p = 0.5 gives 0.25 * 110 = 27.5; p = 1 gives 110.
        return p * p * 110D;
    }

    /** The form for a given strength; {@code winter} picks the variant when {@code cold}. */
    public static PrecipType of(double p, boolean cold, int winter) {
        // Below TRACE nothing falls, whatever the temperature or winter variant.
        if (p < TRACE) return NONE;
        if (cold) {
            return switch (winter) {
                case WINTER_MIX -> WINTRY_MIX;
                case WINTER_SLEET -> SLEET;
                // Freezing types split only at LIGHT; stronger values all give FREEZING_RAIN.
                case WINTER_FREEZING -> p < LIGHT ? FREEZING_DRIZZLE : FREEZING_RAIN;
                // Covers WINTER_SNOW and any unknown variant; snow has its own bands, at MODERATE
                // and 0.5, not the rain bands.
                default -> p < MODERATE ? LIGHT_SNOW : p < 0.5D ? SNOW : HEAVY_SNOW;
            };
        }
        // Warm bands are checked in ascending order, e.g. p = 0.2 passes LIGHT and MODERATE and
        // gives RAIN.
        if (p < LIGHT) return DRIZZLE;
        if (p < MODERATE) return LIGHT_RAIN;
        if (p < HEAVY) return RAIN;
        return p < VIOLENT ? HEAVY_RAIN : DOWNPOUR;
    }
}
