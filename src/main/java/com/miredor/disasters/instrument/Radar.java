package com.miredor.disasters.instrument;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;

/**
 * The radar product generator. Every product is derived from the simulated
 * state at each gate:
 * <ul>
 *   <li><b>Reflectivity</b> — the reflectivity field, raised by tornado debris,
 *       with a detection threshold that rises with range.</li>
 *   <li><b>Velocity</b> — the radial component of the wind field at the beam's
 *       height over that gate, folded into the unambiguous velocity range.</li>
 *   <li><b>ZDR / CC</b> (dual-pol only) — rain gives positive Z_dr and high CC;
 *       hail pulls Z_dr down; debris gives scattered Z_dr and low CC.</li>
 * </ul>
 * {@link #scan} additionally runs the detectors (storm, mesocyclone, TVS, debris
 * signature, hail core, damaging winds, tropical cyclone) with resolution that
 * degrades with range, and feeds the results to {@link Warnings}.
 */
public final class Radar {

    /** Image resolution (gates per side). */
    public static final int SIZE = 160;
    /** Marks array stride: kind, dx, dz, value, mx, mz. */
    public static final int MARK_STRIDE = 6;
    public static final int MARK_STORM = 0;     // value = dBZ, (mx,mz) = motion blocks/min
    public static final int MARK_MESO = 1;      // value = est. m/s
    public static final int MARK_TVS = 2;       // value = shear m/s
    public static final int MARK_DEBRIS = 3;    // value = debris index
    public static final int MARK_HAIL = 4;      // value = est. cm
    public static final int MARK_WIND = 5;      // value = gust m/s (squall line / downburst)
    public static final int MARK_CYCLONE = 6;   // value = eyewall wind m/s
    /** Max detection range (blocks) per product. */
    public static double range(InstrumentType type) {
        // Dual-pol reaches 2600 blocks against 2400 for the other types, and both scale by the
        // server's instrument range factor.
        double base = type == InstrumentType.DUAL_POL_RADAR ? 2600 : 2400;
        return base * DDConfig.SERVER.instrumentRangeScale.get();
    }

    /** Beam height above the radar for a gate at range {@code r}: the tilt term
     *  plus a quadratic earth-curvature term. */
    static double beamHeight(double r) {
        // At r = 1000 this gives 8.7 + 1.18 ≈ 9.9 blocks, so the beam samples the wind higher
        // above the ground the farther out the gate is.
        return r * 0.0087 + r * r / 1_700_000.0 * 2.0;
    }

    /** Azimuthal gate width grows with range. */
    static double beamWidth(double r) {
        // The width stays at the 8-block floor out to about 457 blocks, then widens to 35 blocks
        // at r = 2000.
        return Math.max(8.0, r * 0.0175);
    }

    // ===== Images =====

    public record Image(boolean dual, float range,
                        byte[] refl,   // SIZE*SIZE, dBZ*3 (NO-ECHO = -1)
                        byte[] vel,    // SIZE*SIZE, m/s*2 signed (NO-DATA = 0)
                        byte[] zdr,    // SIZE*SIZE, dB*20 (dual-pol; empty otherwise)
                        byte[] cc,     // SIZE*SIZE, CC*255 (dual-pol; empty otherwise)
                        float[] marks,
                        List<String> lines) {}

    // ===== Detections =====

    /**
     * A single detection with its summary text. {@literal mx/mz} carry the
     * motion of the detected system in blocks/min.
     */
    public record Detection(int kind, double x, double z, double value, double mx, double mz, String text) {}

    /**
     * This single scratch instance is handed to Fields.wind for every gate instead of allocating
     * one per gate.
     */
    private static final Fields.Wind TMP = new Fields.Wind();

    /** Run the detectors, update the instrument readout, maintain
     *  warnings, and return the detections. */
    public static List<Detection> scan(ServerLevel level, InstrumentBlockEntity be, WeatherManager m) {
        InstrumentType type = be.type();
        boolean dual = type == InstrumentType.DUAL_POL_RADAR;
        double range = range(type);
        double rx = be.getBlockPos().getX() + 0.5, rz = be.getBlockPos().getZ() + 0.5;
        // Mixing in the block position gives each radar its own noise draws for the same systems.
        long seed = m.seed() ^ be.getBlockPos().asLong();
        // There are 200 ticks in 10 s at 20 ticks/s, so every hash keyed on this slot holds steady
        // for that long.
        long slot = level.getGameTime() / 200;   // detection noise changes every 10s

        List<Detection> out = new ArrayList<>();
        float maxDbz = 0, maxRot = 0, maxHail = 0;
        int stormCount = 0, tvs = 0, tds = 0;

        for (SystemState s : m.systems()) {
            double d = Math.sqrt(s.distSq(rx, rz));
            // A system is kept if any part of its disk reaches into range; its core is checked
            // against range again below.
            if (d > range + s.radius) continue;
            // Storm motion in blocks/min.
            double mx = s.vx * 1200.0, mz = s.vz * 1200.0;

            if (s.kind == SystemKind.STORM_CELL && s.precip > 0.05) {
                // A supercell's core is taken 0.12 radius ahead along the system's own axis, and
                // other cells use their center.
                double cx = s.cellType == CellType.SUPERCELL ? Fields.worldX(s, 0.12 * s.radius, 0) : s.x;
                double cz = s.cellType == CellType.SUPERCELL ? Fields.worldZ(s, 0.12 * s.radius, 0) : s.z;
                double cd = Math.hypot(cx - rx, cz - rz);
                if (cd > range) continue;   // core out of range — not detectable
                double dbz = Fields.reflectivity(m, cx, cz);
                if (dbz < 20) continue;     // too weak to count as a storm
                stormCount++;
                maxDbz = (float) Math.max(maxDbz, dbz);
                out.add(new Detection(MARK_STORM, cx, cz, dbz, mx, mz,
                        String.format(Locale.ROOT, "Storm %.0f dBZ, %s at %.0f blocks/min", dbz,
                                Instruments.compass(Math.toDegrees(Math.atan2(mx, -mz)) + 360), Math.hypot(mx, mz))));

                // --- Mesocyclone: circulation at the true rotation center ---
                if (s.rotation > 0.25) {
                    // Rotation 1.0 with intensity ≥ 0.83 gives the full 28 m/s, and weaker storms
                    // scale down linearly.
                    double vrot = s.rotation * 28 * Math.min(1, s.intensity * 1.2);
                    // The beam resolves less near the edges of range; noisy estimate.
                    double seen = vrot * (1.0 - 0.45 * Noise.smoothstep(range * 0.4, range, cd));
                    // Only rotation that still reads above 12 m/s after range loss is reported.
                    if (seen > 12) {
                        // The noise is ±15% scaled by 0.4 + cd/range, which is about ±6% beside
                        // the radar and ±21% at the edge of range.
                        double err = 1.0 + (Noise.hash01(seed, s.id, (int) slot) - 0.5) * 0.3
                                * (0.4 + cd / range);
                        double mex = Fields.worldX(s, Fields.mesoF(s), Fields.mesoS(s));
                        double mez = Fields.worldZ(s, Fields.mesoF(s), Fields.mesoS(s));
                        float est = (float) (seen * err);
                        maxRot = Math.max(maxRot, est);
                        out.add(new Detection(MARK_MESO, mex, mez, est, mx, mz,
                                String.format(Locale.ROOT, "%s mesocyclone, rotation ~%.0f m/s",
                                        est > 30 ? "Strong" : est > 20 ? "Moderate" : "Weak", est)));
                    }
                }
                // --- Hail core ---
                double hail = Fields.hail(m, cx, cz);
                // Dual-pol reads the hail field directly, while a single-pol radar can only infer
                // hail from reflectivity above 62 dBZ.
                if (dual ? hail > 0.2 : dbz > 62) {
                    // A single-pol reading of 65 dBZ gives 6 cm, and dual-pol hail 0.5 gives
                    // 4.25–5.75 cm.
                    double cm = dual ? hail * 10 * (0.85 + 0.3 * Noise.hash01(seed, s.id + 7, (int) slot))
                            : (dbz - 55) * 0.6;
                    maxHail = (float) Math.max(maxHail, cm);
                    out.add(new Detection(MARK_HAIL, cx, cz, cm, mx, mz,
                            dual ? String.format(Locale.ROOT, "Hail core, estimated %.1f cm", cm)
                                    : "Possible hail (very high reflectivity)"));
                }
                // --- Squall line / bow echo (FLAG_BOW_ECHO): damaging winds at the leading edge ---
                if ((s.cellType == CellType.SQUALL_SEGMENT && s.intensity > 0.55) || s.has(SystemState.FLAG_BOW_ECHO)) {
                    // The gust spans 18–40 m/s over intensity 0–1 and is placed 0.45 radius ahead
                    // at the leading edge.
                    double wind = 18 + s.intensity * 22;
                    out.add(new Detection(MARK_WIND, Fields.worldX(s, 0.45 * s.radius, 0),
                            Fields.worldZ(s, 0.45 * s.radius, 0), wind, mx, mz,
                            String.format(Locale.ROOT, "Damaging winds ~%.0f m/s (%s)", wind,
                                    s.has(SystemState.FLAG_BOW_ECHO) ? "bow echo" : "squall line")));
                }
            } else if (s.kind == SystemKind.DOWNBURST && s.intensity > 0.3) {
                // Outflow spans 15–45 m/s over intensity 0–1, and a downburst carries no motion
                // vector.
                double wind = 15 + s.intensity * 30;   // outflow velocity
                out.add(new Detection(MARK_WIND, s.x, s.z, wind, 0, 0,
                        String.format(Locale.ROOT, "Downburst, outflow ~%.0f m/s", wind)));
            } else if (s.kind == SystemKind.TROPICAL_CYCLONE) {
                // Eye position and noisy eyewall winds; the eyewall reflectivity
                // is sampled just off the center.
                double wind = s.p3 * (0.9 + 0.2 * Noise.hash01(seed, s.id, (int) slot));
                int cat = Units.categoryFor(wind);
                out.add(new Detection(MARK_CYCLONE, s.x, s.z, wind, mx, mz,
                        String.format(Locale.ROOT, "%s, eyewall winds ~%.0f m/s",
                                CycloneLogic.describe(s), wind)));
                // Reflectivity is sampled at least 20 blocks east of the center instead of at the
                // center itself.
                maxDbz = (float) Math.max(maxDbz, Fields.reflectivity(m, s.x + Math.max(20, s.p1), s.z));
                stormCount++;
                // Cyclone winds feed the rotation summary only when Units gives a category of 0 or
                // above.
                if (cat >= 0) maxRot = (float) Math.max(maxRot, wind);   // urgency summary
            }
        }

        // --- Tornadoes (only those on the ground and in range) ---
        for (TornadoState t : m.tornadoes()) {
            double d = Math.sqrt(t.distSq(rx, rz));
            // A tornado in range that is not on the ground produces neither a TVS nor a debris
            // signature.
            if (d > range || !t.onGround()) continue;
            // Example: with core radius 10, the 25-block core fully fills a 17.5-block gate at r =
            // 1000 but only resolves 71% of a 35-block gate at r = 2000.
            double gate = beamWidth(d);
            // The beam integrates the core: spread reduces the resolved shear.
            double resolved = t.maxWind * Math.min(1.0, t.coreRadius * 2.5 / gate)
                    * (1.0 - 0.6 * Noise.smoothstep(range * 0.45, range * 0.9, d));
            double mx = t.vx * 1200.0, mz = t.vz * 1200.0;
            if (resolved > 22) {
                tvs++;
                // The noise is ±10% and holds for one 10 s slot.
                double est = resolved * (0.9 + 0.2 * Noise.hash01(seed, t.id, (int) slot));
                maxRot = (float) Math.max(maxRot, est);
                out.add(new Detection(MARK_TVS, t.x, t.z, est, mx, mz,
                        t.isFirenado() ? String.format(Locale.ROOT,
                                "Fire whirl in a smoke plume, rotation ~%.0f m/s", est)
                                : t.isLegendary()
                                ? legendDetection(t, est)
                                : String.format(Locale.ROOT,
                                        "Tornado vortex signature, shear ~%.0f m/s", est)));
            }
            // The debris signature needs dual-pol and stays within 75% of range, where the beam is
            // still low enough.
            if (dual && t.debris > 0.2 && d < range * 0.75) {
                tds++;
                out.add(new Detection(MARK_DEBRIS, t.x, t.z, t.debris, mx, mz,
                        String.format(Locale.ROOT, "TORNADO DEBRIS SIGNATURE - tornado on the ground, %s debris",
                                t.debris > 0.7 ? "heavy" : t.debris > 0.4 ? "moderate" : "light")));
            }
        }

        // Instrument readout.
        float[] v = be.values;
        // Slot order: max dBZ, storm count, max rotation, TVS count, TDS count, max hail cm.
        v[0] = maxDbz; v[1] = stormCount; v[2] = maxRot; v[3] = tvs; v[4] = tds; v[5] = maxHail;
        // The strongest condition wins: debris 15, TVS 12, rotation > 25 gives 8, hail > 2.5 cm
        // gives 6, and otherwise reflectivity maps 20–60 dBZ to 0–5 (e.g. 36 dBZ gives 2).
        be.redstone = tds > 0 ? 15 : tvs > 0 ? 12 : maxRot > 25 ? 8 : maxHail > 2.5
                ? 6 : (int) Noise.clamp((maxDbz - 20) / 8, 0, 5);

        // Feed the warning system, then the named specials.
        Warnings.fromRadar(level, be, out);
        Warnings.special(level, m, rx, rz, range);
        return out;
    }

    // ===== Image rendering =====

    public static Image image(ServerLevel level, InstrumentBlockEntity be, WeatherManager m) {
        InstrumentType type = be.type();
        boolean dual = type == InstrumentType.DUAL_POL_RADAR;
        double range = range(type);
        // The beam starts 1.5 blocks above the block's base.
        double rx = be.getBlockPos().getX() + 0.5, ry = be.getBlockPos().getY() + 1.5;
        double rz = be.getBlockPos().getZ() + 0.5;
        int n = SIZE;
        byte[] refl = new byte[n * n], vel = new byte[n * n];
        byte[] zdr = dual ? new byte[n * n] : new byte[0];
        byte[] cc = dual ? new byte[n * n] : new byte[0];
        // Each pixel covers 2·range/160 blocks, for example 30 blocks at range 2400.
        double cell = (2 * range) / n;
        // Image noise uses its own seed, independent of the per-radar seed in scan.
        long seed = m.seed() ^ 0xBEEF;

        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double x = rx - range + (i + 0.5) * cell;
                double z = rz - range + (j + 0.5) * cell;
                double dx = x - rx, dz = z - rz;
                double d = Math.sqrt(dx * dx + dz * dz);
                // The arrays are row-major, with i along x and j along z.
                int k = j * n + i;
                if (d > range) {
                    refl[k] = -1;   // out of range: nothing
                    continue;
                }
                // --- Reflectivity ---
                double p = Fields.precip(m, x, z);
                double hail = Fields.hail(m, x, z);
                double debris = debrisAt(m, x, z);
                double dbz = Fields.reflectivity(m, x, z);
                // Debris 0.5 forces at least 52.5 dBZ regardless of precipitation.
                if (debris > 0.05) dbz = Math.max(dbz, 40 + debris * 25);   // debris is BRIGHT
                // The detection threshold rises with range; weak returns drop
                // out, leaving only sparse clutter close to the radar.
                double minDbz = 5 + d / range * 10;
                // About 20% of gates within 60 blocks show 8 dBZ clutter, which clears the
                // threshold there; every other weak gate becomes 0.
                if (dbz < minDbz) dbz = d < 60 && Noise.hash01(seed, i, j) < 0.2 ? 8 : 0;
                // Quantize to packed dBZ*3.
                refl[k] = (byte) Math.round(Noise.clamp(dbz, 0, 80) * 3);

                // --- Radial velocity at this gate's altitude and azimuth ---
                double ground = m.groundHeight(x, z);
                Fields.Wind w = Fields.wind(m, x, ry + beamHeight(d), z, ground, TMP);
                // Guarding d < 1 avoids dividing by zero at the radar's own gate.
                double radial = d < 1 ? 0 : (w.u * dx + w.v * dz) / d;   // + = away from radar
                // This compares the already replaced dbz, so the 8 dBZ clutter gates get velocity
                // and zeroed gates get none.
                if (dbz < minDbz) {
                    vel[k] = 0;   // sparse gates carry no velocity data (NO DATA)
                } else {
                    // Nyquist-fold into ±60 m/s for the packed byte.
                    double folded = radial;
                    while (folded > 60) folded -= 120;
                    while (folded < -60) folded += 120;
                    // After folding the value lies within ±60, so ×2 fits a signed byte; for
                    // example 75 m/s folds to -45 and packs as -90.
                    vel[k] = (byte) Math.round(Noise.clamp(folded, -63.5, 63.5) * 2);
                }

                // --- Dual-pol: ZDR & CC ---
                if (dual) {
                    double z0, c0;
                    if (debris > 0.05) {
                        // debris: scattered Z_dr, low CC
                        z0 = (Noise.hash01(seed, i * 3, j) - 0.5) * 2.0;
                        c0 = 0.45 + 0.3 * Noise.hash01(seed, i, j * 3);
                    } else if (hail > 0.1) {
                        // Hail 0.5 gives -0.1 dB and CC 0.92.
                        z0 = 0.4 - hail;                 // hail pulls Z_dr down
                        c0 = 0.97 - hail * 0.1;
                    } else if (dbz >= minDbz) {
                        // rain: Z_dr grows with rain rate, near-uniform purity
                        z0 = 0.3 + 2.6 * Math.sqrt(p);
                        c0 = 0.985 + 0.01 * Noise.hash01(seed, i, j);
                    } else {
                        z0 = 0;
                        c0 = 0;   // no return: no estimate
                    }
                    // Z_dr is clamped to -2..6 dB, which packs to -40..120, and CC packs to
                    // 0..255, so CC must be read unsigned.
                    zdr[k] = (byte) Math.round(Noise.clamp(z0, -2, 6) * 20);
                    cc[k] = (byte) Math.round(Noise.clamp(c0, 0, 1) * 255);
                }
            }
        }

        // Marks from the detections + the text summary.
        List<Detection> dets = scan(level, be, m);
        float[] marks = new float[dets.size() * MARK_STRIDE];
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < dets.size(); i++) {
            Detection dt = dets.get(i);
            int o = i * MARK_STRIDE;
            marks[o] = dt.kind();
            // Mark positions are stored relative to the radar.
            marks[o + 1] = (float) (dt.x() - rx);
            marks[o + 2] = (float) (dt.z() - rz);
            marks[o + 3] = (float) dt.value();
            marks[o + 4] = (float) dt.mx();
            marks[o + 5] = (float) dt.mz();
            // Plain storm lines only while the list is short; other kinds always.
            if (dt.kind() != MARK_STORM || dets.size() < 12) {
                double dd = Math.hypot(dt.x() - rx, dt.z() - rz);
                lines.add(String.format(Locale.ROOT, "%s - %.0f blocks %s",
                        dt.text(), dd, Instruments.compass((Math.toDegrees(Math.atan2(dt.x() - rx,
                                -(dt.z() - rz))) + 360) % 360)));
            }
        }
        // With no detections the image carries no marks; a long list of plain storms is summed up
        // in one line.
        if (lines.isEmpty()) lines.add(dets.isEmpty() ? "No precipitation detected in range"
                : String.format(Locale.ROOT, "%d storms detected in range", dets.size()));
        return new Image(dual, (float) range, refl, vel, zdr, cc, marks, lines);
    }

    /** Debris index near any on-ground tornado carrying debris. */
    static double debrisAt(WeatherManager m, double x, double z) {
        double best = 0;
        for (TornadoState t : m.tornadoes()) {
            if (t.debris <= 0.01 || !t.onGround()) continue;
            // The debris footprint is at least 40 blocks, or 3.5 times the core radius if that is
            // larger.
            double r = Math.max(40, t.coreRadius * 3.5);
            double dsq = t.distSq(x, z);
            // The index falls off linearly from the center, so debris 0.8 reads 0.4 at half the
            // radius; the strongest tornado wins, not the sum.
            if (dsq < r * r) best = Math.max(best, t.debris * (1 - Math.sqrt(dsq) / r));
        }
        return best;
    }

    /** The detection text for a legendary tornado, chosen by its kind. */
    static String legendDetection(TornadoState t, double shear) {
        double width = t.coreRadius * 2.0F;   // max diameter, blocks
        // Kinds without a case fall back to the legend's name and the shear alone.
        return switch (t.kind) {
            case 2 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - El Reno: circulation %.0f blocks wide, shear ~%.0f m/s, subvortices much stronger", width, shear);
            case 4 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - Jarrell: slow-moving, stay sheltered, %.0f blocks wide, shear ~%.0f m/s", width, shear);
            case 6 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - Pilger: twin tornadoes side by side, this one %.0f blocks wide, shear ~%.0f m/s", width, shear);
            case 5 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - Joplin: rain-wrapped, not visible, %.0f blocks wide, shear ~%.0f m/s and rising fast", width, shear);
            case 7 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - Tri-State: fast-moving long-track tornado, %.0f blocks wide, %.0f m/s, shear ~%.0f m/s",
                    width, Math.hypot(t.vx, t.vz) / 0.05 / 0.32, shear);
            case 3 -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - Bridge Creek-Moore: winds over 300 mph possible, violent wedge %.0f blocks wide, shear ~%.0f m/s", width, shear);
            default -> String.format(Locale.ROOT,
                    "TORNADO EMERGENCY - %s: shear ~%.0f m/s", t.legendName(), shear);
        };
    }

    private Radar() {}
}
