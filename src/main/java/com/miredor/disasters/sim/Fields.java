package com.miredor.disasters.sim;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.sim.flood.FloodField;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.PrecipType;
import com.miredor.disasters.sim.model.RainStyle;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.Locale;

/**
 * Pure functions of {@code (state, x, z)} that turn the simulation's storm
 * descriptions into world-level quantities: where it rains, how hard the wind
 * blows, how far water reaches, how the temperature shifts. They read a
 * {@link WeatherView}'s systems and the deterministic noise.
 */
public final class Fields {

    private Fields() {}

    // Precipitation ---------------------------------------------------------

    static double rainFactor(SystemState s) {
        // Cumulus cells do not precipitate; everything else uses its clamped
        // precipitation value.
        if (s.kind == SystemKind.STORM_CELL && s.cellType == CellType.CUMULUS) return 0.0;
        return Noise.clamp(s.precip, 0.0, 1.2);
    }

    /** Combined precipitation intensity in 0..1. */
    public static double precip(WeatherView view, double x, double z) {
        // Combines systems like independent chances of staying dry: 0.5 and 0.5 give 1 - 0.5 * 0.5
        // = 0.75, never a plain sum above 1. Capping each at 0.999 keeps one saturated system from
        // pinning the product at zero.
        double dry = 1.0;
        for (SystemState s : view.systems()) {
            double p = precipOf(view, s, x, z);
            if (p <= 0.001) continue;
            dry *= 1.0 - Math.min(0.999, p);
        }
        return 1.0 - dry;
    }

    /** Contribution of one system (0..1). */
    public static double precipOf(WeatherView view, SystemState s, double x, double z) {
        double dx = x - s.x, dz = z - s.z;
        double reach = s.radius * 2.2 + s.length;
        // Cheap bounding check before any noise is evaluated; reach grows with both radius and
        // line length.
        if (dx * dx + dz * dz > reach * reach) return 0.0;
        double rf = rainFactor(s);
        if (rf <= 0.0) return 0.0;

        double v;
        double tex = 0.72 + 0.28 * Noise.fbm2(s.seed, (x + view.time() * 0.02) / 90.0, z / 90.0, 3);
        double f = fwd(s, dx, dz), r = right(s, dx, dz);
        double R = s.radius;
        switch (s.kind) {
            case STORM_CELL -> {
                switch (s.cellType) {
                    case SUPERCELL -> {
                        // Heavy core slightly ahead of the cell centre.
                        double ff = gauss(sq(f - 0.12 * R) + sq((r + 0.12 * R) * 1.3), 0.42 * R);
                        // Hook echo wrapping the meso vortex.
                        double mf = f - mesoF(s), ms = r - mesoS(s);
                        double md = Math.sqrt(mf * mf + ms * ms);
                        double atanMS = Math.atan2(ms, mf);
                        double hookArc = Noise.smoothstep(-0.2, 1.4, atanMS)
                                * Noise.smoothstep(3.3, 2.0, atanMS);
                        double hook = gauss(sq(md - 0.12 * R), 0.06 * R) * hookArc * 0.8;
                        // FLAG_HIGH_PRECIP scales the precipitation up (1.25x), FLAG_LOW_PRECIP down (0.45x).
                        double hpBoost = s.has(SystemState.FLAG_HIGH_PRECIP) ? 1.25
                                : (s.has(SystemState.FLAG_LOW_PRECIP) ? 0.45 : 1.0);
                        v = (ff + hook) * hpBoost;
                    }
                    case MULTICELL -> {
                        // Pulsing cores scattered across the cell.
                        double best = 0.0;
                        for (int i = 0; i < 4; i++) {
                            double ox = (Noise.hash01(s.seed, i, 1) - 0.5) * R * 1.1;
                            double oz = (Noise.hash01(s.seed, i, 2) - 0.5) * R * 1.1;
                            // Each core pulses between 0.45 and 1.0 of its strength with its own
                            // period (900, 1200, 1500, 1800), so the cores do not peak together.
                            double phase = Math.sin(view.time() / (900.0 + 300 * i) + i * 1.7) * 0.5 + 0.5;
                            best = Math.max(best, gauss(sq(dx - ox) + sq(dz - oz), 0.32 * R) * (0.45 + 0.55 * phase));
                        }
                        v = best;
                    }
                    case SQUALL_SEGMENT -> {
                        // A rain band along the line with lighter trailing rain
                        // behind the leading edge; FLAG_BOW_ECHO bows the line forward.
                        double along = Math.abs(r) / Math.max(1.0, s.length + R * 0.3);
                        double endFade = Noise.smoothstep(1.0, 0.75, along);
                        double bow = s.has(SystemState.FLAG_BOW_ECHO) ? 0.25 * R * (1.0 - along * along) : 0.0;
                        double lead = gauss(sq(f - 0.08 * R - bow), 0.12 * R);
                        double trail = f < 0.08 * R + bow
                                ? 0.35 * Noise.smoothstep(-1.0 * R, -0.1 * R, f - bow) : 0.0;
                        v = (lead + trail) * endFade;
                    }
                    default -> v = gauss(dx * dx + dz * dz, 0.5 * R);
                }
            }
            case RAIN_SYSTEM -> {
                double d = Math.sqrt(dx * dx + dz * dz) / R;
                double n = Noise.fbm2(s.seed + 7, x / 260.0, z / 260.0, 3);
                v = Noise.smoothstep(1.15, 0.55, d + n * 0.3) * 0.55;
                // Shower-style systems break the rain shield into scattered cells.
                if (RainStyle.of(s) == RainStyle.SHOWERS) {
                    v *= showerCells(view, s, dx, dz);
                }
            }
            case TROPICAL_CYCLONE -> v = cyclonePrecip(view, s, dx, dz);
            case BLIZZARD -> {
                double d = Math.sqrt(dx * dx + dz * dz) / R;
                double n = Noise.fbm2(s.seed + 11, x / 200.0, z / 200.0, 3);
                v = Noise.smoothstep(1.1, 0.4, d + n * 0.25) * 0.8;
            }
            default -> v = 0.0;
        }
        // rainFactor can reach 1.2, so strong systems saturate at 1 after this clamp.
        return Noise.clamp(v * rf * tex, 0.0, 1.0);
    }

    /** Mask in 0..1 of the drifting, pulsing shower cells relative to a system's centre. */
    public static double showerCells(WeatherView view, SystemState s, double dx, double dz) {
        double t = view.time();
        double n = Noise.fbm2(s.seed + 23, dx / 210.0 + t / 9000.0, dz / 210.0, 2) * 0.5 + 0.5;
        double pulse = 0.5 + 0.5 * Noise.value2(s.seed + 29, dx / 520.0, dz / 520.0 + t / 2600.0);
        return Noise.smoothstep(0.52, 0.7, n * (0.72 + 0.4 * pulse));
    }

    /**
     * Winter precipitation kind of the system that dominates precipitation at
     * this spot. Rain systems carry it in {@code p3}; any other system gives 0.
     */
    public static int winterKind(WeatherView view, double x, double z) {
        // Systems contributing 0.004 or less never set the kind; on equal contributions the
        // earlier system wins because the test is strict.
        double best = 0.004;
        int kind = 0;
        for (SystemState s : view.systems()) {
            double p = precipOf(view, s, x, z);
            if (p <= best) continue;
            best = p;
            // Only rain systems carry a winter kind; a stronger system of another kind resets it
            // to 0.
            kind = s.kind == SystemKind.RAIN_SYSTEM ? Math.round(s.p3) : 0;
        }
        return kind;
    }

    /** Snaps intensity + winter kind to the precipitation type at a spot. */
    public static PrecipType precipType(WeatherView view, double x, double z, boolean cold) {
        double p = precip(view, x, z);
        // The second pass over systems runs only when cold and precipitation is at least 0.015.
        return PrecipType.of(p, cold, cold && p >= 0.015 ? winterKind(view, x, z) : 0);
    }

    /** Drizzle fog strength in 0..1 from drizzle rain systems. */
    public static double drizzleMist(WeatherView view, double x, double z) {
        double mist = 0.0;
        for (SystemState s : view.systems()) {
            if (s.kind != SystemKind.RAIN_SYSTEM || RainStyle.of(s) != RainStyle.DRIZZLE) continue;
            double d = Math.sqrt(s.distSq(x, z)) / Math.max(1.0f, s.radius);
            mist = Math.max(mist, Noise.smoothstep(1.15, 0.6, d)
                    * Noise.smoothstep(0.02, 0.25, s.intensity));
        }
        return mist;
    }

    static double cyclonePrecip(WeatherView view, SystemState s, double dx, double dz) {
        double rmw = Math.max(20.0f, s.p1), eye = Math.max(8.0f, s.p2);
        double outer = Math.max(s.radius, s.length);
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > outer * 1.1) return 0.0;
        double eyeClear = Noise.smoothstep(eye * 0.7, eye * 1.15, d);
        double wall = gauss(sq(d - rmw * 1.05), rmw * 0.45);
        // rotSign mirrors the angle so the spiral bands wind the same way as the circulation.
        double ang = Math.atan2(dz, dx) * s.rotSign;
        double spin = view.time() * 0.0006;
        // Clamped to zero inside rmw so the spiral term stays finite near the eye.
        double logr = Math.log(Math.max(1.0, d / rmw));
        // Three log-spiral arms: the phase advances by 4.2 for each e-fold in distance from rmw,
        // and the pattern turns slowly with time.
        double bands = 0.5 + 0.5 * Math.cos(3.0 * (ang + spin) - 4.2 * logr);
        // Bands exist only outside the eyewall, ramping in from 1.2 to 2.4 rmw and fading toward
        // the outer radius.
        bands = Math.pow(bands, 3.0) * Noise.smoothstep(outer, outer * 0.35, d) * Noise.smoothstep(rmw * 1.2, rmw * 2.4, d);
        double org = Noise.clamp(s.intensity * 1.2, 0.2, 1.0);
        // eyeClear zeros everything inside about 0.7 of the eye radius, so the eye stays dry
        // whatever the wall or bands give.
        return eyeClear * Math.max(wall * org, bands * 0.75);
    }

    /** Approximate radar reflectivity in dBZ. */
    public static double reflectivity(WeatherView view, double x, double z) {
        double p = precip(view, x, z);
        double hail = hail(view, x, z);
        // Below both thresholds this returns 0, not the 10 dBZ floor of the formula.
        if (p < 0.01 && hail < 0.01) return 0.0;
        // p = 0.25 gives 10 + 48 * 0.5 = 34 dBZ; p = 1 gives 58, and full hail adds 14 more; the
        // total is capped at 75.
        double dbz = 10.0 + 48.0 * Math.sqrt(p);
        return Math.min(75.0, dbz + hail * 14.0);
    }

    /** Hail size factor in 0..1, concentrated in storm cell cores. */
    public static double hail(WeatherView view, double x, double z) {
        double h = 0.0;
        for (SystemState s : view.systems()) {
            if (s.kind != SystemKind.STORM_CELL || s.hail <= 0.01 || rainFactor(s) <= 0.0) continue;
            double dx = x - s.x, dz = z - s.z;
            double f = fwd(s, dx, dz), r = right(s, dx, dz);
            double core = s.cellType == CellType.SUPERCELL
                    ? gauss(sq(f + 0.02 * s.radius) + sq(r - 0.02 * s.radius), 0.16 * s.radius)
                    : gauss(dx * dx + dz * dz, 0.2 * s.radius);
            h = Math.max(h, core * s.hail * Math.min(1.0, s.intensity * 1.3));
        }
        return h;
    }

    // Wind ------------------------------------------------------------------

    /** A wind sample; {@code w} is the vertical component, positive up. */
    public static final class Wind {
        public double u, w, v;
        /** Dominant contributor at this point, set by
         *  {@link #wind(WeatherView, double, double, double, double, Wind)}:
         *  0 background, 1 storm system, 2 tornado, 3 cyclone. */
        public int source;
        public double horizontal() { return Math.sqrt(u * u + v * v); }
        public double speed() { return Math.sqrt(u * u + v * v + w * w); }
    }

    public static Wind wind(WeatherView view, double x, double y, double z, double groundY, Wind out) {
        // Points below ground are treated as at ground level.
        double agl = Math.max(0.0, y - groundY);
        // Boundary-layer profile: friction weakens the wind near the ground.
        double bl = 0.42 + 0.58 * Noise.smoothstep(0.0, 110.0, agl);
        double t = view.time();
        // Gusts so the wind is not laminar: a broad swell plus fast flickers.
        double gust = 1.0 + 0.28 * Noise.value3(view.seed() ^ 0x5151, x / 48.0, z / 48.0, t / 36.0)
                + 0.12 * Noise.value3(view.seed() ^ 0x7777, x / 12.0, z / 12.0, t / 9.0);
        out.u = view.backgroundU(x, z) * bl * gust;
        out.v = view.backgroundV(x, z) * bl * gust;
        out.w = 0.0;
        out.source = 0;
        // The background speed is the bar a system must beat: it becomes the source only if it
        // raises the horizontal speed by more than half of that bar, so a contribution that
        // opposes the current wind never claims the sample.
        double strongest = Math.sqrt(out.u * out.u + out.v * out.v);
        for (SystemState s : view.systems()) {
            double dx = x - s.x, dz = z - s.z;
            // The extra 50 blocks lets outflow reach past the precipitation footprint.
            double reach = s.radius * 2.0 + s.length + 50.0;
            double d2 = dx * dx + dz * dz;
            if (d2 > reach * reach) continue;
            double before = Math.sqrt(out.u * out.u + out.v * out.v);
            switch (s.kind) {
                case STORM_CELL -> stormCellWind(view, s, dx, dz, bl * gust, out);
                case TROPICAL_CYCLONE -> cycloneWind(s, dx, dz, bl * gust, agl, out);
                case BLIZZARD, SANDSTORM -> {
                    double d = Math.sqrt(d2) / Math.max(1.0f, s.radius);
                    double k = Noise.smoothstep(1.1, 0.5, d) * s.intensity * s.p1 * bl * gust;
                    out.u += s.dirX * k;
                    out.v += s.dirZ * k;
                }
                case DOWNBURST -> {
                    double d = Math.sqrt(d2);
                    double burstR = Math.max(10.0f, s.length);
                    // Zero at the centre, peaks at 1 at d = burstR, then decays: at d = 2 * burstR
                    // it is 2 * e^-1, about 0.74.
                    double prof = (d / burstR) * Math.exp(1.0 - d / burstR);
                    // Horizontal outflow fades out above 60 blocks, while the downdraft below
                    // grows from the ground to full strength at 40 blocks.
                    double k = s.p1 * s.intensity * prof * Noise.smoothstep(60.0, 0.0, agl) * gust;
                    // Skips the radial push where the direction dx / d is undefined or unstable.
                    if (d > 0.5) {
                        out.u += (dx / d) * k;
                        out.v += (dz / d) * k;
                    }
                    out.w -= s.p1 * s.intensity * 0.4 * gauss(d2, burstR * 0.5) * Noise.smoothstep(0.0, 40.0, agl);
                }
                default -> {
                }
            }
            double after = Math.sqrt(out.u * out.u + out.v * out.v);
            if (after - before > strongest * 0.5) {
                out.source = s.kind == SystemKind.TROPICAL_CYCLONE ? 3 : 1;
            }
        }
        for (TornadoState tor : view.tornadoes()) {
            double before = Math.sqrt(out.u * out.u + out.v * out.v);
            tornadoWind(view, tor, x, y, z, out);
            double after = Math.sqrt(out.u * out.u + out.v * out.v);
            // Tornadoes are summed after all systems, so a tornado adding more than 8 to the
            // horizontal speed overrides any storm or cyclone source.
            if (after - before > 8.0) out.source = 2;
        }
        // Guard against a single bad contribution poisoning the whole sample.
        if (!Double.isFinite(out.u) || !Double.isFinite(out.v) || !Double.isFinite(out.w)) {
            badWind(view, x, y, z);
            out.u = out.v = out.w = 0.0;
        }
        return out;
    }

    /**
     * Shared by all callers, so at most one warning every 30 seconds is logged overall.
     */
    private static long lastBadWindLog;

    /** Rate-limited diagnostic for the NaN guard above. */
    private static void badWind(WeatherView view, double x, double y, double z) {
        long now = System.currentTimeMillis();
        if (now - lastBadWindLog < 30_000L) return;
        lastBadWindLog = now;
        StringBuilder sb = new StringBuilder();
        for (TornadoState tor : view.tornadoes()) {
            // Each tornado is recomputed alone into a fresh sample to find which ones produce
            // non-finite values.
            Wind w = new Wind();
            tornadoWind(view, tor, x, y, z, w);
            if (!Double.isFinite(w.u) || !Double.isFinite(w.v) || !Double.isFinite(w.w)) {
                sb.append(String.format(Locale.ROOT,
                        " tornado #%d kind %d at %.1f/%.1f r %.2f max %.2f ground %.1f base %.1f phase %d age %d;",
                        tor.id, tor.kind, tor.x, tor.z, tor.coreRadius, tor.maxWind,
                        tor.groundY, tor.cloudBaseY, tor.phase, tor.age));
            }
        }
        DynamicDisasters.LOG.warn("Wind at {} {} {} was not a number (set to calm).{}",
                (int) x, (int) y, (int) z,
                sb.length() == 0 ? " Not from a tornado." : sb.toString());
    }

    private static void stormCellWind(WeatherView view, SystemState s,
                                      double dx, double dz, double scale, Wind out) {
        double R = s.radius;
        double f = fwd(s, dx, dz), r = right(s, dx, dz);
        double rain = rainFactor(s);
        // Outflow ring spreading from the rain core (shifted forward for
        // supercells), scaled by rain and intensity.
        double coreF = s.cellType == CellType.SUPERCELL ? 0.12 * R : 0.0;
        double cf = f - coreF;
        double cd = Math.sqrt(cf * cf + r * r);
        double ring = Math.exp(-sq(cd - 0.55 * R) / sq(0.3 * R));
        double outflow = rain * s.intensity * 15.0 * ring;
        if (s.cellType == CellType.SQUALL_SEGMENT) {
            // Forward-pushing outflow just behind the leading edge of the line.
            double along = Math.abs(r) / Math.max(1.0, s.length + R * 0.3);
            double endFade = Noise.smoothstep(1.0, 0.7, along);
            double behind = Noise.smoothstep(0.3 * R, 0.0, f) * Noise.smoothstep(-1.2 * R, -0.2 * R, f);
            double k = s.intensity * (s.has(SystemState.FLAG_DERECHO) ? 42.0 : 26.0) * behind * endFade;
            // Bowing segments (FLAG_BOW_ECHO) peak at the midpoint.
            if (s.has(SystemState.FLAG_BOW_ECHO)) k *= 1.0 + 0.5 * (1.0 - along * along);
            out.u += s.dirX * k * scale;
            out.v += s.dirZ * k * scale;
        } else {
            // Inside one block of the core centre there is no stable direction, so no outflow is
            // added.
            if (cd > 1.0) {
                // Rotates the storm-relative radial direction (cf, r) back into world axes, the
                // inverse of fwd and right, so the outflow points away from the shifted core.
                out.u += ((s.dirX * cf - s.dirZ * r) / cd) * outflow * scale;
                out.v += ((s.dirZ * cf + s.dirX * r) / cd) * outflow * scale;
            }
        }
        // Low-level convergent inflow toward the updraft.
        if (s.cellType == CellType.SUPERCELL || s.cellType == CellType.CUMULUS || s.cellType == CellType.ORDINARY) {
            double mx = s.cellType == CellType.SUPERCELL ? worldX(s, mesoF(s), mesoS(s)) - s.x : 0.0;
            double mz = s.cellType == CellType.SUPERCELL ? worldZ(s, mesoF(s), mesoS(s)) - s.z : 0.0;
            double ex = dx - mx, ez = dz - mz;
            // The +1 keeps the unit-vector division finite at the updraft centre.
            double ed = Math.sqrt(ex * ex + ez * ez) + 1.0;
            double inflow = s.intensity * 6.0 * Math.exp(-sq(ed - 0.25 * R) / sq(0.25 * R));
            out.u -= (ex / ed) * inflow * scale;
            out.v -= (ez / ed) * inflow * scale;
            // Rotation around the updraft.
            if (s.rotation > 0.05) {
                // The ed / (0.1R + ed) factor takes the rotation to zero at the updraft centre
                // instead of leaving a discontinuity there.
                double rot = s.rotation * 14.0 * gauss(ed * ed, 0.18 * R) * (ed / (0.1 * R + ed));
                out.u += (ez / ed) * rot * s.rotSign * scale;
                out.v += (-ex / ed) * rot * s.rotSign * scale;
            }
        }
    }

    private static void cycloneWind(SystemState s, double dx, double dz, double scale, double agl, Wind out) {
        double d = Math.sqrt(dx * dx + dz * dz);
        double rmw = Math.max(20.0f, s.p1);
        double vmax = s.p3 * Noise.clamp(s.intensity * 1.1, 0.0, 1.1);
        double outer = Math.max(s.radius, s.length);
        if (d < 0.5 || d > outer * 1.2) return;
        // Tangential profile: rises to vmax at the radius of max wind, then
        // decays outward with the Holland exponent.
        double vt;
        // Both branches give vmax at d = rmw, so the profile is continuous. At d = 2 * rmw:
        // 0.5^1.4 is about 0.379 and e^0.621 about 1.861, so vt is about sqrt(0.705), or 0.84 *
        // vmax.
        if (d < rmw) vt = vmax * Math.pow(d / rmw, 1.4);
        else vt = vmax * Math.sqrt(Math.pow(rmw / d, 1.4) * Math.exp(1.0 - Math.pow(rmw / d, 1.4)));
        vt *= Noise.smoothstep(outer * 1.2, outer * 0.6, d);
        // Tangential + radial inflow (larger inflow angle outside the radius of max wind).
        double inflowAngle = Math.toRadians(d < rmw ? 5.0 : 22.0);
        double tx = (dz / d) * s.rotSign, tz = (-dx / d) * s.rotSign;
        double rx = -dx / d, rz = -dz / d;
        // Wind-profile reduction near the surface.
        double sfc = 0.8 + 0.2 * Noise.smoothstep(0.0, 80.0, agl);
        out.u += (tx * Math.cos(inflowAngle) + rx * Math.sin(inflowAngle)) * vt * scale * sfc;
        out.v += (tz * Math.cos(inflowAngle) + rz * Math.sin(inflowAngle)) * vt * scale * sfc;
        // The translation of the system itself.
        out.u += (s.vx / 0.05) * 0.5 * Noise.smoothstep(outer, rmw, d);
        out.v += (s.vz / 0.05) * 0.5 * Noise.smoothstep(outer, rmw, d);
    }

    /** Height fraction (0=ground, 1=cloud base) of a point along the vortex. */
    public static double heightFrac(TornadoState t, double y) {
        // The one-block floor keeps the division finite when the cloud base is at or below the
        // ground.
        double h = Math.max(1.0f, t.cloudBaseY - t.groundY);
        return Noise.clamp((y - t.groundY) / h, 0.0, 1.0);
    }

    /** World center of the funnel at height {@code y}. */
    public static double centerX(TornadoState t, double y, double time) {
        double[] o = new double[2];
        TornadoShape.offset(t, time, heightFrac(t, y), o);
        return t.x + o[0];
    }

    public static double centerZ(TornadoState t, double y, double time) {
        double[] o = new double[2];
        TornadoShape.offset(t, time, heightFrac(t, y), o);
        return t.z + o[1];
    }

    public static double radiusAt(TornadoState t, double y) {
        double hf = heightFrac(t, y);
        double top = Math.max(t.topRadius, t.coreRadius);
        // Funnel widens toward the cloud base rather than forming a perfect cone.
        return t.coreRadius + (top - t.coreRadius) * Math.pow(hf, 2.2);
    }

    /**
     * Wind scale by tornado phase: reduced while forming (phase 0), weak while
     * dying (phase 3), full otherwise.
     */
    public static double phaseStrength(TornadoState t) {
        return switch (t.phase) {
            // While forming this ranges from 0.35 with no condensation to 0.74 at full
            // condensation.
            case 0 -> 0.35 + 0.65 * Noise.clamp(t.condensation, 0.0, 1.0) * 0.6;
            case 3 -> 0.25;
            default -> 1.0;
        };
    }

    /**
     * Sub-vortices orbiting the damage center. Writes the current positions
     * into the arrays and returns how many there are (capped by the array
     * length).
     */
    public static int subvortices(TornadoState t, double time, double[] xs, double[] zs) {
        // Only xs is checked for length; zs must be at least as long.
        int n = Math.min(t.subvortices, xs.length);
        if (n <= 0) return 0;
        boolean elReno = t.isElReno();
        boolean jarrell = t.kind == 4;
        double orbitR = t.coreRadius * (elReno ? 0.6 : jarrell ? 1.05 : 0.72);
        // The minus sign makes the orbit turn the same way as the tangential wind (dz, -dx) *
        // rotSign; the angular rate scales with maxWind over the orbit radius, with a floor of 5
        // on the radius.
        double omega = -t.rotSign * (t.maxWind / Math.max(5.0, orbitR)) * 0.05 * 0.45;
        for (int i = 0; i < n; i++) {
            double a, rr;
            if (elReno) {
                // Each satellite orbits at its own rate and wanders, so the
                // cluster weaves around the core.
                a = i * (2.0 * Math.PI / n)
                        + time * omegaElReno(t, omega, i)
                        + Noise.value2(t.seed + i, time / 45.0, 0) * 0.9;
                rr = orbitR * (0.8 + 0.45 * Noise.value2(t.seed + 31 * i, time / 38.0, 1));
            } else {
                a = i * (2.0 * Math.PI / n)
                        + time * omega
                        + Noise.value2(t.seed + i, time / 80.0, 0) * 0.6;
                rr = orbitR * (0.85 + 0.3 * Noise.value2(t.seed + 31 * i, time / 60.0, 1));
            }
            xs[i] = t.x + Math.cos(a) * rr;
            zs[i] = t.z + Math.sin(a) * rr;
        }
        return n;
    }

    private static double omegaElReno(TornadoState t, double omega, int i) {
        return omega * (1.2 + 0.7 * Noise.hash01(t.seed, 91, i));
    }

    /** Radius (blocks) of each individual core. */
    public static double subvortexRadius(TornadoState t) {
        return t.isElReno() ? Math.max(6.0, t.coreRadius * 0.085)
                : t.kind == 4 ? Math.max(2.0, t.coreRadius * 0.22)
                : Math.max(1.5, t.coreRadius * 0.17);
    }

    /** Scratch buffers reused across tornadoWind calls (one per thread). */
    private static final ThreadLocal<double[][]> SUB_TMP =
            ThreadLocal.withInitial(() -> new double[][]{new double[8], new double[8]});

    /**
     * Adds the wind of a single tornado to {@code out}. Points outside the
     * influence radius return early.
     */
    public static void tornadoWind(WeatherView view, TornadoState t, double x, double y, double z, Wind out) {
        double time = view.time();
        double cx = centerX(t, y, time), cz = centerZ(t, y, time);
        double dx = x - cx;
        double dz = z - cz;
        // Floor of 2 blocks keeps the inner linear profile and the fades from collapsing to zero
        // width.
        double rc = Math.max(2.0, radiusAt(t, y));
        double influence = rc * 9.0 + 40.0;
        double d2 = dx * dx + dz * dz;
        if (d2 > influence * influence) return;
        // The small offset keeps the direction divisions finite at the exact funnel centre.
        double d = Math.sqrt(d2) + 1e-3;
        double agl = y - t.groundY;
        // Points more than 6 blocks below the tornado's ground get no wind.
        if (agl < -6.0) return;
        // Full strength within 2.5 core radii, fading to zero at the influence edge.
        double fade = Noise.smoothstep(influence, rc * 2.5, d);
        double vmax = t.maxWind * phaseStrength(t) * fade;
        // Wind weakens with height inside the vortex.
        double hf = heightFrac(t, y);
        vmax *= 1.0 - 0.45 * hf;
        // Rises linearly to vmax at the core radius, then decays as (rc / d)^0.62.
        double vt = d < rc ? vmax * (d / rc) : vmax * Math.pow(rc / d, 0.62);
        // Inflow near the ground.
        double vr = -vmax * 0.42 * Noise.smoothstep(45.0, 0.0, agl) * (d < rc ? d / rc : Math.pow(rc / d, 0.9));
        double tx = (dz / d) * t.rotSign, tz = (-dx / d) * t.rotSign;
        out.u += tx * vt + (dx / d) * vr;
        out.v += tz * vt + (dz / d) * vr;
        // Updraft up the middle of the funnel.
        out.w += vmax * 0.55 * Math.exp(-d2 / sq(rc * 1.3)) * Noise.smoothstep(-2.0, 12.0, agl);
        // The tornado's own translation.
        double trans = Noise.smoothstep(rc * 6.0, rc, d) * fade;
        out.u += (t.vx / 0.05) * trans;
        out.v += (t.vz / 0.05) * trans;

        // Sub-vortices orbiting the core near the ground.
        if (t.subvortices > 0 && agl < 80.0) {
            double[][] tmp = SUB_TMP.get();
            int n = subvortices(t, time, tmp[0], tmp[1]);
            double rs = subvortexRadius(t);
            boolean elReno = t.isElReno();
            double vs = vmax * (elReno ? 0.75 : t.kind == 4 ? 0.55 : 0.42);
            // Uses coreRadius * 0.6, the same orbit radius subvortices gives El Reno, and is read
            // only in the El Reno branch, so the added orbital wind matches the positions computed
            // above.
            double orbitOmega = -t.rotSign * (t.maxWind / Math.max(5.0, t.coreRadius * 0.6)) * 0.05 * 0.45;
            for (int i = 0; i < n; i++) {
                double sx = x - tmp[0][i];
                double sz = z - tmp[1][i];
                double sd = Math.sqrt(sx * sx + sz * sz) + 1e-3;
                if (sd > rs * 6.0) continue;
                double sv = sd < rs ? vs * sd / rs : vs * Math.pow(rs / sd, 0.8);
                // Each sub-vortex spins in the same sense as the parent.
                out.u += (sz / sd) * t.rotSign * sv;
                out.v += (-sx / sd) * t.rotSign * sv;
                // Each core adds a local updraft.
                out.w += vs * 0.5 * Math.exp(-(sd * sd) / (rs * rs));
                if (elReno) {
                    // Add the satellites' orbital motion so El Reno is not a
                    // rigid ring relative to the parent.
                    double ox = tmp[0][i] - t.x, oz = tmp[1][i] - t.z;
                    double om = omegaElReno(t, orbitOmega, i) * fade;
                    double near = Math.exp(-(sd * sd) / (rs * rs * 2.5));
                    out.u += -oz * om / 0.05 * near;
                    out.v += ox * om / 0.05 * near;
                }
            }
        }
    }

    // Other fields ----------------------------------------------------------

    /** Sea-level pressure anomaly in hPa. */
    public static double pressureAnomaly(WeatherView view, double x, double z) {
        double p = 0.0;
        for (SystemState s : view.systems()) {
            double d2 = s.distSq(x, z);
            switch (s.kind) {
                case STORM_CELL -> {
                    double rain = rainFactor(s);
                    p += 2.5 * rain * s.intensity * gauss(d2, s.radius * 0.6);
                    p -= 1.5 * s.intensity * s.rotation * gauss(d2, s.radius * 0.3);
                }
                case TROPICAL_CYCLONE -> {
                    // Holland pressure profile with a deep eye.
                    double d = Math.sqrt(d2);
                    double rmw = Math.max(20.0f, s.p1);
                    double b = 1.4;
                    // Holland profile: at d = rmw the drop is 1 - e^-1, about 63% of p4 *
                    // intensity; the max keeps the ratio finite at the centre.
                    p -= s.p4 * s.intensity * (1.0 - Math.exp(-Math.pow(rmw / Math.max(1.0, d), b)));
                }
                case RAIN_SYSTEM, BLIZZARD -> p -= 6.0f * s.intensity * gauss(d2, s.radius * 1.4);
                default -> {
                }
            }
        }
        for (TornadoState t : view.tornadoes()) {
            double d2 = t.distSq(x, z);
            double rc = Math.max(3.0f, t.coreRadius);
            // Tornadoes farther than 12 core radii add nothing.
            if (d2 < sq(rc * 12.0)) {
                // Pressure drop scaled by the vortex intensity and damped by
                // phase like the wind.
                double deficit = 1.2 * t.maxWind * t.maxWind * phaseStrength(t) / 100.0;
                p -= deficit * Math.exp(-d2 / sq(rc * 1.5));
            }
        }
        return p;
    }

    /** Temperature anomaly in degrees Celsius (rain-cooled, heat domes). */
    public static double temperatureAnomaly(WeatherView view, double x, double z) {
        double t = 0.0;
        for (SystemState s : view.systems()) {
            double d2 = s.distSq(x, z);
            switch (s.kind) {
                case STORM_CELL -> t -= 7.0 * rainFactor(s) * s.intensity * gauss(d2, s.radius * 0.8);
                case RAIN_SYSTEM -> t -= 2.5 * s.intensity * gauss(d2, s.radius);
                case BLIZZARD -> t -= 6.0 * s.intensity * gauss(d2, s.radius);
                case HEATWAVE -> t += s.p1 * s.intensity
                        * Noise.smoothstep(s.radius * 1.1, s.radius * 0.5, Math.sqrt(d2));
                default -> {
                }
            }
        }
        return t;
    }

    /** Local visibility multiplier in 0..1 (1 = clear air). */
    public static double visibility(WeatherView view, double x, double z) {
        double p = precip(view, x, z);
        // Heavy rain alone (p = 1) leaves 0.25 visibility; drizzle mist can halve that again.
        double vis = (1.0 - 0.75 * p) * (1.0 - 0.5 * drizzleMist(view, x, z));
        for (SystemState s : view.systems()) {
            if (s.kind == SystemKind.SANDSTORM || s.kind == SystemKind.BLIZZARD) {
                double d = Math.sqrt(s.distSq(x, z)) / Math.max(1.0f, s.radius);
                vis *= 1.0 - 0.85 * s.intensity * Noise.smoothstep(1.1, 0.5, d);
            }
        }
        for (TornadoState t : view.tornadoes()) {
            double d = Math.sqrt(t.distSq(x, z));
            vis *= 1.0 - 0.7 * Math.max(t.dust, t.rainWrap)
                    * Noise.smoothstep(t.coreRadius * 4.0f + 20.0f, t.coreRadius, d);
        }
        // The 0.02 floor keeps visibility from reaching zero however many effects stack.
        return Noise.clamp(vis, 0.02, 1.0);
    }

    // Water -----------------------------------------------------------------

    /**
     * Water surface height at a point: the higher of the flood surface and the
     * sea-driven level (storm surge, tsunami). NaN means "no water".
     */
    public static double waterLevel(WeatherView view, double x, double z, int seaLevel) {
        double flood = floodLevel(view, x, z);
        double sea = seaWaterLevel(view, x, z, seaLevel);
        // NaN means no water, so either source alone wins, and the higher surface wins when both
        // exist.
        return Double.isNaN(flood) ? sea : Double.isNaN(sea) ? flood : Math.max(flood, sea);
    }

    /** Active flood field water level (NaN where there is no water). */
    public static double floodLevel(WeatherView view, double x, double z) {
        FloodField field = view.floodField();
        if (field == null) return Double.NaN;
        double level = Double.NaN;
        for (SystemState s : view.systems()) {
            if (s.kind != SystemKind.FLOOD) continue;
            double h = field.surface(s.id, x, z);
            if (Double.isNaN(h)) continue;
            // Several flood systems can cover a point; the highest surface is kept.
            if (Double.isNaN(level) || h > level) level = h;
        }
        return level;
    }

    /** Water level from storm surge and tsunamis (NaN where there is no water). */
    public static double seaWaterLevel(WeatherView view, double x, double z, int seaLevel) {
        double best = Double.NaN;
        for (SystemState s : view.systems()) {
            double d = Math.sqrt(s.distSq(x, z));
            double level = Double.NaN;
            switch (s.kind) {
                case TROPICAL_CYCLONE -> {
                    // Storm surge piles up around the radius of max wind.
                    if (s.p3 > 25.0f && d < Math.max(20.0f, s.p1) * 5.0f) {
                        double surge = surgeHeight(s) * Noise.smoothstep(Math.max(20.0f, s.p1) * 5.0f,
                                Math.max(20.0f, s.p1) * 0.8, d);
                        if (surge > 0.1) level = seaLevel + surge;
                    }
                }
                case TSUNAMI -> {
                    // Wave offset above the system's base level (p4, or sea level).
                    double v = Tsunami.offset(s, view, d) * s.intensity;
                    // A p4 of exactly 0 falls back to sea level as the base.
                    if (Math.abs(v) > 0.1) level = (s.p4 != 0 ? s.p4 : seaLevel) + v;
                }
                default -> {
                }
            }
            if (!Double.isNaN(level) && (Double.isNaN(best) || level > best)) best = level;
        }
        // Storm drains may cap the water level.
        StormDrains drains = view.stormDrains();
        // best may still be NaN here; the drains receive it unchanged.
        return drains == null ? best : drains.limit(x, z, best);
    }

    /** Flood reach (blocks): grows with the system's length and intensity. */
    public static double floodReach(SystemState s) {
        // Reach runs from 0.18 of the length at zero intensity to the full length at intensity 1.
        return s.length * (0.18 + 0.82 * Math.pow(Noise.clamp(s.intensity, 0.0, 1.0), 0.6));
    }

    /** Peak storm-surge height (blocks) of a cyclone. */
    public static double surgeHeight(SystemState s) {
        double cat = Math.max(0.0f, s.p3 - 25.0f) / 70.0;
        // A larger vortex (p1) builds a deeper, wider surge for the same wind.
        double size = Noise.clamp(s.p1 / 100.0, 0.5, 1.6);
        // The p4 factor is 1 for p4 of 1 or more, p4 itself between 0 and 1, and 0 when p4 is not
        // positive. With p3 = 95 and p1 = 100: cat = 1, so 1.5 + 9 + 2 = 12.5 blocks times
        // intensity.
        return (1.5 + 9.0 * cat * cat + 2.0 * cat) * size * s.intensity * s.p4 / Math.max(1.0, s.p4)
                * (s.p4 > 0 ? 1 : 0);
    }

    /** Ground-shaking intensity from earthquakes in 0..1 (Richter-like). */
    public static double shaking(WeatherView view, double x, double z) {
        double shake = 0.0;
        for (SystemState s : view.systems()) {
            if (s.kind != SystemKind.EARTHQUAKE) continue;
            double d = Math.sqrt(s.distSq(x, z));
            // A point this far away feels nothing until the system's age passes the travel time.
            double arrival = d / 15.0; // shear wave travel time
            if (s.age < arrival) continue;
            // With p1 = 6.5 the local value is 1.0 at the epicentre and 0.6 at 270 blocks, where
            // log10(10) = 1.
            double local = (s.p1 - 2.5 - 1.6 * Math.log10(1.0 + d / 30.0)) / 4.0;
            // Ramps up over 40 after arrival and fades out between 0.6 and 1.0 of the lifetime.
            double env = Noise.smoothstep(0.0, 40.0, s.age - arrival)
                    * (1.0 - Noise.smoothstep(s.lifetime * 0.6, s.lifetime, s.age));
            shake = Math.max(shake, Noise.clamp(local, 0.0, 1.0) * env * s.intensity);
        }
        return shake;
    }

    // Helpers ---------------------------------------------------------------

    static double fwd(SystemState s, double dx, double dz) { return dx * s.dirX + dz * s.dirZ; }
    /**
     * (-dirZ, dirX) is perpendicular to the heading; fwd and right are exact storm-relative
     * coordinates only when the direction is a unit vector.
     */
    static double right(SystemState s, double dx, double dz) { return dx * -s.dirZ + dz * s.dirX; }
    /**
     * Equals e^-1 at a distance of r; d2 is a squared distance.
     */
    private static double gauss(double d2, double r) { return Math.exp(-d2 / (r * r)); }
    static double sq(double v) { return v * v; }

    /** World position of a point given storm-relative forward/rightward offsets. */
    public static double worldX(SystemState s, double f, double r) { return s.x + f * s.dirX + r * -s.dirZ; }
    public static double worldZ(SystemState s, double f, double r) { return s.z + f * s.dirZ + r * s.dirX; }
    /** Storm-relative offsets of the supercell meso vortex (behind and right of centre). */
    public static double mesoF(SystemState s) { return -0.28 * s.radius; }
    public static double mesoS(SystemState s) { return 0.16 * s.radius; }
}
