/*
 * Decides, once per call for each non-spectator player, whether new disaster systems start nearby.
 * Each call updates two decaying rainfall totals per player, and these gate flash floods, river
 * floods and landslides, while heatwaves, droughts and earthquakes depend on the sampled climate
 * and chance. count() keeps a new system of a kind from spawning within a set distance of one
 * already running. Storm cells can spawn downbursts, lightning can start wildfires, and a strong
 * enough quake can cascade into a tsunami and landslides. Candidate positions come from random
 * sampling of loaded columns only.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Probabilistic disaster and terrain event sources, polled per player.
 */
public final class Triggers {

    private Triggers() {}

    /**
     * Per-player rainfall totals keyed by UUID: RAIN is short term and LONG_RAIN long term; both
     * are reset to 0 after the flood they trigger spawns.
     */
    private static final Object2DoubleOpenHashMap<UUID>
            RAIN = new Object2DoubleOpenHashMap<>(),
            LONG_RAIN = new Object2DoubleOpenHashMap<>();


    /**
     * Counts systems of the given kind whose squared distance is strictly below dist squared; the
     * radius is horizontal only.
     */
    static int count(WeatherManager m, SystemKind kind, double x, double z, double dist) {
        int n = 0;
        for (SystemState s : m.systems()) {
            if (s.kind == kind && s.distSq(x, z) < dist * dist) n++;
        }
        return n;
    }

    public static void check(ServerLevel level, WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        RandomSource r = m.random();
        Atmosphere atmo = m.atmosphere();

        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            double px = p.getX(), pz = p.getZ();
            var env = atmo.sample(px, pz, new Atmosphere.Sample());
            double precip = Fields.precip(m, px, pz);
            // per-player decaying rainfall totals, short and long term
            double rain = RAIN.getDouble(p.getUUID()) * 0.97 + precip;
            double longRain = LONG_RAIN.getDouble(p.getUUID()) * 0.995 + precip * 0.5;
            RAIN.put(p.getUUID(), rain);
            LONG_RAIN.put(p.getUUID(), longRain);

            // The season value must not be 3 and doubles the odds when it is 1; no heatwave may
            // already lie within 4000 blocks.
            if (cfg.heatwaves.enabled.get() && env.tempC > 28 && atmo.season() != 3
                    && count(m, SystemKind.HEATWAVE, px, pz, 4000) == 0
                    && r.nextDouble() < 0.004 * cfg.heatwaves.frequency.get()
                        * (atmo.season() == 1 ? 2.0 : 1.0)) {
                // The new system's centre is scattered around the player with a standard deviation
                // of 600 blocks.
                m.addSystem(DisasterLogic.newHeatwave(m, px + r.nextGaussian() * 600,
                        pz + r.nextGaussian() * 600, env, r));
            }

            // Droughts look at longRain only, so a brief shower barely delays them; the new centre
            // scatters with a deviation of 800.
            if (cfg.droughts.enabled.get() && env.dryness > 0.45 && longRain < 1.0
                    && count(m, SystemKind.DROUGHT, px, pz, 5000) == 0
                    && r.nextDouble() < 0.0025 * cfg.droughts.frequency.get()) {
                m.addSystem(DisasterLogic.newDrought(m, px + r.nextGaussian() * 800,
                        pz + r.nextGaussian() * 800, env, r));
            }

            if (cfg.flashFloods.enabled.get() && rain > 14
                    && count(m, SystemKind.FLOOD, px, pz, 300) == 0
                    && r.nextDouble() < 0.25 * cfg.flashFloods.frequency.get()) {
                // A flood starts only if lowestNear finds a column at least 3 blocks below the
                // player.
                var low = lowestNear(level, p.blockPosition(), 70, r);
                if (low != null) {
                    m.addSystem(DisasterLogic.newFlood(m, low.getX() + 0.5, low.getZ() + 0.5,
                            low.getY(), true, r));
                    RAIN.put(p.getUUID(), 0);
                }
            }

            if (cfg.riverFloods.enabled.get() && longRain > 40
                    && count(m, SystemKind.FLOOD, px, pz, 600) == 0
                    && r.nextDouble() < 0.1 * cfg.riverFloods.frequency.get()) {
                var riverStart = nearestRiver(level, p.blockPosition(), r);
                if (riverStart != null) {
                    // River floods start one block below sea level at the river column found,
                    // unlike flash floods, which use the surface height of the low point.
                    m.addSystem(DisasterLogic.newFlood(m, riverStart.getX() + 0.5,
                            riverStart.getZ() + 0.5, level.getSeaLevel() - 1, false, r));
                    LONG_RAIN.put(p.getUUID(), 0);
                }
            }

            // The magnitude is 3 minus 1.1 times log10 of (1 - u), with u uniform in [0, 1), so it
            // is at least 3 and each further 1.1 is ten times rarer (u = 0.9 gives 4.1). It is
            // capped at 3 + 5.5 × maxSeverity, which is 8.5 at severity 1.
            if (cfg.earthquakes.enabled.get()
                    && r.nextDouble() < 0.0006 * cfg.earthquakes.frequency.get()
                    && count(m, SystemKind.EARTHQUAKE, px, pz, 4000) == 0) {
                // magnitude from 3.0 up to the configured cap, epicentre 150-1550 blocks away
                double mag = Math.min(3.0 + 5.5 * cfg.earthquakes.maxSeverity.get(),
                        3.0 - Math.log(1 - r.nextDouble()) / Math.log(10) * 1.1);
                double ang = r.nextDouble() * Math.PI * 2, d = 150 + r.nextDouble() * 1400;
                double ex = px + Math.cos(ang) * d, ez = pz + Math.sin(ang) * d;
                quake(level, m, ex, ez, mag, r);
            }

            // Either a wet short-term or a wet long-term total qualifies; the slide size is drawn
            // between 0.5 and 1.
            if (cfg.landslides.enabled.get() && (rain > 10 || longRain > 30)
                    && r.nextDouble() < 0.06 * cfg.landslides.frequency.get()) {
                trySlide(level, m, p.blockPosition(), 48, 0.5 + 0.5 * r.nextDouble(), r);
            }
        }

        if (cfg.downbursts.enabled.get()) {
            // Iterates over a snapshot, so downbursts added inside the loop are not themselves
            // examined.
            for (SystemState s : List.copyOf(m.systems())) {
                // Only cells whose stage equals 2, that are not cumulus, with precip above 0.5 and
                // no downburst already within the cell's radius.
                if (s.kind == SystemKind.STORM_CELL && s.stage == 2 && s.precip > 0.5
                        && s.cellType != CellType.CUMULUS
                        && r.nextDouble() < 0.02 * cfg.downbursts.frequency.get()
                        && count(m, SystemKind.DOWNBURST, s.x, s.z, s.radius) == 0) {
                    // spawn slightly ahead of the cell centre along its heading
                    m.addSystem(DisasterLogic.newDownburst(m,
                            s.x + s.dirX * s.radius * 0.1, s.z + s.dirZ * s.radius * 0.1,
                            s.vx, s.vz, r));
                }
            }
        }
    }

    /** A lightning strike on dry ground may start a wildfire. */
    public static void onLightning(ServerLevel level, WeatherManager m, BlockPos target) {
        var cfg = DDConfig.SERVER.wildfires;
        if (!cfg.enabled.get()) return;
        var env = m.atmosphere().sample(target.getX(), target.getZ(), new Atmosphere.Sample());
        // Dryness is the larger of the climate value and the drought hazard, so an active drought
        // can make wet-climate ground burnable.
        double dry = Math.max(env.dryness, Hazards.drought(m, target.getX(), target.getZ()));
        // Chance is (dry - 0.45) × 0.5 × frequency, so dry = 0.8 gives 0.175 × frequency, and it
        // never falls below 0.025 × frequency since dry must exceed 0.5.
        if (dry > 0.5 && Fields.precip(m, target.getX(), target.getZ()) < 0.35
                && count(m, SystemKind.WILDFIRE, target.getX(), target.getZ(), 300) == 0
                && m.random().nextDouble() < (dry - 0.45) * 0.5 * cfg.frequency.get()) {
            m.addSystem(DisasterLogic.newWildfire(m, target.getX() + 0.5, target.getZ() + 0.5,
                    env, m.random()));
        }
    }

    // ---------- quake cascades ----------

    public static void quake(ServerLevel level, WeatherManager m, double x, double z,
                             double magnitude, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        m.addSystem(DisasterLogic.newEarthquake(m, x, z, magnitude, r));
        var c = m.atmosphere().climate(x, z);
        // A tsunami needs magnitude 7 or more and deep ocean at the epicentre.
        if (cfg.tsunamis.enabled.get() && magnitude >= 7.0 && c.deepOcean()) {
            m.addSystem(DisasterLogic.newTsunami(m, x, z, magnitude, r));
        }
        if (cfg.landslides.enabled.get() && magnitude >= 5.0) {
            for (var p : level.players()) {
                // Only horizontal distance counts, since the player's own Y is used; the radius 60
                // × 2^(mag - 3) is 240 blocks at magnitude 5 and 960 at magnitude 7.
                if (p.distanceToSqr(x, p.getY(), z) < Math.pow(60 * Math.pow(2, magnitude - 3), 2)) {
                    // Size (mag - 4) / 3 gives about 0.33 at magnitude 5 and reaches the cap of 1
                    // at magnitude 7.
                    trySlide(level, m, p.blockPosition(), 64, Math.min(1, (magnitude - 4) / 3), r);
                }
            }
        }
    }

    // ---------- landslides ----------

    public static boolean trySlide(ServerLevel level, WeatherManager m, BlockPos around,
                                   int range, double size, RandomSource r) {
        // Tries up to 24 random columns within range of around, spawns at most one landslide and
        // returns whether it did.
        for (int i = 0; i < 24; i++) {
            int x = around.getX() + r.nextInt(range * 2 + 1) - range;
            int z = around.getZ() + r.nextInt(range * 2 + 1) - range;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // steepest drop towards the four neighbours 4 blocks away
            int best = 0, bdx = 0, bdz = 0;
            // Compares the surface, ignoring leaves, with the four columns 4 blocks away;
            // neighbours in unloaded chunks are skipped, and the steepest positive drop gives the
            // slide direction.
            for (int[] o : new int[][]{{4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
                if (!level.hasChunk((x + o[0]) >> 4, (z + o[1]) >> 4)) continue;
                int drop = h - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x + o[0], z + o[1]);
                if (drop > best) { best = drop; bdx = o[0]; bdz = o[1]; }
            }
            // A drop of at least 6 blocks over those 4 is needed; otherwise the next column is
            // tried.
            if (best >= 6) {
                m.addSystem(DisasterLogic.newLandslide(m, x + 0.5, z + 0.5, h, bdx, bdz, size, r));
                return true;
            }
        }
        return false;
    }

    // ---------- helpers ----------

    private static BlockPos lowestNear(ServerLevel level, BlockPos around, int range, RandomSource r) {
        BlockPos best = null;
        int bestY = Integer.MAX_VALUE;
        // Keeps the lowest of up to 40 random loaded columns, the first one found on ties.
        for (int i = 0; i < 40; i++) {
            int x = around.getX() + r.nextInt(range * 2 + 1) - range;
            int z = around.getZ() + r.nextInt(range * 2 + 1) - range;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y < bestY) { bestY = y; best = new BlockPos(x, y, z); }
        }
        // Returns null when nothing was sampled or the low point is less than 3 blocks below
        // around.
        return best != null && around.getY() - bestY >= 3 ? best : null;
    }

    private static BlockPos nearestRiver(ServerLevel level, BlockPos around, RandomSource r) {
        // Returns the first of up to 30 random columns within 200 blocks whose biome at sea level
        // is tagged as a river, not the closest one.
        for (int i = 0; i < 30; i++) {
            int x = around.getX() + r.nextInt(401) - 200;
            int z = around.getZ() + r.nextInt(401) - 200;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            var p = new BlockPos(x, level.getSeaLevel(), z);
            if (level.getBiome(p).is(BiomeTags.IS_RIVER)) return p;
        }
        return null;
    }
}
