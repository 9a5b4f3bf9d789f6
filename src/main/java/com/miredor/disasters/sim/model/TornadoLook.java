package com.miredor.disasters.sim.model;

/**
 * What a tornado looks like, classified from its state.
 */
public enum TornadoLook {

    /** Dry and barely condensed. */
    DUST_WHIRL,
    /** Thin, weak or strongly tilted funnel. */
    ROPE,
    CONE,
    /** Straight-sided: neither tapering nor bulging much. */
    STOVEPIPE,
    /** Wider than it is tall. */
    WEDGE,
    /** Wrapped in its own rain. */
    RAIN_WRAPPED,
    /** A waterspout over water. */
    WATERSPOUT,
    /** Fuelled by fire. */
    FIRE_WHIRL;

    /**
     * Read a tornado's look. Fire, water, rain wrap and low condensation are checked first,
     * then the funnel's width against the height of the column.
     */
    public static TornadoLook classify(TornadoState t) {
        // Checks run in order and the first match wins, so fire beats water, and water beats rain
        // wrap.
        if (t.isFirenado()) {
            return FIRE_WHIRL;
        }
        if (t.overWater && t.origin == TornadoOrigin.WATERSPOUT) {
            return WATERSPOUT;
        }
        if (t.rainWrap > 0.7F) {
            return RAIN_WRAPPED;
        }
        if (t.condensation < 0.35F) {
            return DUST_WHIRL;
        }
        // Floored at 20 so a low or inverted cloud base can't make the ratios below zero or
        // negative. For example, base 80 and ground 70 give 20.
        float height = Math.max(20F, t.cloudBaseY - t.groundY);
        float width = t.coreRadius * 2F;
        // Horizontal lean, judged against the column's own height.
        float tilt = (float) Math.sqrt(t.tiltX * t.tiltX + t.tiltZ * t.tiltZ);
        // Thin, thin while in phase 2, or leaning far over: a rope.
        if (width < height * 0.08F || (t.phase == 2 && width < height * 0.15F) || tilt > height * 0.8F) {
            return ROPE;
        }
        // For a 100-block column, a width over 90.
        if (width > height * 0.9F) {
            return WEDGE;
        }
        // coreRadius is floored at 1 to avoid dividing by zero.
        float taper = t.topRadius / Math.max(1F, t.coreRadius);
        // Little taper and fairly wide: straight-sided.
        if (taper < 1.8F && width > height * 0.3F) {
            return STOVEPIPE;
        }
        // The fallback: tapering and of middling width.
        return CONE;
    }
}
