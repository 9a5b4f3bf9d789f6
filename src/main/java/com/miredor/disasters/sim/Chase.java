/*
 * Steers weather systems and tornadoes toward a fixed point or a followed player. assign attaches
 * a ChaseTarget. tick refreshes player positions and auto-assigns targets every 20 game ticks. It
 * also turns each chasing system a little per call and detects when a target has been passed,
 * after which the chase rests or is dropped. Grouped systems steer as one, led by the member
 * closest to its own target. A storm aims from its reference tornado or mesocyclone rather than
 * its centre, and steerTornado moves that funnel through the parent's chase when parent.chase.ref
 * names it.
 */
package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormSpawnMode;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.ChaseTarget;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class Chase {

    private Chase() {
    }

    /**
     * Ticks a chase waits after passing its target before steering again; while resting,
     * steerSystem and steerTornado leave the heading alone.
     */
    private static final int REST_TICKS = 600;
    /**
     * Base heading change in radians per steering call; steerSystem multiplies it by a factor from
     * 1 to 5 as the target nears.
     */
    private static final double TURN = 0.006;
    /**
     * Floor on storm speed in blocks per tick, scaled by stormSpeedScale, so a storm that was
     * standing still still moves after a turn.
     */
    private static final double MIN_STORM_SPEED = 0.25;

    /**
     * Turn-rate floor held for QUICK_TICKS steering calls after a QUICK assign; it equals the 5x
     * cap on TURN.
     */
    private static final double TURN_QUICK = 0.03;
    private static final int QUICK_TICKS = 120;
    /**
     * Values for assign's turn argument. SNAP's value is also compared against ChaseTarget.mode,
     * where it marks a chase that ends on its first pass instead of resting.
     */
    public static final int GRADUAL = 0;
    public static final int QUICK = 1;
    public static final int SNAP = 2;

    /**
     * Scaled by tornadoSpeedScale in minTornadoSpeed, while MAX_TORNADO_SPEED below is not scaled.
     */
    private static final double MIN_TORNADO_SPEED = 0.15;

    private static final double MAX_TORNADO_SPEED = 0.7;

    /**
     * Maximum heading change in radians per steerTornado call.
     */
    private static final double TORNADO_TURN = 0.02;

    /**
     * Only these kinds keep a chase; tick drops any chase it finds on another kind.
     */
    public static boolean canChase(SystemState s) {
        return switch (s.kind) {
            case STORM_CELL, RAIN_SYSTEM, TROPICAL_CYCLONE, BLIZZARD, SANDSTORM -> true;
            default -> false;
        };
    }

    public static ChaseTarget follow(ServerPlayer player) {
        // The target keeps the player's UUID so update can re-read the position while that player
        // stays in this level.
        return ChaseTarget.follow(player.getUUID(), player.getX(), player.getZ());
    }

    public static void assign(WeatherManager mgr, SystemState system, @Nullable TornadoState tornado, ChaseTarget target, int turn) {
        // Each other member gets its own copy, made before ref and quick are set below; copy
        // carries neither field, so only system holds the tornado reference and the quick floor.
        if (system.group >= 0) {
            for (SystemState cell : mgr.systems()) {
                if (cell.group == system.group && cell != system) cell.chase = copy(target);
            }
        }
        target.ref = tornado != null ? tornado.id : -1;
        target.quick = turn == QUICK ? QUICK_TICKS : 0;
        system.chase = target;
        // A limit of PI covers any wrapped angle difference, so the heading points from the aim
        // point to the target in one call; group members take the same heading and velocity at
        // once.
        if (turn == SNAP) {

            double[] aim = aimPoint(mgr, system, target);
            turnTowards(system, Math.atan2(target.z - aim[1], target.x - aim[0]), Math.PI);
            if (system.group >= 0) for (SystemState cell : mgr.systems()) {
                if (cell.group == system.group && cell != system) {
                    cell.dirX = system.dirX;
                    cell.dirZ = system.dirZ;
                    cell.vx = system.vx;
                    cell.vz = system.vz;
                }
            }
        }
    }

    public static void assign(WeatherManager mgr, TornadoState tornado, ChaseTarget target, int turn) {
        // A tornado with a chaseable parent hands the target to the storm with itself as
        // reference, so the storm aims that funnel; otherwise the tornado carries the chase alone.
        SystemState parent = tornado.parent >= 0 ? mgr.system(tornado.parent) : null;
        if (parent != null && canChase(parent)) assign(mgr, parent, tornado, target, turn);
        else tornado.chase = target;
    }

    /**
     * Returns the number of chases cleared, counting each group once: three cells in group 5, one
     * lone cell and one chasing tornado give 3.
     */
    public static int clearAll(WeatherManager mgr) {
        int n = 0;
        Set<Integer> done = new HashSet<>();
        for (SystemState s : mgr.systems()) {
            if (s.chase == null) continue;
            s.chase = null;
            if (s.group < 0 || done.add(s.group)) n++; // count once per group
        }
        for (TornadoState t : mgr.tornadoes()) {
            if (t.chase != null) {
                t.chase = null;
                n++;
            }
        }
        return n;
    }

    public static boolean chasing(WeatherManager mgr, TornadoState t) {
        if (t.chase != null) return true;
        // A parent's chase counts even when its ref names a different funnel.
        SystemState parent = t.parent >= 0 ? mgr.system(t.parent) : null;
        return parent != null && parent.chase != null;
    }

    /**
     * Rough seconds until the storm reaches its target at its current speed, or -1.
     * Prefers the funnel as the aim point for the ETA, matching what steering does.
     */
    public static double etaSeconds(WeatherManager mgr, SystemState sys) {
        if (sys.chase == null) return -1;
        double[] aim = aimPoint(mgr, sys, sys.chase);
        // The speed floor keeps a stalled storm from giving an infinite estimate.
        double speed = Math.max(Math.hypot(sys.vx, sys.vz), minStormSpeed());
        double dist = Math.hypot(sys.chase.x - aim[0], sys.chase.z - aim[1]);
        // Ticks to seconds at 20 ticks per second: 300 blocks at 0.25 blocks per tick is 1200
        // ticks, or 60 seconds.
        return dist / speed / 20.0;
    }

    public static double etaSeconds(TornadoState t, ChaseTarget target) {
        // Uses the same speed range steerTornado clamps to, measured from the funnel itself rather
        // than an aim point.
        double s = Noise.clamp(Math.hypot(t.vx, t.vz), minTornadoSpeed(), MAX_TORNADO_SPEED);
        return Math.hypot(target.x - t.x, target.z - t.z) / s / 20.0;
    }

    /**
     * ref and quick are left at their defaults, so copies neither lock a tornado nor hold the
     * quick turn floor.
     */
    private static ChaseTarget copy(ChaseTarget t) {
        ChaseTarget c = new ChaseTarget();
        c.mode = t.mode;
        c.player = t.player;
        c.x = t.x;
        c.z = t.z;
        c.rest = t.rest;
        c.auto = t.auto;
        return c;
    }


    public static void tick(WeatherManager mgr) {
        ServerLevel level = mgr.level();
        // Read on every call so a config change takes effect without a restart.
        boolean autoMode = DDConfig.SERVER.stormSpawnMode.get() == StormSpawnMode.CHASE_PLAYERS;

        if (level.getGameTime() % 20 == 0) autoAssign(mgr, autoMode);

        Int2ObjectOpenHashMap<SystemState> linePick = null;
        for (SystemState sys : mgr.systems()) {
            ChaseTarget t = sys.chase;
            if (t == null) continue;
            // update always returns true, so only a non-chaseable kind reaches the else branch.
            if (canChase(sys) && update(level, t)) {
                // Grouped systems steer as one: the member closest to its target leads.
                if (sys.group >= 0) {
                    if (linePick == null) linePick = new Int2ObjectOpenHashMap<>();
                    SystemState lead = linePick.get(sys.group);

                    // Each member is measured against its own target by squared distance; the
                    // smaller distance leads, and on a tie the first seen keeps the lead.
                    if (lead == null || lead.distSq(lead.chase.x, lead.chase.z) > sys.distSq(t.x, t.z)) {
                        linePick.put(sys.group, sys);
                    }
                } else {
                    steerSystem(mgr, sys, sys.chase);
                }
            } else sys.chase = null; // not a chaseable kind
        }
        if (linePick != null) for (SystemState lead : linePick.values()) {
            // steerSystem can null lead.chase on a SNAP-mode pass, which the check below catches.
            steerSystem(mgr, lead, lead.chase); // one steers the whole group
            for (SystemState m : mgr.systems()) {
                if (m == lead || m.group != lead.group || m.chase == null) continue;
                if (lead.chase == null) { // finished: the others are free again
                    m.chase = null;
                    continue;
                }
                // Members are never steered themselves, so their rest would otherwise keep its old
                // value.
                m.chase.rest = lead.chase.rest; // rest as one
                m.dirX = lead.dirX; // and move as one
                m.dirZ = lead.dirZ;
                m.vx = lead.vx;
                m.vz = lead.vz;
            }
        }

        // Tornadoes with their own chase only count down rest and detect passes here; their
        // movement toward the target happens in steerTornado.
        for (TornadoState t : mgr.tornadoes()) {
            ChaseTarget tor = t.chase;
            if (tor == null) continue;
            if (!update(level, tor)) {
                t.chase = null;
                continue;
            }
            if (tor.rest > 0) {
                tor.rest--;
                continue;
            }
            // Passed: within the core radius, or close and already moving away from the target
            double gx = tor.x - t.x, gz = tor.z - t.z;
            double d = Math.hypot(gx, gz);
            // With coreRadius 8, passR is 10: at 25 blocks and moving away (negative dot product
            // of target offset and velocity) the target counts as passed, but at 35 blocks it does
            // not.
            double passR = Math.max(10f, t.coreRadius);
            if (d < passR || (d < passR * 3 && gx * t.vx + gz * t.vz < 0)) {
                if (tor.mode == SNAP) t.chase = null;
                else tor.rest = REST_TICKS;
            }
        }
    }

    private static boolean update(ServerLevel level, ChaseTarget t) {
        // Only mode 1 with a player UUID follows a player; every other target is a fixed point and
        // needs no refresh.
        if (t.mode != 1 || t.player == null) return true;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(t.player);
        if (p != null && p.level() == level) {
            t.x = p.getX();
            t.z = p.getZ();
        } else t.mode = SNAP; // player logged out or left the level
        return true;
    }

    // ---- automatic targeting (Chase-Players spawn mode) ----

    /**
     * Assign / release auto-targets on chaseable systems based on current mode + nearest player.
     * Runs every second so config/world changes apply promptly.
     */
    private static void autoAssign(WeatherManager mgr, boolean autoMode) {
        // A system that already has a chase keeps it, except that auto targets are dropped when
        // the mode is off. Each remaining storm takes the nearest non-spectator player strictly
        // inside simulationRadius. With no such player it stays free and is retried a second
        // later.
        double radius = DDConfig.SERVER.simulationRadius.get();
        for (SystemState s : mgr.systems()) {
            if (s.chase != null) {
                // Release auto-assigned targets when the mode is turned off
                if (s.chase.auto && !autoMode) s.chase = null;
                continue;
            }
            if (!autoMode || !canChase(s) || !com.miredor.disasters.sim.Spawner.countsAsStorm(s)) continue;
            ServerPlayer best = null;
            double bestD = radius * radius;
            for (ServerPlayer p : mgr.level().players()) {
                if (p.isSpectator()) continue;
                double d = s.distSq(p.getX(), p.getZ());
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
            if (best != null) {
                ChaseTarget t = follow(best);
                t.auto = true;
                s.chase = t;
            }
        }
    }

    // ---- where the storm is actually aimed ----

    /**
     * The tornado a storm is steering to, if it has one.
     */
    private static @Nullable TornadoState reference(WeatherManager mgr, SystemState system, ChaseTarget target) {
        // A locked tornado is kept while it exists, belongs to this system and is not a satellite;
        // phase is not rechecked here, unlike the fresh pick below.
        if (target.ref >= 0) {
            TornadoState kept = mgr.tornado(target.ref);
            if (kept != null && kept.parent == system.id && kept.satelliteOf < 0) return kept;
            target.ref = -1;
        }
        TornadoState best = null;
        for (TornadoState t : mgr.tornadoes()) {
            if (t.parent != system.id || t.satelliteOf >= 0 || t.phase >= 2) continue;
            // The lowest id wins, so the pick does not depend on iteration order.
            if (best == null || t.id < best.id) best = t;
        }
        if (best != null) target.ref = best.id; // lock on — don't hop between twins
        return best;
    }

    /**
     * Where the storm is aimed: its reference tornado if it has one, else a supercell's
     * mesocyclone, else the system's centre.
     */
    private static double[] aimPoint(WeatherManager mgr, SystemState system, ChaseTarget target) {
        TornadoState ref = reference(mgr, system, target);
        if (ref != null) return new double[]{ref.x, ref.z};
        if (system.kind == SystemKind.STORM_CELL && system.cellType == CellType.SUPERCELL) {
            return new double[]{
                    Fields.worldX(system, Fields.mesoF(system), Fields.mesoS(system)),
                    Fields.worldZ(system, Fields.mesoF(system), Fields.mesoS(system))};
        }
        return new double[]{system.x, system.z};
    }

    // ---- steering ----

    private static void steerSystem(WeatherManager mgr, SystemState sys, ChaseTarget t) {
        // For groups only the lead's rest counts down here, and tick copies it to the members.
        if (t.rest > 0) {
            t.rest--;
            return;
        }
        double[] aim = aimPoint(mgr, sys, t);
        TornadoState ref = t.ref >= 0 ? mgr.tornado(t.ref) : null;
        // Without a reference, 30% of the radius is clamped to 40..300 blocks: radius 100 gives
        // 40, radius 500 gives 150 and radius 2000 gives 300.
        double passR = ref != null ? Math.max(12f, ref.coreRadius) : Math.max(40, Math.min(sys.radius * 0.3, 300));
        double gx = t.x - aim[0], gz = t.z - aim[1];
        double d = Math.hypot(gx, gz);
        // Offsets run from the aim point, so the pass is judged for the funnel or mesocyclone
        // rather than the centre.
        if (d < passR || (d < passR * 3 && gx * sys.vx + gz * sys.vz < 0)) {
            if (t.mode == SNAP) sys.chase = null;
            else t.rest = REST_TICKS;
            return;
        }
        // the correction grows as the target gets closer, up to five times the base rate;
        // quick assigns hold a floor turn rate while their quick ticks last
        double rate = TURN * Noise.clamp(300 / Math.max(1, d), 1, 5);
        if (t.quick > 0) {
            t.quick--;
            rate = Math.max(rate, TURN_QUICK);
        }
        turnTowards(sys, Math.atan2(gz, gx), rate);
    }

    private static double minTornadoSpeed() {
        return MIN_TORNADO_SPEED * DDConfig.SERVER.tornadoSpeedScale.get();
    }

    private static double minStormSpeed() {
        return MIN_STORM_SPEED * DDConfig.SERVER.stormSpeedScale.get();
    }

    /**
     * Turn a system's heading toward an absolute angle by at most maxTurn radians, keeping its
     * speed. Storm cells other than squall segments pivot about their mesocyclone, so turning
     * doesn't swing that point sideways.
     */
    private static void turnTowards(SystemState sys, double want, double maxTurn) {
        boolean pivot = sys.kind == SystemKind.STORM_CELL && sys.cellType != CellType.SQUALL_SEGMENT;
        // The mesocyclone's world position is taken before the heading change, and the centre is
        // shifted afterwards by however far that point moved.
        double mx = pivot ? Fields.worldX(sys, Fields.mesoF(sys), Fields.mesoS(sys)) : 0, mz = pivot ? Fields.worldZ(sys, Fields.mesoF(sys), Fields.mesoS(sys)) : 0;
        double cur = Math.atan2(sys.dirZ, sys.dirX);
        // Wraps the difference into -PI..PI so the turn goes the short way: from 170 degrees to
        // -170 degrees the difference is +20, not -340.
        double diff = Math.atan2(Math.sin(want - cur), Math.cos(want - cur));
        cur += Math.max(-maxTurn, Math.min(maxTurn, diff));
        sys.dirX = (float) Math.cos(cur);
        sys.dirZ = (float) Math.sin(cur);
        if (pivot) {
            sys.x += mx - Fields.worldX(sys, Fields.mesoF(sys), Fields.mesoS(sys));
            sys.z += mz - Fields.worldZ(sys, Fields.mesoF(sys), Fields.mesoS(sys));
        }
        // Keeps the current speed but raises it to the floor, then realigns velocity with the new
        // heading.
        double speed = Math.max(Math.hypot(sys.vx, sys.vz), minStormSpeed());
        sys.vx = sys.dirX * speed;
        sys.vz = sys.dirZ * speed;
    }

    // ---- tornado steering ----

    public static void steerTornado(WeatherManager mgr, TornadoState t, @Nullable SystemState parent, double px, double pz) {
        ChaseTarget c = t.chase;
        if (c == null && parent != null && parent.chase != null && parent.chase.ref == t.id) {
            c = parent.chase; // the storm is steering to this funnel
        }
        // NaN marks that no heading is held, so the next active chase re-initialises chaseHeading
        // below.
        if (c == null || c.rest > 0 || t.satelliteOf >= 0) {
            t.chaseHeading = Float.NaN;
            return;
        }
        double gx = c.x - px, gz = c.z - pz;
        double d = Math.hypot(gx, gz);
        // Within one block, the natural move already made this tick stands and the heading is
        // kept.
        if (d < 1) return;

        long time = mgr.level().getGameTime();
        // px, pz is the position before this tick's move and t.x, t.z the position after it, so
        // natural is the length of that step; it serves as the own-pace speed and sets the
        // starting heading.
        double natural = Math.hypot(t.x - px, t.z - pz);

        // Tornadoes without a parent, firenadoes and kinds 2, 4 and 7 keep their own pace;
        // the rest follow the parent's drift, scaled and slowly varied.
        boolean ownPace = parent == null || t.isFirenado() || t.kind == 2 || t.kind == 4 || t.kind == 7;
        double base = ownPace ? natural : Math.hypot(parent.vx, parent.vz) * DDConfig.SERVER.tornadoSpeedScale.get() * (1 + 0.35 * Noise.value2(t.seed + 71, time / 520.0, 3.7));
        // The steered speed is clamped between the scaled minimum and 0.7 blocks per tick.
        double speed = Noise.clamp(base, minTornadoSpeed(), MAX_TORNADO_SPEED);

        if (Float.isNaN(t.chaseHeading)) {
            t.chaseHeading = (float) (natural > 0.001 ? Math.atan2(t.z - pz, t.x - px) : Math.atan2(gz, gx));
        }
        // The amplitude is at most 0.3 radians, scaled by Noise.smoothstep over distances from 60
        // to 300 blocks.
        double wander = 0.3 * Noise.smoothstep(60, 300, d) * Noise.value2(t.seed + 131, time / 400.0, 1.7);
        // head for the target with a slow wander that fades as it gets close
        double want = Math.atan2(gz, gx) + wander;
        double diff = Math.atan2(Math.sin(want - t.chaseHeading), Math.cos(want - t.chaseHeading));
        double heading = t.chaseHeading + Math.max(-TORNADO_TURN, Math.min(TORNADO_TURN, diff));
        t.chaseHeading = (float) heading;
        // Replaces the natural step with one of length speed along the steered heading.
        t.x = px + Math.cos(heading) * speed;
        t.z = pz + Math.sin(heading) * speed;

        // a storm cell's mesocyclone is pulled toward its funnel
        if (parent != null && parent.kind == SystemKind.STORM_CELL) {
            double mx = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent)), mz = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent));
            // Each call moves the parent's centre by 3% of the gap between its mesocyclone and the
            // funnel.
            parent.x += (t.x - mx) * 0.03;
            parent.z += (t.z - mz) * 0.03;
        }
    }
}
