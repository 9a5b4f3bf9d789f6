/*
 * Scripted client-side tests of tornado pull on the player and of tornado deflection, built as a
 * sequence of DDAutotest steps. The pull scene holds a parent tornado still and walks the player
 * through a ladder of distances, crouching, sprinting and walking away, a core lift, and a stone
 * house opened in stages, logging averaged movement per position. The deflection scene places a
 * deflector block, then an Aegis block, at (DX, GROUND, DZ), drives tornadoes toward it and logs
 * their closest approach. Two server tick listeners tie the scenes together through the volatile
 * fields: one applies freeze, steering and heading overrides, the other records the tornado's
 * distance to the block.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Static-only holder; every scene is reached through build().
 */
final class DDAutotest6Pull {

    private DDAutotest6Pull() {
    }

    private static final int X0 = 160000;
    private static final int Z0 = 0;
    private static final int DX = 170000;
    private static final int DZ = 0;
    private static final int GROUND = -60;

    /**
     * Set by client-side steps and read by the server tick listener, hence volatile; freeze zeroes
     * system and tornado velocities each tick.
     */
    private static volatile boolean freeze;
    /**
     * When set without freeze, every weather system's velocity is overwritten with steerVx/steerVz
     * each tick.
     */
    private static volatile boolean steer;
    private static volatile double steerVx;
    private static volatile double steerVz;
    /**
     * NaN means no override; any other value is written as the base heading of each parent El Reno
     * tornado every tick.
     */
    private static volatile double elRenoHeading = Double.NaN;
    /**
     * Only ever lowered by the measurement listener, so each approach run must reset it to
     * MAX_VALUE before spawning.
     */
    private static volatile double minDeflectDist = Double.MAX_VALUE;
    /**
     * Horizontal distance from the first parent tornado to the deflector block's centre, refreshed
     * each server tick while such a tornado exists.
     */
    private static volatile double nowDeflectDist = Double.MAX_VALUE;
    private static volatile double tornadoX;
    private static volatile double tornadoZ;
    private static volatile double tornadoCore;

    /**
     * Guards against registering the listeners twice, since both scenes share them.
     */
    private static volatile boolean hooked;

    /**
     * Scene steps are declared in the order called here, so with both scenes requested the pull
     * steps come before the deflection steps.
     */
    static void build() {
        if (DDAutotest.want("pull") || DDAutotest.want("deflect")) {
            installHook();
        }
        if (DDAutotest.want("pull")) {
            pullScene();
        }
        if (DDAutotest.want("deflect")) {
            deflectScene();
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark regardless of the system locale; 0.4 prints as
     * "0.400".
     */
    private static String f(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }

    /**
     * Post-tick hook: holds the tornado still during the pull measurements (freeze), steers it on
     * the deflection approach runs, and measures where it closes to.
     */
    private static void installHook() {
        // Without this guard each call would add another pair of listeners and the velocity
        // overrides would run more than once per tick.
        if (hooked) return;
        hooked = true;
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only the overworld's server level is touched, so client levels and other dimensions
            // are ignored.
            if (!(e.getLevel() instanceof ServerLevel level)
                    || level.dimension() != Level.OVERWORLD) {
                return;
            }
            WeatherManager m = WeatherManager.get(level);
            // Steering rewrites system velocities rather than tornado velocities; only freeze also
            // zeroes the tornadoes directly.
            if (freeze || steer) {
                for (SystemState s : m.systems()) {
                    s.vx = freeze ? 0.0 : steerVx;
                    s.vz = freeze ? 0.0 : steerVz;
                }
            }
            if (freeze) {
                for (TornadoState t : m.tornadoes()) {
                    t.vx = 0.0;
                    t.vz = 0.0;
                }
            }
            if (!Double.isNaN(elRenoHeading)) {
                for (TornadoState t : m.tornadoes()) {
                    // satelliteOf < 0 marks a parent tornado; satellites keep their own heading.
                    if (t.isElReno() && t.satelliteOf < 0) {
                        t.p_baseHeading = (float) elRenoHeading;
                    }
                }
            }
        });
        // Measurement hook, registered AFTER the steering hook so it reads the final position.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (!(e.getLevel() instanceof ServerLevel level)
                    || level.dimension() != Level.OVERWORLD) {
                return;
            }
            WeatherManager m = WeatherManager.get(level);
            for (TornadoState t : m.tornadoes()) {
                // Satellites are skipped so the distance always describes the parent funnel.
                if (t.satelliteOf >= 0) continue;
                tornadoX = t.x;
                tornadoZ = t.z;
                tornadoCore = t.coreRadius;
                // The +0.5 offsets aim at the block's centre: a tornado at x = 170100.5, z = 0.5
                // gives d = 100.
                double d = Math.hypot(t.x - (DX + 0.5), t.z - (DZ + 0.5));
                nowDeflectDist = d;
                if (d < minDeflectDist) {
                    minDeflectDist = d;
                }
                // Only the first parent tornado is measured per tick.
                break;
            }
        });
    }

    /**
     * Returns the first parent tornado on the server side, or null when none exists; every
     * placement step depends on this null check.
     */
    private static TornadoState find(WeatherManager m) {
        for (TornadoState t : m.tornadoes()) {
            if (t.satelliteOf < 0) return t;
        }
        return null;
    }

    // =========================================================================
    // THE PULL
    // =========================================================================

    /** The tornado the client actually sees, parent only. */
    private static TornadoState clientTornado() {
        // Reads the client's mirrored tornado list, so its position can lag the server copy that
        // find() returns.
        for (TornadoState t : ClientWeather.INSTANCE.tornadoes()) {
            if (t.satelliteOf < 0) return t;
        }
        return null;
    }

    // Per-position measurement accumulators (reset by prep, read by measure).
    private static double lastX;
    private static double lastY;
    private static double lastZ;
    private static double sumIn;
    private static double sumAround;
    private static double sumUp;
    private static double sumDrift;
    private static double maxY;
    private static double startDist;
    private static double endDist;
    private static int samples;
    private static float lastExposure;

    /**
     * Sentinels: lastX = NaN marks "no previous position", startDist = -1 marks "not yet
     * recorded", maxY = -1000 sits below any reachable height.
     */
    private static void prep() {
        tick = 0;
        samples = 0;
        sumIn = 0.0;
        sumAround = 0.0;
        sumUp = 0.0;
        sumDrift = 0.0;
        maxY = -1000.0;
        startDist = -1.0;
        lastX = Double.NaN;
    }

    /** Folds one tick of movement into the sample totals. Client player vs CLIENT tornado. */
    private static void sample() {
        // Skips the tick entirely when the player or client tornado is missing, which leaves
        // samples at zero.
        net.minecraft.client.player.LocalPlayer p = DDAutotest.mc().player;
        TornadoState t = clientTornado();
        if (p == null || t == null) return;
        double dx = p.getX() - t.x;
        double dz = p.getZ() - t.z;
        // The 1e-6 keeps the unit vector finite when the player stands exactly on the core.
        double d = Math.sqrt(dx * dx + dz * dz) + 1e-6;
        // The first call only seeds the previous position, so a window of n sample() calls yields
        // n - 1 velocity samples.
        if (!Double.isNaN(lastX)) {
            double vx = p.getX() - lastX;
            double vy = p.getY() - lastY;
            double vz = p.getZ() - lastZ;
            // Unit vector from core to player; with the player 10 blocks west (dx = -10) it is
            // (-1, 0), so moving +0.2 x per tick adds 0.2 to sumIn.
            double ux = dx / d;
            double uz = dz / d;
            sumIn += -(vx * ux + vz * uz);        // +inward, - outward
            // Tangential component signed by the spin sense.
            sumAround += (vx * -uz + vz * ux) * t.rotSign * -1.0;
            sumUp += vy;
            samples++;
            // Drift and exposure are what ClientPull last reported, logged beside the measured
            // motion for comparison.
            sumDrift += com.miredor.disasters.client.ClientPull.lastDrift();
        }
        // startDist is taken from the first call in the window, even though that call records no
        // velocity.
        if (startDist < 0) startDist = d;
        endDist = d;
        maxY = Math.max(maxY, p.getY());
        lastX = p.getX();
        lastY = p.getY();
        lastZ = p.getZ();
        lastExposure = com.miredor.disasters.client.ClientPull.lastExposure();
    }

    /** Measures for {@code n} game ticks once the player has settled for {@code settle} ticks. */
    private static void measure(String label, int settle, int n, Runnable after) {
        // prep runs as its own step so every measurement starts from zeroed totals.
        DDAutotest.step("pull: prep " + label, 1, DDAutotest6Pull::prep);
        DDAutotest.stepWhen("pull: measure " + label, () -> {
            // tick counts polls of this condition from 1; with settle 24 and n 30, ticks 25 to 54
            // call sample() and the step ends at tick 54.
            tick++;
            if (tick > settle && tick <= settle + n) {
                sample();
            }
            return tick >= settle + n;
        }, 1, () -> {
            // Clamping to 1 avoids division by zero when no samples were taken; the averages then
            // print as zero.
            double k = Math.max(1, samples);
            // The blocks/s figure multiplies the per-tick average by 20 game ticks per second.
            DDAutotest.log("PULL {}: dist {} -> {} | inward {} blocks/tick ({} blocks/s),"
                            + " around {} | climb {} | predicted drift {} | exposure {}"
                            + " | max y {}",
                    label, f(startDist), f(endDist), f(sumIn / k), f((sumIn / k) * 20.0),
                    f(sumAround / k), f(sumUp / k), f(sumDrift / k), f(lastExposure),
                    f(maxY));
            // The callback typically releases the movement keys held for the run.
            if (after != null) after.run();
        });
    }

    /**
     * Shared by measure() and approachScene(); each resets it before its own counting.
     */
    private static int tick;

    /**
     * The keys stay pressed until the next call changes them, so runs that hold keys end by
     * calling this with all false.
     */
    private static void keys(boolean forward, boolean sprint, boolean crouch) {
        DDAutotest.mc().options.keyUp.setDown(forward);
        DDAutotest.mc().options.keySprint.setDown(sprint);
        DDAutotest.mc().options.keyShift.setDown(crouch);
    }

    /**
     * Puts the player exactly {@code dist} blocks from the tornado's core, facing away from it if
     * {@code faceAway}, otherwise facing it.
     */
    private static void place(double dist, boolean faceAway) {
        // Runs server-side so the position comes from the server's tornado, not the client mirror.
        DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            if (t == null) {
                DDAutotest.log("PULL place: no tornado");
                return;
            }
            double x = t.x - dist;     // due west of the core
            double z = t.z;
            // Yaw 90 faces -x, away from the core to the east; -90 faces +x, toward it. With dist
            // 30 and the core at x = 160000 the player lands at x = 159970.00.
            int yaw = faceAway ? 90 : -90;  // -x is yaw 90 (west)
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %d %.2f %d 0",
                    x, GROUND, z, yaw));
        });
    }

    private static void pullScene() {
        DDAutotest.step("pull: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("gamemode survival @s");
            // Amplifier 4 with hidden particles keeps the player alive through the survival-mode
            // runs.
            DDAutotest.cmd("effect give @s resistance 99999 4 true");
            DDAutotest.cmd("effect give @s regeneration 99999 4 true");
            DDAutotest.cmd("effect give @s saturation 99999 4 true");
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 0 5",
                    X0, GROUND, Z0));
            keys(false, false, false);
        });
        DDAutotest.step("pull: summon", 80, () -> {
            DDAutotest.cmd("disasters spawn tornado 4 cone 420");
            // Freezing right after the spawn holds the tornado at a fixed spot, so each
            // placement's distance to the core stays as set.
            freeze = true;
        });
        // Logs the pull strength, reach and lift height that the distance ladder below is scaled
        // by.
        DDAutotest.step("pull: settle", 100, () -> DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            if (t == null) {
                DDAutotest.log("PULL: no tornado");
                return;
            }
            DDAutotest.log("PULL tornado: EF{} wind {} m/s core radius {}"
                            + " | pull strength {} reach {} blocks | lift height {} blocks",
                    t.efEstimate, f(t.maxWind), f(t.coreRadius),
                    f(com.miredor.disasters.damage.TornadoPull.strength(t)),
                    f(com.miredor.disasters.damage.TornadoPull.reach(t)),
                    f(com.miredor.disasters.damage.TornadoPull.liftHeight(
                            com.miredor.disasters.damage.TornadoPull.strength(t))));
        }));
        DDAutotest.step("pull: third person", 1, () ->
                DDAutotest.mc().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK));

        // -- distance ladder, standing still and facing the tornado ------------------------
        double[] fractions = {1.10, 0.95, 0.80, 0.65, 0.50, 0.38, 0.28, 0.20};
        for (double fr : fractions) {
            // The label is copied into a final local so each lambda keeps its own value.
            final String label = "open " + (int) Math.round(fr * 100) + "% of reach";
            DDAutotest.step("pull: place " + label, 70, () -> {
                keys(false, false, false);
                DDAutotest.server(p -> {
                    TornadoState t = find(WeatherManager.get(p.level()));
                    // The distance is recomputed from the live reach when the step runs, not when
                    // it is declared.
                    if (t != null) place(com.miredor.disasters.damage.TornadoPull.reach(t) * fr, false);
                });
            });
            // 24 ticks to settle, then 30 ticks sampled.
            measure(label, 24, 30, null);
        }

        // -- crouching --------------------------------------------------------------------------
        DDAutotest.step("pull: place crouch", 70, () -> DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            if (t != null) place(com.miredor.disasters.damage.TornadoPull.reach(t) * 0.50, false);
        }));
        // Sneak is pressed only after placement and released by the measurement callback.
        DDAutotest.step("pull: crouch down", 40, () -> keys(false, false, true));
        measure("crouching at 50% of reach", 20, 30, () -> keys(false, false, false));

        // -- sprinting away -------------------------------------------------------------------
        for (double fr : new double[]{0.80, 0.55, 0.38}) {
            final String label = "sprinting away from " + (int) Math.round(fr * 100) + "% of reach";
            DDAutotest.step("pull: place " + label, 60, () -> {
                keys(false, false, false);
                DDAutotest.server(p -> {
                    TornadoState t = find(WeatherManager.get(p.level()));
                    if (t != null) place(com.miredor.disasters.damage.TornadoPull.reach(t) * fr, true);
                });
            });
            DDAutotest.step("pull: run " + label, 30, () -> keys(true, true, false));
            measure(label, 8, 40, () -> keys(false, false, false));
        }
        // Walking away from near the edge of the reach.
        DDAutotest.step("pull: place walk", 60, () -> DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            if (t != null) place(com.miredor.disasters.damage.TornadoPull.reach(t) * 0.85, true);
        }));
        DDAutotest.step("pull: walk", 30, () -> keys(true, false, false));
        measure("walking away from 85% of reach", 8, 40, () -> keys(false, false, false));

        // -- at the core ----------------------------------------------------------------------
        DDAutotest.step("pull: place core", 70, () -> DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            // Placed just outside the core at 1.2 times its radius, facing it, with no keys held.
            if (t != null) place(t.coreRadius * 1.2, false);
        }));
        // Twelve logs, each labelled n * 10, tracking the player from t+10 to t+120 as the core
        // lifts and throws them.
        for (int i = 1; i <= 12; i++) {
            final int n = i;
            DDAutotest.step("pull: core " + n, 10, () -> {
                net.minecraft.client.player.LocalPlayer p = DDAutotest.mc().player;
                TornadoState t = clientTornado();
                if (p != null && t != null) {
                    DDAutotest.log("PULL core t+{}: dist {} y {} (above ground {})"
                                    + " fall {} lifting {} velocity {} {} {}",
                            n * 10, f(Math.hypot(p.getX() - t.x, p.getZ() - t.z)),
                            f(p.getY()), f(p.getY() - GROUND),
                            f(p.fallDistance), com.miredor.disasters.client.ClientPull.lifting(),
                            f(p.getDeltaMovement().x), f(p.getDeltaMovement().y),
                            f(p.getDeltaMovement().z));
                }
                // Screenshots at t+30 and t+60.
                if (n == 3 || n == 6) {
                    DDAutotest.shot("pull_core_" + n);
                }
            });
        }
        // Logs where the player ends up after the core run.
        DDAutotest.step("pull: core landing", 100, () -> {
            net.minecraft.client.player.LocalPlayer p = DDAutotest.mc().player;
            if (p != null) {
                DDAutotest.log("PULL core after: y {} on ground {} health {}",
                        f(p.getY()), p.onGround(), f(p.getHealth()));
            }
        });
        DDAutotest.step("pull: first person", 1, () -> {
            DDAutotest.mc().options.setCameraType(
                    net.minecraft.client.CameraType.FIRST_PERSON);
            net.minecraft.client.player.LocalPlayer p = DDAutotest.mc().player;
            // Respawns the player when the core run left them dead so the house scenes start with
            // a live player.
            if (p != null && p.isDeadOrDying()) p.respawn();
        });

        // -- the house, open and closed -----------------------------------------------------------
        houseScenes();

        DDAutotest.step("pull: end", 10, () -> {
            // Releases the frozen tornado and returns the player to creative with night vision.
            freeze = false;
            keys(false, false, false);
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s resistance");
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("gamemode creative @s");
        });
    }

    // =========================================================================
    // THE HOUSE
    // =========================================================================

    /** Centre of the test house. */
    private static int houseX;
    /**
     * Written by the house site step and read by every later house step, so that step must run
     * first; when no tornado is found both keep their previous values.
     */
    private static int houseZ;

    /**
     * Logs two readings: exposure for the player, and exposure at the block 0.9 above the player's
     * feet.
     */
    private static void exposureLog(String label) {
        DDAutotest.step("pull: exposure " + label, 1, () -> DDAutotest.server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            float e = com.miredor.disasters.damage.Shelter.exposure(level, p);
            float direct = com.miredor.disasters.damage.Shelter.exposure(level,
                    net.minecraft.core.BlockPos.containing(p.getX(), p.getY() + 0.9, p.getZ()));
            DDAutotest.log("PULL house {}: exposure {} (direct fill {}) at {} {} {}",
                    label, f(e), f(direct), p.getBlockX(), p.getBlockY(), p.getBlockZ());
        }));
    }

    private static void houseScenes() {
        DDAutotest.step("pull: house site", 70, () -> DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()));
            if (t == null) return;
            // West of the core, at 40% of the reach.
            houseX = (int) Math.round(t.x - com.miredor.disasters.damage.TornadoPull.reach(t) * 0.40);
            houseZ = (int) Math.round(t.z);
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 0 0",
                    houseX, GROUND, houseZ));
        }));
        DDAutotest.step("pull: house build", 40, () -> {
            int hx = houseX;
            int hz = houseZ;
            // The floor of the box sits at GROUND, so the player stands on it at GROUND + 1.
            int y0 = GROUND;
            // Clear the site, then build a hollow stone-brick box around the player.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    hx - 6, y0, hz - 6, hx + 6, y0 + 8, hz + 6));
            // A 9 by 6 by 9 box (hx-4..hx+4, y0..y0+5); "hollow" fills its interior with air,
            // inside the 13 by 9 by 13 area just cleared.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:stone_bricks hollow",
                    hx - 4, y0, hz - 4, hx + 4, y0 + 5, hz + 4));
            // Glass panes in the +z wall.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:glass_pane",
                    hx - 2, y0 + 2, hz + 4, hx + 2, y0 + 3, hz + 4));
            // Teleports the player to the middle of the box, inside the walls.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "tp @s %d %d %d 90 0", hx, y0 + 1, hz));
            DDAutotest.log("PULL house built at {} {}", hx, hz);
        });
        // A pause with no keys held before the closed-house readings.
        DDAutotest.step("pull: house closed", 50, () -> keys(false, false, false));
        exposureLog("closed");
        measure("inside the closed house", 8, 40, null);
        // A second reading after the sampling window shows whether exposure changed while the
        // tornado stood nearby.
        exposureLog("closed (after)");
        DDAutotest.step("pull: house shot closed", 5, () -> DDAutotest.shot("pull_house_closed"));

        // Open a doorway in the -z wall.
        DDAutotest.step("pull: door open", 60, () -> {
            int hx = houseX;
            int hz = houseZ;
            // A one-wide, two-high opening at x = hx in the wall at z = hz - 4, level with the
            // player's feet and head.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    hx, GROUND + 1, hz - 4, hx, GROUND + 2, hz - 4));
        });
        // Empty steps only give the world time to react before the next readings.
        DDAutotest.step("pull: wait door", 40, () -> {
        });
        exposureLog("open door, 4 blocks away");
        measure("open door, 4 blocks from it", 8, 40, null);

        // Stand close to the doorway.
        DDAutotest.step("pull: stand at the door", 10, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                        "tp @s %.1f %d %.1f 0 0", houseX + 0.5, GROUND + 1, houseZ - 2.5)));
        DDAutotest.step("pull: wait at door", 60, () -> {
        });
        exposureLog("open door, 1.5 blocks away");
        measure("open door, 1.5 blocks from it", 8, 40, null);

        // Take the roof off.
        DDAutotest.step("pull: roof off", 10, () -> {
            int hx = houseX;
            int hz = houseZ;
            // Clears the roof layer at y0 + 5 over hx-3..hx+3, leaving the one-block rim on top of
            // the walls.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    hx - 3, GROUND + 5, hz - 3, hx + 3, GROUND + 5, hz + 3));
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "tp @s %d %d %d 90 0", hx, GROUND + 1, hz));
        });
        DDAutotest.step("pull: wait roof", 60, () -> {
        });
        exposureLog("roof removed");
        measure("roof removed", 8, 40, null);
        DDAutotest.step("pull: house shot open", 5, () -> DDAutotest.shot("pull_house_open"));
    }

    // =========================================================================
    // DEFLECTION
    // =========================================================================

    private static int messagesBefore;

    /** Aims the camera from the fixed viewpoint used by every approach run. */
    private static void watchShield() {
        // The eye point (170020, -52, -40) equals (DX + 20, GROUND + 8, DZ - 40), the viewpoint
        // the scene teleports to.
        DDAutotest.lookAt(170020.0, -52.0, -40.0, 169945.0, -38.0, 0.0);
    }

    private static void deflectScene() {
        // -- site -----------------------------------------------------------------------------
        DDAutotest.step("deflect: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("gamemode creative @s");
            // Starts 30 blocks above the site and clears any overrides left by the pull scene.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                    DX, GROUND + 30, DZ));
            freeze = false;
            steer = false;
            elRenoHeading = Double.NaN;
        });
        DDAutotest.step("deflect: build", 60, () -> {
            // Clears a 9 by 7 by 9 space around the block position that the measurement listener's
            // +0.5 offsets centre on.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    DX - 4, GROUND, DZ - 4, DX + 4, GROUND + 6, DZ + 4));
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "setblock %d %d %d dynamic_disasters:tornado_deflector",
                    DX, GROUND, DZ));
        });
        DDAutotest.step("deflect: deflector shot", 40, () ->
                DDAutotest.lookAt(DX + 4, GROUND + 4, DZ + 4, DX, GROUND + 1.5, DZ));
        DDAutotest.step("deflect: deflector shot 2", 20, () -> DDAutotest.shot("deflector_block"));
        DDAutotest.step("deflect: logged", 5, () ->
                DDAutotest.server(p -> DDAutotest.log(
                        "DEFLECT deflectors registered: {} | radius {} inner {}",
                        com.miredor.disasters.disaster.Deflectors.positions(p.level()).size(),
                        f(com.miredor.disasters.disaster.Deflectors.radius(false)),
                        f(com.miredor.disasters.disaster.Deflectors.radius(false) * 0.7))));

        // -- the camera holds ONE viewpoint for every approach run (north-east of the site) ---
        DDAutotest.step("deflect: view point", 5, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                        DX + 20, GROUND + 8, DZ - 40)));

        // -- EF3 straight at it ---------------------------------------------------------------
        DDAutotest.step("deflect: summon EF3", 30, () -> {
            // Resets the closest approach before the new tornado exists so the previous run's
            // minimum is not carried over.
            minDeflectDist = Double.MAX_VALUE;
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                    DX, GROUND + 30, DZ + 6));
        });
        DDAutotest.step("deflect: summon EF3 b", 10, () -> {
            DDAutotest.cmd("disasters spawn tornado 3 cone 280");
            // 0.4 blocks per tick is 8 blocks per second, applied to every system by the steering
            // listener.
            steerVx = 0.4;   // blocks per tick
            steerVz = 0.0;   // straight east
            steer = true;
        });
        DDAutotest.step("deflect: view", 20, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                        DX + 20, GROUND + 8, DZ - 40)));
        // EF3 run: non-legendary radius, 3200-tick approach timeout, shots numbered 1.
        approachScene("EF3 at the base deflector", false, 3200, 1);
        DDAutotest.step("deflect: EF3 done", 10, () -> {
            steer = false;
            DDAutotest.cmd("disasters clear");
        });

        // -- El Reno straight at it -----------------------------------------------------------
        DDAutotest.step("deflect: El Reno clear", 40, () -> {
            minDeflectDist = Double.MAX_VALUE;
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                    DX, GROUND + 30, DZ));
        });
        DDAutotest.step("deflect: El Reno summon", 20, () -> {
            DDAutotest.cmd("disasters spawn tornado elreno 420");
            // Heading 0.0 is held on the parent El Reno every tick by the first listener.
            elRenoHeading = 0.0;
        });
        DDAutotest.step("deflect: El Reno view", 20, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                        DX + 20, GROUND + 8, DZ - 40)));
        // The El Reno runs allow 4200 ticks, 210 seconds, to come within range.
        approachScene("El Reno at the base deflector", true, 4200, 2);
        DDAutotest.step("deflect: El Reno done", 10, () -> {
            elRenoHeading = Double.NaN;
            DDAutotest.cmd("disasters clear");
        });

        // -- the Stormward Aegis ------------------------------------------------------------------
        DDAutotest.step("deflect: Aegis place", 40, () -> {
            minDeflectDist = Double.MAX_VALUE;
            // setblock replaces the block at the deflector's spot, so this run measures against
            // the Aegis alone.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "setblock %d %d %d dynamic_disasters:stormward_aegis",
                    DX, GROUND, DZ));
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                    DX + 4, GROUND + 4, DZ + 4));
        });
        DDAutotest.step("deflect: Aegis look", 30, () ->
                DDAutotest.lookAt(DX + 4, GROUND + 4, DZ + 4, DX, GROUND + 1.5, DZ));
        DDAutotest.step("deflect: Aegis shot", 20, () -> DDAutotest.shot("aegis_block"));
        DDAutotest.step("deflect: Aegis tp", 20, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                        DX, GROUND + 30, DZ)));
        DDAutotest.step("deflect: Aegis summon", 20, () -> {
            DDAutotest.cmd("disasters spawn tornado elreno 420");
            elRenoHeading = 0.0;
        });
        DDAutotest.step("deflect: Aegis view", 20, () ->
                DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d %d 90 0",
                        DX + 20, GROUND + 8, DZ - 40)));
        approachScene("El Reno at the Stormward Aegis", true, 4200, 3);

        DDAutotest.step("deflect: end", 10, () -> {
            // Removes every override and the Aegis block so no later steering reaches the next
            // scene.
            elRenoHeading = Double.NaN;
            steer = false;
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd(String.format(java.util.Locale.ROOT,
                    "setblock %d %d %d minecraft:air", DX, GROUND, DZ));
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
        });
    }

    /**
     * Waits until the tornado is within 135 blocks of the deflector (or {@code timeout} game ticks
     * pass), then follows the pass until it moves away again.
     * {@code shotId} names both shots (before and after the pass).
     */
    private static void approachScene(String label, boolean legend, int timeout, int shotId) {
        DDAutotest.step("deflect: reset " + label, 1, () -> {
            // tick is not reset again before the pass step, so the pass's limit of timeout + 2600
            // counts on from the approach.
            tick = 0;
            messagesBefore = com.miredor.disasters.disaster.Deflectors.messagesSent;
        });
        DDAutotest.stepWhen("deflect: approach " + label, () -> {
            tick++;
            // Logs every 100 polls, printed as tick / 20 seconds.
            if (tick % 100 == 0) {
                DDAutotest.server(p -> {
                    TornadoState t = find(WeatherManager.get(p.level()));
                    if (t != null) {
                        DDAutotest.log("DEFLECT {} t+{}s: tornado at {} {} dist {} (min so far {})"
                                        + " core radius {} wind {} held {} legendary {}",
                                label, tick / 20, f(t.x), f(t.z), f(nowDeflectDist),
                                f(minDeflectDist), f(t.coreRadius), f(t.maxWind),
                                com.miredor.disasters.disaster.Deflectors.isHeld(p.level(), t),
                                t.isLegendary());
                    }
                });
            }
            // Ends either on reaching 135 blocks or on timeout, so the shots can show a tornado
            // that never arrived.
            return nowDeflectDist < 135.0 || tick > timeout;
        }, 20, () -> {
            // Watch the shield from the fixed viewpoint: the camera stays put for the whole pass below.
            watchShield();
            DDAutotest.log("DEFLECT {}: in range at t+{}s, dist {}", label, tick / 20,
                    f(nowDeflectDist));
        });
        DDAutotest.step("deflect: shield shot A " + label, 60, () ->
                DDAutotest.shot("deflect_" + shotId + "_shield_a"));
        DDAutotest.stepWhen("deflect: pass " + label, () -> {
            tick++;
            if (tick % 100 == 0) {
                DDAutotest.server(p -> {
                    TornadoState t = find(WeatherManager.get(p.level()));
                    if (t != null) {
                        DDAutotest.log("DEFLECT {} t+{}s: tornado at {} {} dist {} (min so far {})"
                                        + " held {}", label, tick / 20, f(t.x), f(t.z),
                                f(nowDeflectDist), f(minDeflectDist),
                                com.miredor.disasters.disaster.Deflectors.isHeld(p.level(), t));
                    }
                });
            }
            // A pass counts as closed once the tornado got within 200 blocks and then backed off
            // 60 beyond its minimum: with a minimum of 90, a distance of 151 ends it.
            boolean closed = minDeflectDist < 200.0 && nowDeflectDist > minDeflectDist + 60.0;
            return closed || tick > timeout + 2600;
        }, 5, () -> {
            // The Aegis run (shotId 3) is measured against the legendary radius.
            double radius = com.miredor.disasters.disaster.Deflectors.radius(
                    legend && shotId == 3);
            double inner = radius * 0.7;
            // Half a block of tolerance: with a radius of 40 the inner radius is 28, and a closest
            // approach of 27.5 or more counts as held.
            boolean held = minDeflectDist >= inner - 0.5;
            DDAutotest.log("DEFLECT RESULT {}: closest approach of the core {} blocks"
                            + " | inner radius {} (0.7 of {}) | tornado core radius {}"
                            + " | {} | messages sent {}",
                    label, f(minDeflectDist), f(inner), f(radius), f(tornadoCore),
                    held ? "HELD OFF" : "WENT THROUGH",
                    com.miredor.disasters.disaster.Deflectors.messagesSent - messagesBefore);
        });
        DDAutotest.step("deflect: shield shot B " + label, 5, () -> {
            // Re-aims the camera before the after-pass shot so both shots share one frame.
            watchShield();
            DDAutotest.shot("deflect_" + shotId + "_shield_b");
        });
    }
}
