/*
 * Queues auto-test steps that place the player far from earlier scenes, summon tornadoes and
 * storms, steer them with /disasters chase, and log distances, headings and chase targets read
 * from the server's WeatherManager. build runs three tracking scenes when chase or chasetrack is
 * wanted, and the remaining scenes only for chase. Every scene starts with reset, which clears
 * disasters and entities and sets the spawn settings back to natural. Scenes share static state:
 * minDist is reset when a chase starts and lowered by each track call, while births fills SEEN and
 * the born totals over its 90 polls.
 */
package com.miredor.disasters.client.dev;

import static com.miredor.disasters.client.dev.DDAutotest.cmd;
import static com.miredor.disasters.client.dev.DDAutotest.log;
import static com.miredor.disasters.client.dev.DDAutotest.server;
import static com.miredor.disasters.client.dev.DDAutotest.step;
import static com.miredor.disasters.client.dev.DDAutotest.want;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormSpawnMode;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.ChaseTarget;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * CHASE auto-test: tornadoes sent after the player or a spot with /disasters chase,
 * the CHASE_PLAYERS spawn mode, where storms are born in each spawn mode,
 * summonedStormsChase and /disasters chase stop.
 */
final class DDAutotest7Chase {
    /** X coordinate of the first scene; the later scenes lie further east. */
    private static final int X = 420000;
    /**
     * Closest horizontal distance seen since it was last set to 1.0e9; track lowers it and the
     * summary steps print it.
     */
    private static double minDist;
    // System ids already counted by births().
    private static final IntOpenHashSet SEEN = new IntOpenHashSet();
    /**
     * Running sum, count and minimum of the birth distances collected by births; the end step
     * divides the sum by the count to get the average.
     */
    private static double bornSum;
    private static int bornCount;
    private static double bornMin;
    /**
     * Storm frequency read at the start of births and set back at its end.
     */
    private static double savedFrequency;

    private DDAutotest7Chase() {}

    /**
     * chasetrack runs only the follow, move and here scenes, while chase runs every scene.
     */
    static void build() {
        final boolean all = want("chase");
        if (!all && !want("chasetrack")) return;

        // Follow: the tornado is sent after the player, who stays put.
        reset("follow", X, 0);
        step("chase follow: summon", 30, () -> cmd("disasters spawn tornado 3 cone 300"));
        step("chase follow: send", 20, () -> {
            cmd("disasters chase");
            // minDist is reset only after the chase command, so the closest pass is counted from
            // the moment the tornado is sent.
            minDist = 1.0e9;
        });
        // One poll every 5 s up to 150 s; each 100-tick wait is 5 s at 20 ticks per second. Each
        // poll tracks the player's current position.
        for (int s = 5; s <= 150; s += 5) {
            final int sec = s;
            step("chase follow: " + s + "s", 100,
                    () -> server(p -> track(p, "follow t=" + sec + "s", p.getX(), p.getZ())));
            // A single extra screenshot, taken at the 45 s poll.
            if (s == 45) step("chase follow: shot", 1, () -> DDAutotest.shot("chase_follow_45s"));
        }
        step("chase follow: summary", 2,
                () -> log("CHASE follow: closest pass {} blocks", f(minDist)));

        // Move: the player moves 250 blocks east after the chase has started.
        reset("move", X + 20000, 0);
        step("chase move: summon", 30, () -> cmd("disasters spawn tornado 3 cone 300"));
        step("chase move: send", 20, () -> cmd("disasters chase"));
        // After a 200-tick wait the player is moved to X + 20250, 250 blocks east of this scene's
        // start. minDist is reset after the move, so the summary measures only to the new place.
        step("chase move: player leaves", 200, () -> {
            cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 30", X + 20250));
            minDist = 1.0e9;
        });
        for (int s = 5; s <= 80; s += 5) {
            final int sec = s;
            step("chase move: " + s + "s", 100, () -> server(p -> track(p,
                    "move t=" + sec + "s (after the player moved 250 blocks east)",
                    p.getX(), p.getZ())));
        }
        step("chase move: summary", 2,
                () -> log("CHASE move: closest pass to the player's new place {} blocks",
                        f(minDist)));

        // Here: the tornado is sent to the player's spot, which the player then
        // leaves; the distance is measured to that spot.
        reset("here", X + 40000, 0);
        step("chase here: summon", 30, () -> cmd("disasters spawn tornado 3 cone 250"));
        step("chase here: send", 20, () -> {
            cmd("disasters chase here");
            // Once the spot is chosen the player moves 400 blocks east and 300 along +Z, so
            // tracking measures to the fixed spot X + 40000, 0 passed below instead.
            cmd(String.format(Locale.ROOT, "tp @s %d -40 %d 0 30", X + 40400, 300));
            minDist = 1.0e9;
        });
        for (int s = 5; s <= 80; s += 5) {
            final int sec = s;
            step("chase here: " + s + "s", 100, () -> server(
                    p -> track(p, "here t=" + sec + "s (distance to the spot)",
                            X + 40000.0, 0.0)));
        }
        step("chase here: summary", 2,
                () -> log("CHASE here: closest pass to the spot {} blocks", f(minDist)));

        // Everything below runs only for chase.
        if (!all) return;

        // A storm summoned in the CHASE_PLAYERS spawn mode, then the mode set back to natural.
        reset("auto", X + 60000, 0);
        // Unlike the tracking scenes, the player is in creative here instead of the spectator mode
        // that reset set.
        step("chase auto: creative", 5, () -> cmd("gamemode creative @s"));
        step("chase auto: summon", 20, () -> {
            // The mode is set before the storm command so the storm is summoned under
            // CHASE_PLAYERS. A wait of 60 ticks, then 600 more, gives the 3 s and 33 s in the log
            // labels.
            DDConfig.SERVER.stormSpawnMode.set(StormSpawnMode.CHASE_PLAYERS);
            cmd("disasters spawn storm supercell 1200");
        });
        step("chase auto: check", 60, () -> server(p -> logStorms(p, "auto, 3 s after the storm was summoned")));
        step("chase auto: 30s", 600, () -> server(p -> logStorms(p, "auto, 33 s")));
        // The mode goes back to natural before the last log, so that log shows what the storm
        // keeps after the switch.
        step("chase auto: mode back", 2, () -> DDConfig.SERVER.stormSpawnMode.set(StormSpawnMode.NATURAL));
        step("chase auto: after", 60, () -> server(p -> logStorms(p, "auto, 3 s after switching back to Natural")));

        // Where storms are born in the natural and around-players modes.
        births("natural", X + 80000, StormSpawnMode.NATURAL);
        births("around", X + 100000, StormSpawnMode.AROUND_PLAYERS);

        // Summoned storms and tornadoes with summonedStormsChase on.
        reset("summoned", X + 120000, 0);
        step("chase summoned: summon", 20, () -> {
            // summonedStormsChase is turned on before both summon commands; reset and the restore
            // step both turn it off again.
            DDConfig.SERVER.summonedStormsChase.set(true);
            cmd("disasters spawn tornado 2 auto 300");
            cmd("disasters spawn storm multicell 900");
            minDist = 1.0e9;
        });
        step("chase summoned: check", 40, () -> server(p -> {
            logStorms(p, "summoned (setting on)");
            track(p, "summoned tornado", p.getX(), p.getZ());
        }));

        // Sent while the summoned tornado and storm still exist, so the check below counts what is
        // left.
        step("chase stop", 5, () -> cmd("disasters chase stop"));
        step("chase stop: check", 5, () -> server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            int left = 0;
            // Counts both systems and tornadoes still holding a chase target; 0 means the stop
            // cleared every chase.
            for (SystemState s : m.systems()) left += s.chase != null ? 1 : 0;
            for (TornadoState t : m.tornadoes()) left += t.chase != null ? 1 : 0;
            log("CHASE stop: {} chases left after /disasters chase stop", left);
        }));
        // Puts both spawn settings back, clears disasters and leaves the player in creative.
        step("chase: restore", 5, () -> {
            DDConfig.SERVER.summonedStormsChase.set(false);
            DDConfig.SERVER.stormSpawnMode.set(StormSpawnMode.NATURAL);
            cmd("disasters clear");
            cmd("gamemode creative @s");
        });
    }

    private static void reset(String label, int x, int z) {
        // disasters clear and killing every non-player entity remove what earlier scenes left, and
        // time set 6000 gives the same time of day in every scene. The tp places the player at y
        // -40 with yaw 180 and pitch 30.
        step("chase " + label + ": reset", 5, () -> {
            cmd("disasters clear");
            cmd("kill @e[type=!player]");
            cmd("time set 6000");
            cmd("gamemode spectator @s");
            cmd(String.format(Locale.ROOT, "tp @s %d -40 %d 180 30", x, z));
            DDConfig.SERVER.summonedStormsChase.set(false);
            DDConfig.SERVER.stormSpawnMode.set(StormSpawnMode.NATURAL);
        });
    }

    /**
     * Follows the non-satellite tornado (satelliteOf < 0) with the lowest id, so the same one is
     * tracked across polls while it exists. Its chase target is its own if set, else its parent
     * system's, else none.
     */
    private static void track(ServerPlayer p, String when, double px, double pz) {
        WeatherManager m = WeatherManager.get(p.level());
        TornadoState t = null;
        for (TornadoState o : m.tornadoes()) {
            if (o.satelliteOf < 0 && (t == null || o.id < t.id)) t = o;
        }
        if (t == null) {
            log("CHASE {}: no tornado", when);
            return;
        }
        SystemState parent = m.system(t.parent);
        ChaseTarget c = t.chase != null ? t.chase : parent != null ? parent.chase : null;
        // Horizontal distance only; Y is ignored.
        double d = Math.hypot(t.x - px, t.z - pz);
        minDist = Math.min(minDist, d);
        // Angles are atan2(z, x) in degrees, with 0 toward +X and 90 toward +Z. For example,
        // velocity (0, 0.5) gives heading 90 and speed 0.5 * 20 = 10 blocks/s, since vx and vz are
        // per tick.
        double heading = Math.toDegrees(Math.atan2(t.vz, t.vx));
        // Bearing from the tornado to the point; when heading and bearing agree, the tornado is
        // moving straight at it.
        double bearing = Math.toDegrees(Math.atan2(pz - t.z, px - t.x));
        log("CHASE {}: tornado {} blocks away (closest so far {}),"
                        + " core radius {}, moving {} blocks/s heading {} deg,"
                        + " the point is at {} deg | {} | phase {}",
                when, f(d), f(minDist), f(t.coreRadius),
                f(Math.hypot(t.vx, t.vz) * 20), Math.round(heading), Math.round(bearing),
                describe(c), t.phase);
    }

    /**
     * Logs every system in the level, not only those near the player, using the same angle math as
     * track, with distance from distSq.
     */
    private static void logStorms(ServerPlayer p, String when) {
        WeatherManager m = WeatherManager.get(p.level());
        for (SystemState s : m.systems()) {
            double d = Math.sqrt(s.distSq(p.getX(), p.getZ()));
            double heading = Math.toDegrees(Math.atan2(s.vz, s.vx));
            double bearing = Math.toDegrees(Math.atan2(p.getZ() - s.z, p.getX() - s.x));
            log("CHASE {}: {} #{} ({}) {} blocks away, moving {} blocks/s heading {} deg,"
                            + " the player is at {} deg | {}",
                    when, s.kind, s.id, s.cellType, f(d),
                    f(Math.hypot(s.vx, s.vz) * 20), Math.round(heading), Math.round(bearing),
                    describe(s.chase));
        }
    }

    /** Counts the systems formed in 90 s at storm frequency 5 with the given spawn mode, and their distance from the player. */
    private static void births(String label, int x, StormSpawnMode mode) {
        reset("births " + label, x, 0);
        step("chase births " + label + ": start", 5, () -> {
            cmd("gamemode creative @s");
            savedFrequency = DDConfig.SERVER.stormFrequency.get();
            DDConfig.SERVER.stormFrequency.set(5.0);
            DDConfig.SERVER.stormSpawnMode.set(mode);
            // SEEN and the totals are cleared inside the step, because both births calls share
            // them.
            SEEN.clear();
            bornSum = 0;
            bornCount = 0;
            bornMin = 1.0e9;
        });
        // 90 polls 20 ticks apart cover the 90 s. SEEN.add returns false for an id already
        // counted, so each system is counted once however many polls see it; new systems at 800
        // and 1200 blocks give an average of 1000 and a nearest of 800.
        for (int s = 1; s <= 90; s++) {
            step("chase births " + label + ": " + s, 20, () -> server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                for (SystemState sys : m.systems()) {
                    if (!SEEN.add(sys.id)) continue;
                    double d = Math.sqrt(sys.distSq(p.getX(), p.getZ()));
                    bornSum += d;
                    bornCount++;
                    bornMin = Math.min(bornMin, d);
                }
            }));
        }
        step("chase births " + label + ": end", 2, () -> {
            // With no births, both figures log 0 instead of dividing by zero or printing the 1.0e9
            // start value.
            log("CHASE births {}: {} systems formed in 90 s,"
                            + " on average {} blocks from the player, the nearest {}",
                    label, bornCount, f(bornCount == 0 ? 0 : bornSum / bornCount),
                    f(bornCount == 0 ? 0 : bornMin));
            // Frequency goes back to the value saved at the start, and the mode goes back to
            // natural.
            DDConfig.SERVER.stormFrequency.set(savedFrequency);
            DDConfig.SERVER.stormSpawnMode.set(StormSpawnMode.NATURAL);
        });
    }

    /**
     * Mode 1 is logged as follow and any other value as passing over a spot. The target X is shown
     * relative to X, so a target at X + 40000 reads 40000.0.
     */
    private static String describe(@Nullable ChaseTarget c) {
        if (c == null) return "not chasing";
        return String.format(Locale.ROOT, "chasing (%s%s) target %s / %s, rest %d",
                c.mode == 1 ? "follow" : "pass over a spot",
                c.auto ? ", auto" : "",
                f(c.x - (double) X), f(c.z), c.rest);
    }

    /**
     * One decimal in Locale.ROOT, so 12.345 prints as 12.3 with a dot in every locale.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
