/*
 * Builds forecast reports and balloon soundings for an instrument station from the simulated
 * weather. skill scores the instruments near the station. run uses that score to perturb
 * environment readings and to blur track extrapolations for each system in range, turns the
 * results into rain, severe and tornado chances, and raises area watches through Warnings. run
 * adds its packed tracks to a list the caller supplies, while sounding returns its own flat float
 * array. Forecast noise is seeded from the world seed, the station position and the game minute,
 * so repeated runs at one station within a minute give the same result.
 */
package com.miredor.disasters.instrument;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Forecast runs, soundings and the forecast skill of an instrument station.
 * Track and sounding data are packed into flat arrays for the client.
 */
public final class Forecast {

    public static final int STEPS = 6;
    public static final int STEP_MINUTES = 2;  // look-ahead per step
    /**
     * Each system's track is a header of three floats (kind ordinal, cell type ordinal, strength)
     * followed by three floats per step (x offset, z offset, cone width), so 3 + 6 * 3 = 21
     * floats.
     */
    public static final int TRACK_STRIDE = 3 + STEPS * 3;
    public static final int LEVELS = 13;
    /**
     * Per level: height in km, temperature, dewpoint, then the u and v wind components.
     */
    public static final int LEVEL_STRIDE = 5;
    /**
     * Written after the levels: CAPE, a derived LCL/CAPE index, LCL height, shear, helicity and
     * the precipitable-water sum.
     */
    public static final int INDICES = 6;

    private Forecast() {}

    /** Skill from the nearby instruments: distinct working sensors, a radar and a recent sounding. */
    public static double skill(ServerLevel level, InstrumentBlockEntity computer) {
        BlockPos c = computer.getBlockPos();
        int sensors = 0;
        boolean radar = false;
        boolean sounding = false;
        // Indexed by type ordinal, so each sensor type counts once even when several copies stand
        // nearby.
        boolean[] seen = new boolean[InstrumentType.values().length];
        for (InstrumentBlockEntity be : StationLogic.nearby(level, c, 24)) {
            InstrumentType t = be.type();
            if (t.isRadar()) {
                radar = true;
            } else if (t == InstrumentType.BALLOON_LAUNCHER) {
                // A launcher counts only if its sounding is usable and it launched within the last
                // 24000 ticks; the |= keeps the flag set once any launcher qualifies.
                sounding |= be.usableSounding() && level.getGameTime() - be.lastLaunch < 24_000L;
            } else if (t.isSensor() && !seen[t.ordinal()] && be.status == 0) {
                seen[t.ordinal()] = true;
                sensors++;
            }
        }
        // Example: four distinct working sensors and a radar give 0.25 + 0.24 + 0.2 = 0.69. With
        // six sensors, a radar and a sounding the sum is 1.01, which is clamped to 1.0.
        return Math.min(1.0, 0.25 + Math.min(6, sensors) * 0.06 + (radar ? 0.2 : 0.0) + (sounding ? 0.2 : 0.0));
    }

    /** Run a forecast and return its report; also appends the packed system tracks to {@code tracks}. */
    public static List<String> run(ServerLevel level, InstrumentBlockEntity computer, List<Float> tracks) {
        WeatherManager m = WeatherManager.get(level);
        List<String> lines = new ArrayList<>();
        // Returns a one-line report and leaves tracks untouched.
        if (!m.enabled()) {
            lines.add("No simulated weather in this dimension.");
            return lines;
        }
        double skill = skill(level, computer);
        double sx = computer.getBlockPos().getX() + 0.5;
        double sz = computer.getBlockPos().getZ() + 0.5;
        double range = 3200.0 * DDConfig.SERVER.instrumentRangeScale.get();
        // XORing in the packed position makes each station's noise differ. slot advances every
        // 1200 ticks, which keeps the noise fixed within a game minute.
        long seed = m.seed() ^ computer.getBlockPos().asLong();
        long slot = level.getGameTime() / 1200L;  // a fresh run each minute

        Atmosphere.Sample env = m.atmosphere().sample(sx, sz, new Atmosphere.Sample());
        lines.add(String.format(Locale.ROOT, "Forecast skill %.0f%% (%s)", skill * 100,
            skill < 0.45 ? "add sensors, a radar and balloon soundings"
                    : skill < 0.8 ? "good" : "excellent"));
        // At skill 0.69, err is 0.155, so a hash of 0.9 scales a reading by 1 + 0.4 * 0.155, about
        // 1.062. At full skill the readings are exact.
        double err = (1.0 - skill) * 0.5;
        double cape = env.cape * (1.0 + (Noise.hash01(seed, 1, (int) slot) - 0.5) * err);
        double shear = env.shear * (1.0 + (Noise.hash01(seed, 2, (int) slot) - 0.5) * err);
        double srh = env.helicity * (1.0 + (Noise.hash01(seed, 3, (int) slot) - 0.5) * err);
        lines.add(String.format(Locale.ROOT, "Instability %.0f J/kg, shear %.0f m/s, helicity %.0f m2/s2",
            cape, shear, srh));
        // Because the ramps are multiplied, both CAPE and shear must be present for a nonzero
        // score.
        double severeIngredients = Noise.smoothstep(500, 2500, cape) * Noise.smoothstep(8, 25, shear);
        // The LCL ramp's edges are reversed, so lower cloud bases score higher: 1 at 700 m, 0 at
        // 1800 m.
        double tornadoIngredients = severeIngredients * Noise.smoothstep(80, 350, srh)
                * Noise.smoothstep(1800, 700, env.lclHeight);

        double rainChance = 0.0;
        double severeChance = 0.0;
        double tornadoChance = 0.0;
        String nextEvent = null;
        // Starts at MAX_VALUE so the first qualifying storm always sets the next event.
        double nextEta = Double.MAX_VALUE;

        for (SystemState s : m.systems()) {
            double d = Math.sqrt(s.distSq(sx, sz));
            // Systems beyond the range plus their own radius are skipped entirely and add no
            // track.
            if (d > range + s.radius) continue;
            // Tropical cyclones report p3 as their strength; other kinds use intensity.
            float strength = s.kind == SystemKind.TROPICAL_CYCLONE ? s.p3 : s.intensity;
            tracks.add((float) s.kind.ordinal());
            tracks.add((float) (s.cellType == null ? 0 : s.cellType.ordinal()));
            tracks.add(strength);

            // extrapolate the centre, blur the future cone with imperfect skill
            double closest = Double.MAX_VALUE;
            double closestT = 0.0;
            for (int i = 0; i < STEPS; i++) {
                double minutes = (i + 1) * (double) STEP_MINUTES;
                // The sideways error grows with lead time and missing skill. At skill 0.5 and 12
                // minutes its magnitude is at most 0.5 * 0.5 * 12 * 40 = 120 blocks.
                double drift = (Noise.hash01(seed, s.id * 31 + i, (int) slot) - 0.5) * (1.0 - skill) * minutes * 40.0;
                // Velocity is multiplied by 1200 ticks per minute. The drift is applied along the
                // unit perpendicular (-vz, vx) / |v|, and the 1e-6 floor keeps a stationary system
                // from dividing by zero, which leaves its drift at zero.
                double px = s.x + s.vx * minutes * 1200.0 - (s.vz / Math.max(1e-6, Math.hypot(s.vx, s.vz))) * drift;
                double pz = s.z + s.vz * minutes * 1200.0 + (s.vx / Math.max(1e-6, Math.hypot(s.vx, s.vz))) * drift;
                // Example: a radius of 400 at the first step (2 min) with full skill gives 200 + 2
                // * 25 = 250 blocks.
                double cone = s.radius * 0.5 + minutes * (25.0 + 90.0 * (1.0 - skill));
                tracks.add((float) (px - sx));
                tracks.add((float) (pz - sz));
                tracks.add((float) cone);
                // A negative dd means half the cone width reaches past the system's edge onto the
                // station.
                double dd = Math.hypot(px - sx, pz - sz) - s.radius - cone * 0.5;
                if (dd < closest) {
                    closest = dd;
                    closestT = minutes;
                }
            }
            // The smoothstep edges are reversed: hit is 1 at a gap of 0 and falls to 0 at a gap of
            // two radii.
            double hit = closest <= 0 ? 1.0 : Noise.smoothstep(s.radius * 2.0f, 0.0, closest);
            // A station already inside the system is a certain hit, happening now.
            if (d < s.radius) {
                hit = 1.0;
                closestT = 0.0;
            }

            switch (s.kind) {
                case STORM_CELL -> {
                    // Stage 0 cells cap the rain chance at 0.5.
                    rainChance = Math.max(rainChance, hit * (s.stage == 0 ? 0.5 : 0.95));
                    double sev = s.cellType == CellType.SUPERCELL ? 0.8
                        : s.cellType == CellType.SQUALL_SEGMENT ? 0.65
                        : s.cellType == CellType.MULTICELL ? 0.4 : 0.1;
                    // The ingredients are floored at 0.3, so a strong cell still scores in a poor
                    // environment; intensity is scaled by 1.3 and capped at 1.
                    severeChance = Math.max(severeChance, hit * sev * Math.max(0.3, severeIngredients)
                        * Math.min(1.0, s.intensity * 1.3));
                    if (s.cellType == CellType.SUPERCELL || s.cellType == CellType.SQUALL_SEGMENT) {
                        // Tornado ingredients are sampled at the storm's own position, not at the
                        // station.
                        Atmosphere.Sample at = m.atmosphere().sample(s.x, s.z, new Atmosphere.Sample());
                        double ing = Noise.smoothstep(80, 350, at.helicity)
                            * Noise.smoothstep(1800, 700, at.lclHeight) * Noise.smoothstep(500, 2500, at.cape);
                        tornadoChance = Math.max(tornadoChance, hit * ing
                            * (s.cellType == CellType.SUPERCELL ? 0.45 : 0.15));
                        // warnings come alive as the parent storm approaches
                        if (ing > 0.35 && d < range * 0.7) {
                            Warnings.watch(level, "tornado_watch", s.x + s.vx * 6000, s.z + s.vz * 6000,
                                s.radius + 1400.0f, "TORNADO WATCH - conditions favour tornadoes in this area.",
                                12_000L);
                        } else if (sev * s.intensity > 0.35 && d < range * 0.7) {
                            Warnings.watch(level, "severe_watch", s.x + s.vx * 6000, s.z + s.vz * 6000,
                                s.radius + 1200.0f, "SEVERE THUNDERSTORM WATCH - large hail and damaging winds possible.",
                                12_000L);
                        }
                    }
                    // The earliest storm with hit above 0.3 names the next event; on a tie the
                    // first one found is kept.
                    if (hit > 0.3 && closestT < nextEta) {
                        nextEta = closestT;
                        nextEvent = s.cellType == CellType.SUPERCELL ? "Supercell thunderstorm"
                            : s.cellType == CellType.SQUALL_SEGMENT ? "Squall line"
                            : s.stage == 0 ? "Developing shower" : "Thunderstorm";
                    }
                }
                case TROPICAL_CYCLONE -> {
                    rainChance = Math.max(rainChance, hit);
                    severeChance = Math.max(severeChance, hit * Noise.smoothstep(17, 40, s.p3));
                    // atan2(dx, -dz) gives 0 degrees for a cyclone to the north (negative z) and
                    // 90 for one to the east; adding 360 and taking mod 360 maps the result into
                    // 0..360.
                    lines.add(String.format(Locale.ROOT, "%s: %s, closest approach ~%.0f blocks in ~%.0f min",
                        CycloneLogic.describe(s),
                        Instruments.compass((Math.toDegrees(Math.atan2(s.x - sx, -(s.z - sz))) + 360) % 360),
                        Math.max(0.0, closest), closestT));
                    // The hurricane threshold is checked first, so a strong cyclone never also
                    // raises the tropical storm watch. closest may be negative when the cone
                    // overlaps the station.
                    if (s.p3 >= 33 && closest < 1500) {
                        Warnings.watch(level, "hurricane_watch", sx, sz, 2000.0,
                            "HURRICANE WATCH - hurricane conditions possible within the hour.", 24_000L);
                    } else if (s.p3 >= 17 && closest < 1200) {
                        Warnings.watch(level, "tropical_watch", sx, sz, 1600.0,
                            "TROPICAL STORM WATCH - tropical storm conditions possible.", 24_000L);
                    }
                }
                // These kinds add only a report line and never change the three chances.
                case BLIZZARD, SANDSTORM, HEATWAVE, DROUGHT, FLOOD, WILDFIRE -> {
                    if (hit > 0.2) {
                        lines.add(String.format(Locale.ROOT, "%s %s", pretty(s.kind),
                            d < s.radius ? "in progress here"
                                : String.format(Locale.ROOT, "expected in ~%.0f min (%.0f%%)", closestT, hit * 100)));
                        if (s.kind == SystemKind.BLIZZARD || s.kind == SystemKind.FLOOD) {
                            // The watch id comes from the kind name, for example "blizzard_watch".
                            Warnings.watch(level, s.kind.name().toLowerCase(Locale.ROOT) + "_watch",
                                s.x, s.z, s.radius + 600.0f,
                                pretty(s.kind).toUpperCase(Locale.ROOT) + " WATCH", 12_000L);
                        }
                    }
                }
                default -> { }
            }
        }

        // Inserted at index 1, directly after the skill line, which pushes the instability line
        // down. Caps: rain 99, severe 95, tornado 80.
        lines.add(1, String.format(Locale.ROOT, "Next 12 min: rain %.0f%%, severe storms %.0f%%, tornado %.0f%%",
            Math.min(99.0, rainChance * 100), Math.min(95.0, severeChance * 100),
            Math.min(80.0, tornadoChance * 100)));
        if (nextEvent != null) {
            // Index 2 places this line right below the chances line added just before.
            lines.add(2, nextEta <= 0 ? nextEvent + " overhead now"
                : String.format(Locale.ROOT, "%s arriving in ~%.0f min", nextEvent, nextEta));
        }
        lines.add(String.format(Locale.ROOT, "Severe ingredients %s, tornado ingredients %s",
            level(severeIngredients), level(tornadoIngredients)));
        lines.add(String.format(Locale.ROOT, "Season: %s", seasonName(m.atmosphere())));
        return lines;
    }

    private static String level(double v) {
        // Example: 0.45 is "moderate", and exactly 0.6 is still "moderate".
        return v > 0.6 ? "HIGH" : v > 0.3 ? "moderate" : v > 0.1 ? "low" : "none";
    }

    static String pretty(SystemKind k) {
        String s = k.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // For example, TROPICAL_CYCLONE becomes "Tropical cyclone".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String seasonName(Atmosphere a) {
        int s = a.season();
        // A negative season means seasons are off; indices above 3 are clamped to winter.
        return s < 0 ? "no seasons" : new String[] {"spring", "summer", "autumn", "winter"}[Math.min(3, s)];
    }

    /** Launch a sounding: 13 levels, 0..12 km, plus six derived indices, packed for the client. */
    public static float[] sounding(ServerLevel level, InstrumentBlockEntity launcher) {
        WeatherManager m = WeatherManager.get(level);
        double x = launcher.getBlockPos().getX() + 0.5;
        double z = launcher.getBlockPos().getZ() + 0.5;
        Atmosphere.Sample env = m.atmosphere().sample(x, z, new Atmosphere.Sample());
        // Only the surface temperature gets the local anomaly; the dewpoint does not.
        double t0 = env.tempC + Fields.temperatureAnomaly(m, x, z);
        double td0 = env.dewpointC;
        // Floored at 0.2 km so the profile always has a shallow dry-adiabatic layer.
        double lclKm = Math.max(0.2, env.lclHeight / 1000.0);
        double ground = launcher.getBlockPos().getY();
        Fields.Wind w = Fields.wind(m, x, ground + 10, z, ground, new Fields.Wind());
        double su = w.u, sv = w.v;
        // deep-layer winds approximate the local steering current; veering with height
        // adds the hodograph curve that storm-relative helicity needs
        double tu = env.steerU * 1.6, tv = env.steerV * 1.6;
        // Example: a helicity of 200 gives a 50 degree turn at the ground, fading to zero at 6 km.
        double turn = Math.toRadians(Noise.clamp(env.helicity / 4.0, 0.0, 90.0));
        // Seeded by game time, so each launch tick draws fresh jitter.
        long seed = m.seed() ^ level.getGameTime();
        float[] out = new float[LEVELS * LEVEL_STRIDE + INDICES];
        double pw = 0.0;
        for (int i = 0; i < LEVELS; i++) {
            double hkm = i;
            // The profile cools 9.8 C/km below the LCL and 6.2 C/km above it. With t0 = 30 and an
            // LCL of 1.5 km, 3 km gives 30 - 14.7 - 9.3 = 6.0.
            double t = hkm <= lclKm ? t0 - 9.8 * hkm : t0 - 9.8 * lclKm - 6.2 * (hkm - lclKm);
            // Only the 12 km level lies above 11 km, so it alone can be floored at -56.
            if (hkm > 11) {
                t = Math.max(t, -56.0);  // tropopause
            }
            // The dewpoint falls 1.8 C/km below the LCL and faster above it, with extra drying in
            // proportion to the missing humidity.
            double td = hkm <= lclKm ? td0 - 1.8 * hkm
                : Math.min(t, td0 - 1.8 * lclKm - (6.2 + (3.0 * (hkm - lclKm) / 6.0)) * (hkm - lclKm))
                    - Math.max(0.0, hkm - lclKm) * 1.5 * (1.0 - env.humidity);
            td = Math.min(td, t);
            // f blends from the surface wind at 0 km to the steering target at 6 km and above.
            double f = Math.min(1.0, hkm / 6.0);
            double ang = turn * (1.0 - f);
            double bu = su + (tu - su) * f;
            double bv = sv + (tv - sv) * f;
            // Rotates the blended wind counterclockwise by ang, which shrinks with height.
            double u = bu * Math.cos(ang) - bv * Math.sin(ang);
            double v = bu * Math.sin(ang) + bv * Math.cos(ang);
            int o = i * LEVEL_STRIDE;
            out[o] = (float) hkm;
            // Jitter spans up to 0.6 C of temperature, 0.8 C of dewpoint and 1 unit of each wind
            // component.
            out[o + 1] = (float) (t + (Noise.hash01(seed, i, 1) - 0.5) * 0.6);
            out[o + 2] = (float) (td + (Noise.hash01(seed, i, 2) - 0.5) * 0.8);
            out[o + 3] = (float) (u + (Noise.hash01(seed, i, 3) - 0.5));
            out[o + 4] = (float) (v + (Noise.hash01(seed, i, 4) - 0.5));
            // The Magnus form gives saturation vapour pressure in hPa at the unjittered dewpoint;
            // each level adds 0.6 times that to the precipitable-water figure.
            pw += Math.max(0.0, 6.1 * Math.exp(17.27 * td / (td + 237.3))) * 0.6;
        }
        int o = LEVELS * LEVEL_STRIDE;
        out[o] = (float) env.cape;
        // Example: an LCL of 800 m with zero CAPE gives 25, and 1500 J/kg at the same LCL brings
        // it down to 0.
        out[o + 1] = (float) Math.max(0.0, 25.0 + (env.lclHeight - 800.0) / 20.0 - env.cape / 60.0);
        out[o + 2] = (float) env.lclHeight;
        out[o + 3] = (float) env.shear;
        out[o + 4] = (float) env.helicity;
        out[o + 5] = (float) pw;
        return out;
    }
}
