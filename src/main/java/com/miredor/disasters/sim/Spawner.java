package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormSpawnMode;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.RainStyle;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * Director: decides WHEN and WHERE new systems appear around players.
 */
public final class Spawner {
    private Spawner() {}

    public static void spawnTick(WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        List<ServerPlayer> players = m.level().players();
        if (players.isEmpty()) return;
        RandomSource r = m.random();
        double simR = cfg.simulationRadius.get();
        // Only one player per cluster (players within 1200 blocks of an already handled one
        // are skipped) gets a spawn pass.
        List<ServerPlayer> handled = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            boolean clustered = false;
            for (ServerPlayer h : handled) {
                // Compares squared distances, so 1200 blocks becomes 1,440,000 and no square root
                // is needed.
                if (h.distanceToSqr(p) < 1200.0 * 1200.0) { clustered = true; break; }
            }
            if (clustered) continue;
            handled.add(p);
            // Returns rather than continues: once the global cap is reached, no later player gets
            // a pass this tick.
            if (m.systems().size() >= cfg.maxActiveSystems.get()) return;
            spawnNear(m, p, r, simR);
        }
    }

    /** Whether a system counts against the storm cap near players. Cumulus cells count
     *  only when their p2 does not mark them as cumulus; rain systems count when their
     *  rain style is a storm; cyclones, blizzards and sandstorms always count. */
    public static boolean countsAsStorm(SystemState s) {
        return switch (s.kind) {
            case STORM_CELL -> s.cellType != CellType.CUMULUS
                    || (int) s.p2 != CellType.CUMULUS.ordinal();
            case RAIN_SYSTEM -> RainStyle.of(s).storm();
            case TROPICAL_CYCLONE, BLIZZARD, SANDSTORM -> true;
            default -> false;
        };
    }

    private static int countNear(WeatherManager m, double x, double z, double dist, boolean cloudsOnly) {
        int n = 0;
        for (SystemState s : m.systems()) {
            if (cloudsOnly && !s.kind.hasClouds()) continue;
            if (s.distSq(x, z) < dist * dist) n++;
        }
        return n;
    }

    /** Storm-class systems near (x, z). Members of the same group (e.g. a squall line)
     *  share one slot and are counted once. */
    public static int stormsNear(WeatherManager m, double x, double z, double dist) {
        int n = 0;
        IntOpenHashSet groups = new IntOpenHashSet();
        for (SystemState s : m.systems()) {
            if (!countsAsStorm(s) || s.distSq(x, z) > dist * dist) continue;
            // A negative group means an ungrouped system, which always counts. For a grouped one,
            // add() is true only the first time that id is seen, so a squall line of 5 segments
            // counts as 1.
            if (s.group < 0 || groups.add(s.group)) n++;
        }
        return n;
    }

    private static void spawnNear(WeatherManager m, ServerPlayer p, RandomSource r, double simR) {
        DDConfig.Server cfg = DDConfig.SERVER;
        double freq = cfg.stormFrequency.get();
        if (freq <= 0) return;
        Atmosphere a = m.atmosphere();
        Atmosphere.Sample here = a.sample(p.getX(), p.getZ(), new Atmosphere.Sample());
        // With a simulation radius of 2000, reach is 1500. It never exceeds 3000.
        double reach = Math.min(simR * 0.75, 3000.0);
        int near = countNear(m, p.getX(), p.getZ(), reach, true);
        int cap = cfg.maxStormsNearPlayers.get();
        boolean room = stormsNear(m, p.getX(), p.getZ(), reach) < cap;
        // Target cloud population grows with local CAPE and humidity
        double activity = 0.6 * Noise.clamp(here.cape / 2500.0, 0, 1.5)
                + 0.4 * Noise.clamp((here.humidity - 0.4) * 1.5, 0, 1);
        // Activity peaks at 0.6*1.5 + 0.4*1 = 1.3. With freq 1, CAPE 2500 and humidity 1.0,
        // activity is 0.96, giving round(7.26) = 7. With no activity and freq 1, round(1.5) gives
        // 2. Freq above 3 no longer raises the target.
        int target = (int) Math.round((1.5 + 6.0 * activity) * Math.min(3.0, freq));
        boolean around = cfg.stormSpawnMode.get() == StormSpawnMode.AROUND_PLAYERS;

        // 1) Convective towers: allowed up to 3 above the target population. They start as
        //    cumulus and only grow into an ordinary storm when there is room under the cap.
        if ((boolean) cfg.thunderstorms.enabled.get() && near < target + 3 && here.humidity > 0.38
                && r.nextDouble() < 0.35 * Math.min(2.0, freq)) {
            double[] pos = around
                    ? pickLocation(m, p, r, 200, 700, 180)
                    : pickLocation(m, p, r, Math.max(260, cfg.minSpawnDistance.get() * 0.4),
                            Math.max(900, cfg.minSpawnDistance.get() + 400), 360);
            if (pos != null) {
                Atmosphere.Sample env = a.sample(pos[0], pos[1], new Atmosphere.Sample());
                // Chance to grow into a storm scales with CAPE, time of day and the thunderstorm frequency
                CellType become = CellType.CUMULUS;
                double grow = Noise.clamp((env.cape - 400.0) / 2500.0, 0, 0.6)
                        * a.diurnal() * (double) cfg.thunderstorms.frequency.get();
                if (room && r.nextDouble() < grow) {
                    become = CellType.ORDINARY;
                    // The new cell is not added yet, so +1 counts it when deciding whether step 2
                    // still has room under the cap.
                    room = stormsNear(m, p.getX(), p.getZ(), reach) + 1 < cap;
                }
                SystemState s = StormLogic.newCell(m, become, pos[0], pos[1], env, r);
                if (become == CellType.CUMULUS) {
                    // min() can only lower the peak, never raise it.
                    s.peak = (float) Math.min(s.peak, 0.18 + 0.12 * r.nextDouble()); // cumulus: small and light
                }
                m.addSystem(s);
            }
        }

        // 2) Budgeted auto-spawn toward the area's target population
        if (near >= target) return;
        // Step 1 may already have cleared this flag by growing a storm.
        if (!room) return; // already at the storm cap near this player
        // Build-up chance scales with the intensity setting like every other spawner roll
        if (r.nextDouble() > 0.30 * Math.min(3.0, freq)) return;
        double minD = Math.max((int) cfg.minSpawnDistance.get(), 300);
        double[] pos = around
                ? pickLocation(m, p, r, 300, 1000, 180)
                : pickLocation(m, p, r, minD + 200, Math.max(minD + 500, reach), 80);
        if (pos == null) return;
        Atmosphere.Sample env = a.sample(pos[0], pos[1], new Atmosphere.Sample());
        spawnFor(m, pos[0], pos[1], env, r);
    }

    /** Spawn whatever the environment can support at (x, z). */
    public static void spawnFor(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        Atmosphere a = m.atmosphere();
        String biomeKey = "";
        if (env.cold) {
            if ((boolean) cfg.blizzards.enabled.get()
                    && env.humidity > 0.5 && r.nextDouble() < 0.18 * (double) cfg.blizzards.frequency.get()) {
                m.addSystem(DisasterLogic.newBlizzard(m, x, z, env, r));
            } else if (env.humidity > 0.45) {
                m.addSystem(StormLogic.newRainSystem(m, x, z, env, r));
            }
            // Cold environments stop here, so they never get sandstorms, cyclones or
            // thunderstorms. Dry cold air spawns nothing.
            return;
        }
        // Desert & badlands: a sandstorm needs strong steering winds
        if (env.climate != null && (env.climate.desert() || env.climate.badlands())
                && (boolean) cfg.sandstorms.enabled.get()
                && Math.hypot(env.steerU, env.steerV) > 9.0
                && r.nextDouble() < 0.15 * (double) cfg.sandstorms.frequency.get()) {
            m.addSystem(DisasterLogic.newSandstorm(m, x, z, env, r));
            return;
        }

        // Hurricanes (tropical cyclones)
        if (env.overWater && env.sst > 26.5 && (boolean) cfg.hurricanes.get()
                && (int) cfg.maxHurricaneCategory.get() >= 0
                && r.nextDouble() < 0.025 * (double) cfg.hurricaneFrequency.get() * a.tropicalSeason()
                && countKind(m, SystemKind.TROPICAL_CYCLONE) == 0) {
            // The countKind check above keeps this to one tropical cyclone at a time.
            m.addSystem(CycloneLogic.newDisturbance(m, x, z, env, r));
            return;
        }

        // Thunderstorms — only when enabled
        if (!(boolean) cfg.thunderstorms.enabled.get()) {
            if (env.humidity > 0.6) m.addSystem(StormLogic.newRainSystem(m, x, z, env, r));
            return;
        }
        double tf = cfg.thunderstorms.frequency.get();
        // A thunderstorm frequency of 1 or more makes this roll always pass once CAPE is over 700.
        if (env.cape > 700 && r.nextDouble() < Math.min(1.0, tf)) {
            boolean supercellEnv = env.cape > 1000 && env.shear > 17 && env.helicity > 110;
            boolean lineEnv = env.shear > 15 && env.pressure < 1009 && env.cape > 800;
            // One roll serves all three branches. If the line branch is skipped because
            // straight-line winds are disabled, a roll under 0.3 can still produce a supercell.
            double roll = r.nextDouble();
            if (lineEnv && roll < 0.3 && (boolean) cfg.straightLineWinds.enabled.get()) {
                spawnSquallLine(m, x, z, env, r);
            } else if (supercellEnv && roll < 0.75) {
                m.addSystem(StormLogic.newCell(m, CellType.SUPERCELL, x, z, env, r));
            } else if (env.cape > 1200 && env.shear > 9) {
                m.addSystem(StormLogic.newCell(m, CellType.MULTICELL, x, z, env, r));
            } else {
                m.addSystem(StormLogic.newCell(m, CellType.ORDINARY, x, z, env, r));
            }
        } else if (env.humidity > 0.62 && env.pressure < 1011) {
            // Air mass rain: a weak rain band, not a designated thunderstorm
            m.addSystem(StormLogic.newRainSystem(m, x, z, env, r));
        } else if (env.humidity > 0.56 && r.nextDouble() < 0.3) {
            // Light rain
            m.addSystem(StormLogic.newLightRain(m, x, z, env, r));
        } else if (env.humidity > 0.4) {
            // Fair weather cumulus
            SystemState s = StormLogic.newCell(m, CellType.CUMULUS, x, z, env, r);
            m.addSystem(s);
        }
    }

    /** Spawn a squall line: a row of convective cells perpendicular to the steering flow.
     *  Returns the line's group id ({@link #stormsNear} counts the members once). */
    public static int spawnSquallLine(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        // Between 3 and 6 segments.
        int segments = 3 + r.nextInt(4);
        int group = m.nextId();
        // The 0.5 floor keeps the division defined when steering is calm.
        double sp = Math.max(0.5, Math.hypot(env.steerU, env.steerV));
        double dx = env.steerU / sp, dz = env.steerV / sp;   // flow unit vector
        double px = -dz, pz = dx;                            // line's perpendicular
        double spacing = 330.0 * (double) DDConfig.SERVER.stormSizeScale.get();
        boolean bow = r.nextDouble() < 0.35;
        boolean derecho = bow && env.shear > 22 && env.cape > 2000 && r.nextDouble() < 0.4;
        for (int i = 0; i < segments; i++) {
            // Offsets are symmetric about the centre. With 4 segments they are -1.5, -0.5, 0.5 and
            // 1.5 times the spacing.
            double off = (i - (segments - 1) / 2.0) * spacing;
            // This equals x + px*off.
            double sx = x - px * (-off), sz = z - pz * (-off); // centred on (x,z)
            SystemState s = StormLogic.newCell(m, CellType.SQUALL_SEGMENT, sx, sz, env, r);
            s.length = (float) (spacing * 0.5);
            s.group = group; // one quasi-linear system, not n loose cells
            // Per-segment value in 300–599
            s.p1 = 300 + r.nextInt(300);
            // The bow flag goes only to segments within one index of the centre. With 3 segments
            // that is all of them, with 4 the middle two, and with 5 the middle three.
            s.set(SystemState.FLAG_BOW_ECHO, bow && Math.abs(i - (segments - 1) / 2.0) < 1.01);
            s.set(SystemState.FLAG_DERECHO, derecho);
            // Applied per segment, so every member of a derecho lives twice as long.
            if (derecho) s.lifetime *= 2;
            m.addSystem(s);
        }
        return group;
    }

    static int countKind(WeatherManager m, SystemKind kind) {
        int n = 0;
        for (SystemState s : m.systems()) if (s.kind == kind) n++;
        return n;
    }

    /** Find a spawn point upstream of the player, between 'minD' and 'maxD' away, that is not
     *  too close to any player. Gives up and returns null after 8 tries. */
    public static double @Nullable [] pickLocation(WeatherManager m, ServerPlayer p,
                                                    RandomSource r, double minD, double maxD, double spreadDeg) {
        double su = m.backgroundU(p.getX(), p.getZ()), sv = m.backgroundV(p.getX(), p.getZ());
        // Points toward where the background flow comes from, the reverse of the wind vector.
        double upstream = Math.atan2(-sv, -su);
        double minAll = Math.min(minD, (int) DDConfig.SERVER.minSpawnDistance.get());
        for (int tries = 0; tries < 8; tries++) {
            double ang = upstream + Math.toRadians((r.nextDouble() * 2 - 1) * spreadDeg);
            // The max(1, …) keeps the range positive when maxD is not above minD. In that case d
            // falls just past minD.
            double d = minD + r.nextDouble() * Math.max(1, maxD - minD);
            double x = p.getX() + Math.cos(ang) * d, z = p.getZ() + Math.sin(ang) * d;
            boolean ok = true;
            for (ServerPlayer o : m.level().players()) {
                double ox = o.getX() - x, oz = o.getZ() - z;
                // The player being served never fails this test: d is at least minD, which is at
                // least minAll. Spectators are checked too.
                if (ox * ox + oz * oz < minAll * minAll) { ok = false; break; }
            }
            if (ok) return new double[]{x, z};
        }
        return null;
    }
}
