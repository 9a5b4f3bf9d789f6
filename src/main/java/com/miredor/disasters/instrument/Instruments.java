/*
 * Turns the weather simulation into live instrument readings and panel text. read first rules out
 * disabled weather and a covered sky, then samples the atmosphere at the block centre. It writes
 * type-specific slots into the block entity's values array and updates accumulators and redstone
 * strength. If geomagnetic interference applies, it finally perturbs every slot. describe reads
 * the same array with the returned status and formats lines, so each type's slot layout in read
 * must match the slots describe formats. Small helpers map numbers to compass points, Beaufort
 * names, EF text, hail sizes and precipitation names.
 */
package com.miredor.disasters.instrument;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.PrecipType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;
import com.miredor.disasters.util.Noise;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Per-type live readings for the sensor suite. {@link #read} fills the
 * {@code float[]} on the block entity and reports a status code - OK,
 * obstructed (no line of sight to the sky), interference (geomagnetic,
 * adding noise to the readings), no weather (weather disabled), or
 * bad placement. {@link #describe} turns the readings into panel lines.
 */
public final class Instruments {

    /**
     * Status codes returned by read; describe turns OBSTRUCTED, NO_WEATHER and BAD_PLACEMENT into
     * a single explanatory line without touching the values.
     */
    public static final int OK = 0;
    public static final int OBSTRUCTED = 1;
    public static final int INTERFERENCE = 2;
    public static final int NO_WEATHER = 3;
    public static final int BAD_PLACEMENT = 4;

    private Instruments() {}

    /**
     * Checks the block above the instrument, so the instrument's own block never counts as cover.
     */
    public static boolean openSky(ServerLevel level, BlockPos pos) {
        return level.canSeeSky(pos.above());
    }

    /**
     * Scratch holder passed to every Fields.wind call in read, so no wind object is allocated per
     * reading.
     */
    private static final Fields.Wind TMP = new Fields.Wind();

    /**
     * Early returns leave the values array as it was; weather being disabled is checked before sky
     * access, so a covered instrument in a world without weather reports NO_WEATHER.
     */
    public static int read(ServerLevel level, InstrumentBlockEntity be) {
        InstrumentType type = be.type();
        BlockPos pos = be.getBlockPos();
        WeatherManager wm = WeatherManager.get(level);
        if (!wm.enabled()) return NO_WEATHER;
        if (type.needsSky && !openSky(level, pos)) return OBSTRUCTED;

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        float[] v = be.values;
        // Surface height ignoring leaves; wind is sampled at the lower of this and the
        // instrument's own height, so a sensor at y 80.5 over ground at 72 samples at 72.
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        Atmosphere.Sample a = wm.atmosphere().sample(x, z, new Atmosphere.Sample());

        switch (type) {
            case ANEMOMETER, TORNADO_PROBE -> {
                double height = Math.min(ground, y);
                Fields.Wind w = Fields.wind(wm, x, y + 1, z, height, TMP);
                double spd = w.horizontal();
                v[0] = (float) spd;
                // The stored peak decays 0.5% per reading unless beaten, e.g. peak 20 and current
                // 10 gives 19.9; the tornado probe then overwrites slot 1 with maxA, which never
                // decays.
                v[1] = Math.max(v[1] * 0.995f, (float) spd);
                v[2] = (float) (a.pressure + Fields.pressureAnomaly(wm, x, z));
                v[3] = (float) (a.tempC + Fields.temperatureAnomaly(wm, x, z));
                if (type == InstrumentType.TORNADO_PROBE) {
                    be.maxA = Math.max(be.maxA, (float) spd);
                    // A stored minimum of 0 is treated as unset, so the first reading seeds the
                    // minimum pressure.
                    be.minB = be.minB == 0 ? v[2] : Math.min(be.minB, v[2]);
                    v[1] = be.maxA;
                    v[4] = be.minB;
                }
                // Redstone is speed over 5, clamped to 0..15: 40 m/s gives 8, and 75 m/s or more
                // saturates.
                be.redstone = (int) Noise.clamp(spd / 5.0, 0, 15);
            }
            case WIND_VANE -> {
                Fields.Wind w = Fields.wind(wm, x, y + 1, z, Math.min(ground, y), TMP);
                double dir = Math.toDegrees(Math.atan2(-w.u, w.v));
                // atan2 yields -180..180; adding 360 and taking mod 360 maps this into 0..360, so
                // -90 becomes 270.
                v[0] = (float) ((dir + 360) % 360);
                v[1] = (float) w.horizontal();
            }
            case BAROMETER -> {
                // Pressure falls 0.12 hPa per block above sea level, e.g. 50 blocks up reads 6 hPa
                // lower; below sea level there is no correction.
                double altDrop = Math.max(0, y - level.getSeaLevel()) * 0.12;
                v[0] = (float) (a.pressure + Fields.pressureAnomaly(wm, x, z) - altDrop);
                v[1] = be.trend(0, 60);
            }
            case THERMOMETER -> {
                // Cools 0.006 C per block above the surface, so a sensor 100 blocks up reads 0.6 C
                // lower.
                double altCool = Math.max(0, y - ground) * 0.006;
                v[0] = (float) (a.tempC + Fields.temperatureAnomaly(wm, x, z) - altCool);
                v[1] = (float) a.dewpointC;
            }
            case HYGROMETER -> {
                double prec = Fields.precip(wm, x, z);
                // Humidity fraction to percent plus 30 per unit of precipitation, clamped to
                // 1..100: humidity 0.7 with precip 0.5 gives 85.
                v[0] = (float) Noise.clamp(a.humidity * 100.0 + prec * 30.0, 1, 100);
                v[1] = (float) a.dewpointC;
            }
            case RAIN_GAUGE -> {
                double prec = Fields.precip(wm, x, z);
                double rate = PrecipType.rate(prec);
                v[0] = (float) rate;
                boolean coldEnough = level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel());
                // The winter kind is only looked up when the biome is cold enough to snow;
                // otherwise 0 is passed.
                PrecipType pt = PrecipType.of(prec, coldEnough, coldEnough ? Fields.winterKind(wm, x, z) : 0);
                // Stored as a float ordinal; precipName rounds it back and falls back to NONE if
                // out of range.
                v[2] = pt.ordinal();
                // 72000 ticks is one hour at 20 ticks per second, so a 6 mm/h rate over a 100-tick
                // interval adds about 0.0083 mm; the total keeps growing in accum.
                be.accum += (float) (rate * be.intervalTicks() / 72000.0);
                v[1] = be.accum;
                be.redstone = (int) Noise.clamp(rate / 6.0, 0, 15);
            }
            case HAIL_SENSOR -> {
                double hail = Fields.hail(wm, x, z);
                // Values of 0.05 or less read as zero; otherwise hail times 10 is shown in cm, so
                // 0.3 reads 3 cm, a golf ball. accum counts readings with hail, not single
                // impacts.
                v[0] = (float) (hail > 0.05 ? hail * 10.0 : 0);
                if (hail > 0.05) be.accum += 1f;
                v[1] = be.accum;
            }
            case LIGHTNING_DETECTOR -> {
                // Base range of 1500 blocks, scaled by the server config.
                double range = 1500 * DDConfig.SERVER.instrumentRangeScale.get();
                double activity = 0;
                double nearest = -1, bearing = 0;
                for (SystemState s : wm.systems()) {
                    if (s.lightning < 0.03) continue;
                    double d = Math.sqrt(s.distSq(x, z));
                    // Systems are kept while their centre is within range plus their own radius,
                    // so large storms register from further away.
                    if (d > range + s.radius) continue;
                    activity += s.lightning * 12.0 *
                        Noise.smoothstep(range + s.radius, range * 0.3, d);
                    // Distance to a point 60% of the way out along the radius, clamped at 0 inside
                    // it; nearest stays -1 when nothing qualifies, which describe shows as no
                    // activity.
                    double edge = Math.max(0, d - s.radius * 0.6);
                    if (nearest < 0 || edge < nearest) {
                        nearest = edge;
                        // Bearing is measured clockwise from north (negative Z): a system directly
                        // north gives 0, one directly east (positive X) gives 90.
                        bearing = (Math.toDegrees(Math.atan2(s.x - x, -(s.z - z))) + 360) % 360;
                    }
                }
                v[0] = (float) activity;
                v[1] = (float) nearest;
                v[2] = (float) bearing;
                be.redstone = (int) Noise.clamp(activity, 0, 15);
            }
            // Radar.scan fills the values itself; the interference pass below still applies
            // afterwards.
            case DOPPLER_RADAR, DUAL_POL_RADAR -> Radar.scan(level, be, wm);
            case VISIBILITY_SENSOR -> v[0] = (float) (Fields.visibility(wm, x, z) * 10000.0);
            case FLOOD_GAUGE -> {
                double water = Fields.waterLevel(wm, x, z, level.getSeaLevel());
                // A NaN water level counts as no flooding; depth is measured from the block's Y,
                // and water directly above forces at least 1.
                double depth = Double.isNaN(water) ? 0 : Math.max(0, water - pos.getY());
                if (level.getFluidState(pos.above()).is(FluidTags.WATER)) depth = Math.max(depth, 1);
                // Computed before slot 0 is overwritten, so it is the change since the last
                // reading: 0.5 then 0.8 gives +0.3, shown as RISING.
                v[1] = (float) (depth - v[0]);
                v[0] = (float) depth;
                be.redstone = (int) Noise.clamp(depth * 4, 0, 15);
            }
            case SURGE_GAUGE -> {
                // Rejected more than 10 blocks above sea level or where the ocean fraction is
                // under 0.1.
                if (pos.getY() > level.getSeaLevel() + 10 ||
                    wm.atmosphere().oceanFraction(x, z) < 0.1) return BAD_PLACEMENT;
                double water = Fields.waterLevel(wm, x, z, level.getSeaLevel());
                double surge = Double.isNaN(water) ? 0 : water - level.getSeaLevel();
                v[1] = (float) (surge - v[0]);
                v[0] = (float) surge;
            }
            case SEISMOGRAPH -> {
                // Needs the block below to offer a sturdy upward face.
                if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
                    return BAD_PLACEMENT;
                double shaking = Fields.shaking(wm, x, z);
                v[0] = (float) (shaking * 0.8); // g
                // the strongest quake picks the last-quake estimate (slots 1 and 2)
                SystemState quake = null;
                // When no earthquake exists, slots 1 and 2 keep their previous values, so the last
                // estimate persists.
                for (SystemState s : wm.systems()) {
                    if (s.kind == SystemKind.EARTHQUAKE && (quake == null || s.p1 > quake.p1)) quake = s;
                }
                if (quake != null) {
                    double dist = Math.sqrt(quake.distSq(x, z));
                    // smeared/noisy magnitude and distance estimates
                    v[1] = (float) (quake.p1 + (Noise.hash01(quake.seed, pos.getX(), pos.getZ()) - 0.5) * 0.4);
                    v[2] = (float) (dist * (0.9 + 0.2 * Noise.hash01(quake.seed, pos.getZ(), pos.getX())));
                }
                be.redstone = (int) Noise.clamp(shaking * 15, 0, 15);
            }
            default -> {}
        }

        // geomagnetic interference: partially deceives the instrument
        if (SkyEvents.interference(level, pos)) {
            for (int i = 0; i < v.length; i++) {
                // Noise scales with abs(v + 5): a slot holding 10 can move by up to 6. Every slot
                // is perturbed and stays in the array, so later peak and delta calculations start
                // from the disturbed values.
                v[i] += (float) ((level.getRandom().nextDouble() - 0.5) * Math.abs(v[i] + 5f) * 0.8);
            }
            return INTERFERENCE;
        }
        return OK;
    }

    // ---- panel text ----

    public static String[] describe(InstrumentType type, float[] v, int status) {
        // Status lines replace the readings entirely; the placement message is chosen by
        // instrument type.
        if (status == OBSTRUCTED) return new String[] {"Needs a clear view of the sky"};
        if (status == NO_WEATHER) return new String[] {"No weather here"};
        if (status == BAD_PLACEMENT) return new String[] {type == InstrumentType.SEISMOGRAPH ?
            "Must stand on solid ground" : "Must be on the coast, near sea level"};

        String[] lines = switch (type) {
            case ANEMOMETER -> new String[] {
                fmt("Wind %.1f m/s (%.0f km/h)", v[0], v[0] * 3.6),
                fmt("Peak gust %.1f m/s", v[1]),
                beaufort(v[0])
            };
            case TORNADO_PROBE -> new String[] {
                fmt("Wind %.1f m/s", v[0]),
                fmt("Max recorded %.1f m/s (%s)", v[1], efText(v[1])),
                fmt("Pressure %.1f hPa (min %.1f)", v[2], v[4]),
                fmt("Temperature %.1f C", v[3])
            };
            case WIND_VANE -> new String[] {
                fmt("From %s (%.0f deg)", compass(v[0]), v[0]),
                fmt("Speed %.1f m/s", v[1])
            };
            case BAROMETER -> new String[] {
                fmt("%.1f hPa", v[0]),
                fmt("Trend %+.1f hPa / 3 h  %s", v[1],
                    v[1] < -3 ? "falling fast - storm likely" :
                    v[1] < -1 ? "falling" : v[1] > 1 ? "rising - clearing" : "steady")
            };
            case THERMOMETER -> new String[] {
                fmt("%.1f C (%.0f F)", v[0], v[0] * 9 / 5 + 32),
                fmt("Dewpoint %.1f C", v[1])
            };
            case HYGROMETER -> new String[] {
                fmt("Humidity %.0f%%", v[0]),
                fmt("Dewpoint %.1f C", v[1])
            };
            case RAIN_GAUGE -> new String[] {
                fmt("Rate %.1f mm/h  %s", v[0], precipName(v[2])),
                fmt("Total %.1f mm", v[1])
            };
            case HAIL_SENSOR -> new String[] {
                v[0] > 0 ? fmt("Hail %.1f cm  %s", v[0], hailName(v[0])) : "No hail",
                fmt("Impacts counted %.0f", v[1])
            };
            case LIGHTNING_DETECTOR -> new String[] {
                fmt("%.1f flashes / min", v[0]),
                v[1] >= 0 ? fmt("Nearest activity %.0f blocks %s", v[1], compass(v[2]))
                          : "No activity in range"
            };
            case VISIBILITY_SENSOR -> new String[] {
                fmt("Visibility %.0f m", v[0]),
                v[0] < 1000 ? "Poor" : v[0] < 4000 ? "Reduced" : "Good"
            };
            case FLOOD_GAUGE -> new String[] {
                fmt("Water %.2f m", v[0]),
                v[1] > 0.02 ? fmt("RISING %.2f m per reading", v[1]) :
                v[1] < -0.02 ? "Falling" : "Steady"
            };
            case SURGE_GAUGE -> new String[] {
                fmt("Surge %+.2f m", v[0]),
                v[1] > 0.02 ? "RISING" : v[1] < -0.02 ? "Falling" : "Steady"
            };
            case SEISMOGRAPH -> new String[] {
                fmt("Shaking %.2f g", v[0]),
                v[1] > 0 ? fmt("Last quake ~M%.1f, ~%.0f blocks away", v[1], v[2]) : "No quakes recorded"
            };
            default -> new String[0];
        };
        // Interference keeps the readings but prepends a warning line.
        if (status == INTERFERENCE) {
            String[] out = new String[lines.length + 1];
            out[0] = "! Geomagnetic interference - readings unreliable";
            System.arraycopy(lines, 0, out, 1, lines.length);
            return out;
        }
        return lines;
    }

    /**
     * Locale.ROOT keeps decimal points as dots whatever the server locale is.
     */
    static String fmt(String format, Object... a) { return String.format(Locale.ROOT, format, a); }

    public static String compass(double deg) {
        String[] dirs = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};
        // Sixteen 22.5-degree sectors; floorMod wraps the rounded index, so 350 degrees rounds to
        // 16 and maps back to N.
        return dirs[Math.floorMod(Math.round(deg / 22.5), 16)];
    }

    static String beaufort(double ms) {
        double[] lim = {0.5, 1.6, 3.4, 5.5, 8, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
        String[] name = {"Calm", "Light air", "Light breeze", "Gentle breeze", "Moderate breeze",
            "Fresh breeze", "Strong breeze", "Near gale", "Gale", "Strong gale", "Storm", "Violent storm", "Hurricane force"};
        int b = 0;
        while (b < lim.length && ms >= lim[b]) b++;
        return "Beaufort " + b + ": " + name[b];
    }

    static String efText(double gust) {
        int ef = Units.efFor(gust);
        // A negative EF value from Units.efFor means the gust is below EF0.
        return ef < 0 ? "below EF0" : "EF" + ef + "-level gust";
    }

    static String hailName(double cm) {
        return cm < 1 ? "pea" : cm < 2.5 ? "marble" : cm < 4.5 ? "golf ball" : cm < 7 ? "tennis ball" : "grapefruit";
    }

    public static String precipName(float idx) {
        int i = Math.round(idx);
        PrecipType pt = (i >= 0 && i < PrecipType.VALUES.length) ? PrecipType.VALUES[i] : PrecipType.NONE;
        return switch (pt) {
            case NONE -> "dry";
            case DRIZZLE -> "drizzle";
            case LIGHT_RAIN -> "light rain";
            case RAIN -> "moderate rain";
            case HEAVY_RAIN -> "heavy rain";
            case DOWNPOUR -> "downpour";
            case FREEZING_DRIZZLE -> "freezing drizzle";
            case FREEZING_RAIN -> "freezing rain";
            case SLEET -> "sleet";
            case WINTRY_MIX -> "rain and snow";
            case LIGHT_SNOW -> "light snow";
            case SNOW -> "snow";
            case HEAVY_SNOW -> "heavy snow";
        };
    }

    /** nearest tornado within range, or null if none */
    public static TornadoState nearestTornado(WeatherManager wm, double x, double z, double range) {
        TornadoState best = null;
        double bd = range * range;
        for (TornadoState t : wm.tornadoes()) {
            double d = t.distSq(x, z);
            if (d < bd) { bd = d; best = t; }
        }
        return best;
    }
}
