package com.miredor.disasters.client.render;

import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.util.Noise;

/**
 * CPU sampling of the analytic cloud footprint. Given a world position and a weather system, returns the
 * low/high cloud deck coverage and altitudes.
 */
final class CloudShapes {
    private CloudShapes() {}

    /** Set when the GPU shaders own the cloud shape; suppresses the supercell's lowered base here. */
    static volatile boolean shaderShapes = false;

    /** Per-texel result, split into a LOW deck and an optional HIGH (anvil/cirrus) deck. */
    static final class Texel {
        /**
         * Bases start at 9999 because they are accumulated with min. A deck that no system touched
         * keeps 9999, not a real altitude.
         */
        float lowCov, lowTop, lowBase = 9999f;
        float highCov, highTop, highBase = 9999f, highThick;

        /**
         * Restores exactly the field initialisers, so a reused Texel matches a fresh one, 9999
         * base sentinels included.
         */
        void reset() {
            lowCov = 0f;
            lowTop = 0f;
            lowBase = 9999f;
            highCov = 0f;
            highTop = 0f;
            highBase = 9999f;
            highThick = 0f;
        }

        /**
         * Coverage at or below 0.01 is ignored entirely. Coverage up to 0.04 raises lowCov but
         * leaves top and base alone, so faint fringes cannot stretch the deck's altitude range.
         */
        void low(float cov, float base, float top) {
            if (cov <= 0.01f) return;
            lowCov = Math.max(lowCov, cov);
            if (cov > 0.04f) {
                lowTop = Math.max(lowTop, top);
                lowBase = Math.min(lowBase, base);
            }
        }

        void high(float cov, float base, float top, float thick) {
            if (cov <= 0.01f) return;
            // Thickness follows the strongest contributor. This must run before highCov is raised,
            // because it compares against the previous maximum.
            if (cov > highCov) highThick = thick;
            highCov = Math.max(highCov, cov);
            highTop = Math.max(highTop, top);
            highBase = Math.min(highBase, base);
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * d2 is a squared distance. At a distance equal to r the weight is exp(-1), about 0.37.
     */
    private static double gauss(double d2, double r) {
        return Math.exp(-d2 / (r * r));
    }

    /** Accumulate one system's contribution at world (x,z) into {@code out}. {@code high} gates the high
     *  (anvil/cirrus) layer. */
    static void add(com.miredor.disasters.sim.WeatherView view, com.miredor.disasters.sim.model.SystemState s,
                    double x, double z, Texel out, boolean high) {
        double dx = x - s.x, dz = z - s.z;
        // Radius is floored at 10 so the many widths scaled by R, and the f / R below, never
        // collapse to zero.
        double R = Math.max(10.0f, s.radius);
        // f is the offset along the system direction (dirX, dirZ); r is the offset along its
        // perpendicular (-dirZ, dirX).
        double f = dx * s.dirX + dz * s.dirZ, r = dx * -s.dirZ + dz * s.dirX;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The seed is XORed so this edge noise differs from the s.seed noise used for the cyclone
        // outflow.
        double edgeNoise = com.miredor.disasters.util.Noise.fbm2(s.seed ^ 0xC10DL, x / 140.0, z / 140.0, 2) * 0.22;
        // Negative intensity counts as zero in every factor below.
        float i = Math.max(0f, s.intensity);
        switch (s.kind) {
            case STORM_CELL -> {
                if (s.cellType == com.miredor.disasters.sim.model.CellType.SQUALL_SEGMENT) {
                    // Elongated deck along the spine, a trailing stratiform shield behind it and a lowered
                    // shelf ahead.
                    double along = Math.abs(r) / Math.max(1.0, s.length + R * 0.35);
                    double ends = Noise.smoothstep(1.05, 0.75, along + edgeNoise * 0.5);
                    double across = Noise.smoothstep(0.55 * R, 0.2 * R,
                            Math.abs(f - 0.02 * R) + edgeNoise * R * 0.4);
                    double trail = f < 0.0 ? Noise.smoothstep(-1.1 * R, -0.2 * R, f) * 0.7 : 0.0;
                    // Intensity scales coverage as 0.4 + 1.6 i, which reaches full strength at i =
                    // 0.375.
                    float cov = (float) (Math.max(across, trail) * ends * Math.min(1.0, 0.4 + i * 1.6));
                    double shelf = gauss(sq(f - 0.3 * R), 0.12 * R) * ends;
                    // The shelf peaks 0.3 R ahead of the spine, e.g. 30 blocks for R = 100. There
                    // the base drops by up to 34 i.
                    float base = (float) (s.cloudBase - 34f * i * shelf);
                    // Top spans 55% to 100% of the cloud depth, highest just ahead of the spine at
                    // f = 0.05 R.
                    float top = (float) (s.cloudBase
                            + (s.cloudTop - s.cloudBase) * (0.55 + 0.45 * gauss(sq(f - 0.05 * R), 0.25 * R)));
                    out.low(cov, base, top);
                    // An anvil is added only for tops above 300, and only when the caller asks for
                    // the high deck.
                    if (high && s.cloudTop > 300f) {
                        double anv = Noise.smoothstep(1.6 * R, 0.0, Math.abs(f + 0.4 * R)) * ends;
                        out.high((float) (anv * i), s.cloudTop - 40f, s.cloudTop + 8f, 0.55f);
                    }
                } else {
                    // Round cell; a supercell's dome leans toward its mesocyclone.
                    double ux = 0.0, uz = 0.0;
                    if (s.cellType == com.miredor.disasters.sim.model.CellType.SUPERCELL) {
                        // (ux, uz) is the offset from the cell centre to the mesocyclone; it stays
                        // zero for other cell types.
                        ux = Fields.worldX(s, Fields.mesoF(s), Fields.mesoS(s)) - s.x;
                        uz = Fields.worldZ(s, Fields.mesoF(s), Fields.mesoS(s)) - s.z;
                    }
                    // The dome centre moves 60% of the way toward the mesocyclone.
                    double du2 = sq(dx - ux * 0.6) + sq(dz - uz * 0.6);
                    // Cumulus coverage ends at 85% of the radius of other cells.
                    double corOff = s.cellType == com.miredor.disasters.sim.model.CellType.CUMULUS ? 0.85 : 1.0;
                    // Full coverage is reached once 0.35 + 1.8 i hits 1, at i ≈ 0.36.
                    float cov = (float) (Noise.smoothstep(R * corOff * 1.05, R * 0.25, d + edgeNoise * R) * Math.min(1.0, 0.35 + i * 1.8));
                    // The dome factor runs from 0.62 at the rim to 1.0 at the shifted centre.
                    double dome = 0.62 + 0.38 * gauss(du2, 0.45 * R);
                    // cumulus keeps a minimum depth so small cells still read as domes
                    double cuDepth = s.cellType == com.miredor.disasters.sim.model.CellType.CUMULUS
                            ? Math.max(s.cloudTop - s.cloudBase, 45.0 + 0.18 * R)
                            : s.cloudTop - s.cloudBase;
                    float top = (float) (s.cloudBase + cuDepth * dome);
                    float base = s.cloudBase;
                    // Below rotation 0.1 a supercell falls through to the precipitation-shelf
                    // branch instead.
                    if (s.cellType == com.miredor.disasters.sim.model.CellType.SUPERCELL && s.rotation > 0.1) {
                        double dm2 = sq(dx - ux) + sq(dz - uz);
                        // lowered base under the mesocyclone, unless the shaders shape it
                        if (!shaderShapes) {
                            // Lowering is at most 30 × rotation, centred exactly on the
                            // mesocyclone rather than the shifted dome.
                            base -= (float) (30f * s.rotation * gauss(dm2, 0.11 * R));
                        }
                        // flanking line
                        double ff = f + 0.55 * R, fr = r - 0.35 * R;
                        double flank = Noise.smoothstep(0.7 * R, 0.0, Math.abs(ff))
                                * gauss(sq(fr + ff * 0.4), 0.12 * R) * i;
                        // The flank can only add coverage, never reduce the main cell's.
                        cov = Math.max(cov, (float) flank);
                    } else if (s.cellType != com.miredor.disasters.sim.model.CellType.CUMULUS && s.precip > 0.3) {
                        // The ring sits at 0.65 R. The f / d ratio keeps it to the forward side,
                        // and its floor of 1 avoids dividing by zero at the centre.
                        double shelf = gauss(sq(d - 0.65 * R), 0.1 * R)
                                * Noise.smoothstep(-0.2, 0.6, f / Math.max(1.0, d));
                        base -= (float) (18f * s.precip * shelf);
                    }
                    out.low(cov, base, top);
                    if (high && s.cloudTop > 290f && s.cellType != com.miredor.disasters.sim.model.CellType.CUMULUS) {
                        // ANVIL: only for towering cells, reaching further downwind the higher the top
                        double reach = R * (0.6 + 1.8 * Noise.smoothstep(290.0, 420.0, s.cloudTop))
                                * (s.stage == 0 ? 0.5 : 1.0);
                        // Anvil half-width widens downwind, from 0.55 R at f ≤ 0 to 1.0 R at f =
                        // R.
                        double spread = R * (0.55 + Math.max(0, f) / R * 0.45);
                        double anv = Noise.smoothstep(reach, reach * 0.4, f + edgeNoise * R)
                                * Noise.smoothstep(-0.5 * R, 0.0, f + 0.4 * R)
                                * Noise.smoothstep(spread, spread * 0.5, Math.abs(r));
                        // The anvil base sinks further below the top with intensity: 30 blocks at
                        // i = 0, 42 at i = 1.
                        out.high((float) (anv * Math.min(1.0, i * 1.4)), s.cloudTop - 30f - 12f * i, s.cloudTop + 6f, 0.75f);
                    }
                }
            }
            case RAIN_SYSTEM -> {
                // Broad stratiform deck with a flat base.
                float cov = (float) (Noise.smoothstep(R * 1.25, R * 0.45, d + edgeNoise * R) * (0.55 + 0.45 * i));
                com.miredor.disasters.sim.model.RainStyle rs = com.miredor.disasters.sim.model.RainStyle.of(s);
                float top = s.cloudTop;
                if (rs == com.miredor.disasters.sim.model.RainStyle.SHOWERS) {
                    // discrete convective towers through the field
                    double cell = Fields.showerCells(view, s, x - s.x, z - s.z);
                    cov *= (float) (0.3 + 0.7 * cell);
                    // Tower tops span 30% to 100% of the depth, following the same cell value that
                    // scales coverage.
                    top = s.cloudBase + (s.cloudTop - s.cloudBase) * (float) (0.3 + 0.7 * cell);
                } else if (rs == com.miredor.disasters.sim.model.RainStyle.DRIZZLE) {
                    // a fuller, more uniform sheet
                    cov = Math.min(1.0f, cov * 1.25f);
                }
                out.low(cov, s.cloudBase, top);
                if (high) {
                    // cirrus ahead of the system
                    double ahead = Noise.smoothstep(-0.2 * R, 0.4 * R, f) * Noise.smoothstep(R * 2.2, R * 0.8, d);
                    // Cirrus altitudes are fixed at 330–360, independent of this system's own
                    // cloud top.
                    out.high((float) (ahead * 0.6 * i), 330f, 360f, 0.3f);
                }
            }
            case TROPICAL_CYCLONE -> {
                // Eyewall ring + spiral bands + outer cirrus, with a clear eye.
                double rmw = Math.max(20.0f, s.p1);          // eyewall radius
                double eye = Math.max(8.0f, s.p2);           // eye radius
                // The outer extent takes whichever is larger of radius and length.
                double outer = Math.max(s.radius, s.length);
                double bands = Fields.precipOf(view, s, x, z);
                // Multiplying by this clears the eye: near zero inside 0.8 × eye radius, fully
                // open beyond 1.25 ×.
                double eyeClear = Noise.smoothstep(eye * 0.80, eye * 1.25, d);
                float cov = (float) (Noise.clamp(bands * 1.5 + 0.10 * Noise.smoothstep(outer, outer * 0.6, d)
                        + 0.50 * Noise.smoothstep(outer * 0.5, outer * 0.18, d), 0.0, 1.0)
                        * eyeClear);
                // towers peak at the eyewall
                double wall = gauss(sq(d - rmw), rmw * 0.5);
                // Tops never fall below 220 and reach cloudTop only at the eyewall peak or in
                // strong bands.
                float top = (float) (220.0 + (s.cloudTop - 220.0f) * Math.max(wall, bands * 0.6));
                // The cyclone deck uses a fixed base of 125, not s.cloudBase.
                out.low(cov, 125f, top);
                if (high) {
                    // central dense overcast around the eye plus a noisy outflow shield
                    double cdo = Noise.smoothstep(outer * 0.55, rmw * 1.6, d) * Noise.smoothstep(eye * 0.95, eye * 1.7, d);
                    double outflow = Noise.smoothstep(outer, outer * 0.5, d) * 0.45 * (0.5 + 0.5 * com.miredor.disasters.util.Noise.fbm2(s.seed, x / 400.0, z / 400.0, 2));
                    // Shield thickness rises from 0.3 to 0.9 with the dense overcast.
                    out.high((float) Math.max(cdo * Math.min(1.0, s.intensity * 1.2), outflow),
                            s.cloudTop - 45f, s.cloudTop + 10f, (float) (0.3 + 0.6 * cdo));
                }
            }
            case BLIZZARD -> out.low((float) (Noise.smoothstep(R * 1.2, R * 0.4, d + edgeNoise * R) * (0.6 + 0.4 * i)), s.cloudBase, s.cloudTop);
            // Kinds not listed leave the texel untouched.
            default -> { /* other kinds add no cloud deck */ }
        }
    }
}
