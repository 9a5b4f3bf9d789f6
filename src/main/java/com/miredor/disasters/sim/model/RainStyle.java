package com.miredor.disasters.sim.model;

/**
 * How a rain system's water arrives.
 */
public enum RainStyle {

    /**
     * The constant order is the index kept in p2, so reordering changes which style a system has.
     */
    STEADY(0.40F, 0.80F, 0, 50, 60, 1.00F, 1.00F),

    DRIZZLE(0.055F, 0.105F, -34, 22, 14, 1.25F, 1.40F),

    LIGHT(0.19F, 0.27F, -12, 36, 30, 1.10F, 1.10F),

    SOAKING(0.90F, 1.20F, 6, 70, 80, 1.00F, 0.90F),

    SHOWERS(0.55F, 1.05F, -6, 40, 110, 1.00F, 0.60F);

    public static final RainStyle[] VALUES = values();

    /** Strength multiplier range. */
    public final float strengthLo, strengthHi;
    public final int baseOffset, thickness, thicknessGain;
    /** Size and lifetime scales. */
    public final float radiusScale, lifetimeScale;

    RainStyle(float strengthLo, float strengthHi, int baseOffset, int thickness, int thicknessGain,
              float radiusScale, float lifetimeScale) {
        this.strengthLo = strengthLo;
        this.strengthHi = strengthHi;
        this.baseOffset = baseOffset;
        this.thickness = thickness;
        this.thicknessGain = thicknessGain;
        this.radiusScale = radiusScale;
        this.lifetimeScale = lifetimeScale;
    }

    /** The style index is stored in {@code p2}; out-of-range values fall back to {@link #STEADY}. */
    public static RainStyle of(SystemState s) {
        // p2 is a float, so it is rounded first: 2.6 gives 3, SOAKING. Negative values or values
        // of 5 and above give STEADY.
        int i = Math.round(s.p2);
        return i >= 0 && i < VALUES.length ? VALUES[i] : STEADY;
    }

    /** Every style except the light ones counts as a storm. */
    public boolean storm() {
        // STEADY, SOAKING and SHOWERS are storms.
        return this != DRIZZLE && this != LIGHT;
    }
}
