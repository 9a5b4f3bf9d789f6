/*
 * Scripts a hot air balloon test run as an ordered list of DDAutotest steps: it registers them
 * when the "hotair" scenario is wanted. The steps launch a balloon from the ground, board it, fire
 * the burner, pull the vent, drift in calm air, drift near a spawned supercell, then fly a second
 * balloon into a spawned tornado while taking screenshots and logging flight data. The static
 * fields are the state that the step lambdas share: the balloon's entity id, the start tick of the
 * current phase, the last logged position, and the once-only flags for the tornado run.
 * Server-side work goes through withBalloon, and client-side reads go through clientBalloon. Both
 * look the balloon up by the same stored id.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.entity.HotAirBalloonEntity;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Hot air balloon scenario: launch on the ground, burner, vent, calm drift, a storm on the
 *  horizon, then a tornado run that logs the pull and the tear. */
final class DDAutotest6HotAir {
    private DDAutotest6HotAir() {}

    /**
     * Block coordinates of the launch site, far from spawn. The tornado and storm camera targets
     * are offsets east (+x) of this point.
     */
    private static final int X = 95000;
    private static final int Z = 0;
    private static final double GROUND = -60.0;

    /**
     * Entity id of the current balloon, or -1 before one is placed. It is overwritten when the
     * second balloon is placed, so lookups then find only the new one.
     */
    private static int balloonId = -1;
    /**
     * Game tick at which the current phase began. It is the base for timeouts and for the elapsed
     * seconds in the logs.
     */
    private static long phaseStart;
    private static long lastLog;
    /**
     * Tick and position of the previous flight sample. logFlight derives velocities from them.
     */
    private static long lastFlightTime;
    private static double lastX, lastY, lastZ;

    private static boolean tearSeen;
    private static long tearTime;
    /**
     * Funnel distance at the previous pull log. A value of -1 means there is no previous sample,
     * so the first closing speed is logged as 0.
     */
    private static double lastDistance = -1.0;
    private static boolean shotNear, shotTear, shotCollapsed, shotFall;
    /**
     * Whether the HUD was hidden before the panel shot, so that the hide step restores only a
     * state it changed.
     */
    private static boolean hudWasHidden;

    static void build() {
        // Without the flag, no steps are registered and the scenario is skipped entirely.
        if (!DDAutotest.want("hotair")) return;
        scene();
    }

    /**
     * Returns game time in ticks, or 0 while no client level exists. The code treats 20 ticks as
     * one second throughout.
     */
    private static long now() { return DDAutotest.mc().level == null ? 0 : DDAutotest.mc().level.getGameTime(); }
    /**
     * Locale.ROOT keeps a dot as the decimal separator in logs, whatever the system locale is.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    /** Runs the task on the server with the balloon, if it still exists. */
    private static void withBalloon(BiConsumer<ServerPlayer, HotAirBalloonEntity> task) {
        DDAutotest.server(p -> {
            // A missing id, or an entity that is gone or is not a balloon, skips the task silently
            // rather than failing the step.
            Entity e = balloonId < 0 ? null : p.level().getEntity(balloonId);
            if (e instanceof HotAirBalloonEntity b) task.accept(p, b);
        });
    }

    private static HotAirBalloonEntity clientBalloon() {
        // Uses the server-assigned id on the client level. This works because client entities
        // carry the same ids as their server counterparts.
        return DDAutotest.mc().level != null
                && DDAutotest.mc().level.getEntity(balloonId) instanceof HotAirBalloonEntity b ? b : null;
    }

    private static void place(double x, double z, double y, float fuel, String what) {
        DDAutotest.server(p -> {
            var b = HotAirBalloonEntity.create(p.level(), x, y, z, 0f);
            b.addFuel(fuel);
            p.level().addFreshEntity(b);
            // Records the id so that every later withBalloon and clientBalloon call targets this
            // balloon.
            balloonId = b.getId();
            DDAutotest.log("HOTAIR {}: set up at {} {} {} with {} s of fuel", what, f(x), f(y), f(z), f(b.fuel()));
        });
    }

    private static void logFlight(String when) {
        withBalloon((p, b) -> {
            // Elapsed seconds since the previous sample, floored at one tick so that two calls in
            // the same tick cannot divide by zero. For example, 20 ticks with a 5-block move east
            // gives dt 1.0 and vx 5 m/s.
            double dt = Math.max(1, now() - lastFlightTime) / 20.0;
            lastFlightTime = now();
            double vx = (b.getX() - lastX) / dt, vy = (b.getY() - lastY) / dt, vz = (b.getZ() - lastZ) / dt;
            // Stores this sample as the base for the next velocity.
            lastX = b.getX(); lastY = b.getY(); lastZ = b.getZ();
            double hs = Math.hypot(vx, vz);
            double wsp = b.windSpeed();
            // compass bearing: 0 = north (-z), 90 = east (+x)
            double bearing = (Math.toDegrees(Math.atan2(vx, -vz)) + 360.0) % 360.0;
            // The wind bearing uses the same formula as the drift bearing, with u as the x
            // component and v as the z component. For a drift of vx 0 and vz -3, atan2(0, 3) is 0,
            // so the balloon heads north. For vx -2 and vz 0, the angle is -90, and adding 360
            // then taking the remainder gives 270 (west).
            double wbearing = (Math.toDegrees(Math.atan2(b.wind.u, -b.wind.v)) + 360.0) % 360.0;
            DDAutotest.log("HOTAIR {} t={}s: y {} (agl {}) climb {} m/s | heat {} fuel {} burner {} vent {} | "
                            + "drift {} m/s towards {} deg | wind {} m/s towards {} deg (w {}) turbulence {} | "
                            + "tornado {} m (wind {} m/s) storm {} m | torn {} health {}",
                    when, (now() - phaseStart) / 20, f(b.getY()), f(b.heightAboveGround()), f(vy),
                    String.format(Locale.ROOT, "%.2f", b.heat()), f(b.fuel()),
                    b.flag(HotAirBalloonEntity.F_BURNER), b.flag(HotAirBalloonEntity.F_VENT),
                    f(hs), f(bearing), f(wsp), f(wbearing), f(b.wind.w),
                    String.format(Locale.ROOT, "%.2f", b.turbulence), f(b.tornadoDistance), f(b.tornadoWind),
                    f(b.stormDistance), b.isTorn(), f(b.health()));
        });
    }

    /** Logging ~1/s plus a waiting window; returns true when `done` fires or we time out. */
    private static boolean waitLogging(String what, BooleanSupplier done, int timeout) {
        // Logs at most once per 20 ticks, counted from the last log rather than from the phase
        // start.
        if (now() - lastLog >= 20) { logFlight(what); lastLog = now(); }
        // The timeout is checked before the done condition, so a timed-out phase always ends with
        // a log line and returns true.
        if (now() - phaseStart > timeout) { DDAutotest.log("HOTAIR {}: timed out", what); return true; }
        return done.getAsBoolean();
    }

    private static void startPhase() {
        // Resets every timer to the current tick, and reseeds the last position so the first
        // velocity sample covers only this phase.
        phaseStart = now();
        lastLog = now();
        lastFlightTime = now();
        withBalloon((p, b) -> { lastX = b.getX(); lastY = b.getY(); lastZ = b.getZ(); });
    }

    /** Burner control that keeps the balloon near a given height above ground. */
    private static void hold(double agl) {
        withBalloon((p, b) -> {
            // Holding height never uses the vent. Any vent left open is closed here.
            b.testVent = false;
            // Below the target the burner is always on. Above it, the burner is on only when heat
            // is below the threshold and the balloon is not rising faster than 0.02 blocks per
            // tick. For a target of 40: at agl 38 the burner is on; at agl 43 with heat 0.5 and no
            // climb it is on; at agl 47 the next line forces it off.
            b.testBurner = b.heightAboveGround() < agl ? true
                    : b.heat() < 0.5650000000000001 && b.getDeltaMovement().y < 0.02 ? true : false;
            if (b.heightAboveGround() > agl + 6) b.testBurner = false;
        });
    }

    /** Puts the camera on the far side of the balloon from a point, looking at the balloon. */
    private static void followCamera(double awayX, double awayZ, double distance, double up) {
        var b = clientBalloon();
        if (b == null) return;
        double dx = b.getX() - awayX, dz = b.getZ() - awayZ;
        // Unit direction from the point to the balloon, with the length floored at 1 so a balloon
        // sitting on the point does not divide by zero. For a balloon at x 100 and a point at x
        // 520, dx is -420, so a distance of 62 puts the camera at x 38, behind the balloon and
        // looking toward the point.
        double l = Math.max(1, Math.hypot(dx, dz));
        DDAutotest.lookAt(b.getX() + dx / l * distance, b.getY() + up, b.getZ() + dz / l * distance,
                b.getX(), b.getY() + 6, b.getZ());
    }

    private static void scene() {
        DDAutotest.step("hotair: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            // Fixes the time of day so the screenshots have consistent lighting. Killing every
            // non-player entity removes balloons left from earlier runs.
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("tp @s " + (X + 0.5) + " -59 " + (Z - 10) + ".5 0 0");
            // Flying keeps the player from falling while the camera is placed freely for the
            // ground shots.
            DDAutotest.server(p -> { p.getAbilities().flying = true; p.onUpdateAbilities(); });
            DDAutotest.mc().options.setCameraType(CameraType.FIRST_PERSON);
        });
        DDAutotest.step("hotair: place", 40, () -> place(X + 0.5, Z + 0.5, GROUND, 300f, "launch"));
        DDAutotest.step("hotair: ground view", 1,
                () -> DDAutotest.lookAt(X - 9.5, -57.5, Z - 11.5, X + 0.5, -54, Z + 0.5));
        DDAutotest.step("hotair: ground shot", 15, () -> {
            DDAutotest.shot("hotair_ground");
            withBalloon((p, b) -> DDAutotest.log("HOTAIR on the ground: heat {} fuel {} health {} onGround {}",
                    b.heat(), b.fuel(), b.health(), b.onGround()));
        });
        DDAutotest.step("hotair: close view", 1,
                () -> DDAutotest.lookAt(X + 4.2, -59.2, Z - 3.4, X + 0.5, -53, Z + 0.5));
        DDAutotest.step("hotair: close shot", 10, () -> DDAutotest.shot("hotair_ground_close"));

        // board from the ground
        DDAutotest.step("hotair: mount", 10, () -> {
            // Moves next to the balloon and turns flying off, so the player stands on the ground
            // before startRiding is called.
            DDAutotest.cmd("tp @s " + X + ".5 -59 " + (Z + 3) + ".5 0 0");
            DDAutotest.server(p -> {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            });
        });
        DDAutotest.step("hotair: board", 10, () -> withBalloon((p, b) -> {
            // Logs the boolean result of startRiding on the server. The next step checks that the
            // client agrees.
            DDAutotest.log("HOTAIR the player boards: {}", p.startRiding(b));
        }));
        DDAutotest.step("hotair: riding", 10, () -> {
            DDAutotest.mc().options.setCameraType(CameraType.FIRST_PERSON);
            DDAutotest.log("HOTAIR the client sees the player riding: {}",
                    DDAutotest.mc().player != null && DDAutotest.mc().player.getVehicle() instanceof HotAirBalloonEntity);
        });

        // burner and vent
        DDAutotest.step("hotair: burner on", 2, () -> {
            startPhase();
            withBalloon((p, b) -> {
                // The test flags drive the burner and vent directly. The log text only labels this
                // as the jump key.
                b.testBurner = true;
                b.testVent = false;
                DDAutotest.log("HOTAIR burner on (jump held)");
            });
        });
        // look up into the envelope once the climb is done
        DDAutotest.stepWhen("hotair: climb", () -> waitLogging("climb",
                () -> { var b = clientBalloon(); return b != null && b.heightAboveGround() >= 22; }, 700), 0,
                () -> { if (DDAutotest.mc().player != null) {
                    // Sets both the rotation and its previous-tick value, so the frame does not
                    // interpolate from the old pitch. The climb ends when the client sees 22
                    // blocks above ground, or after 700 ticks.
                    DDAutotest.mc().player.setXRot(-72f); DDAutotest.mc().player.xRotO = -72f; } });
        DDAutotest.step("hotair: look up", 12, () -> {
            if (DDAutotest.mc().player != null) {
                DDAutotest.mc().player.setXRot(-72f);
                DDAutotest.mc().player.xRotO = -72f;
            }
        });
        DDAutotest.step("hotair: inside envelope shot", 4, () -> {
            DDAutotest.shot("hotair_inside_burner");
            var b = clientBalloon();
            if (b != null)
                DDAutotest.log("HOTAIR client: flame {} heat {} inflation {}", b.flame, b.heatSmoothed(1f), b.inflation(1f));
        });
        DDAutotest.step("hotair: look ahead", 4, () -> {
            if (DDAutotest.mc().player != null) {
                DDAutotest.mc().player.setXRot(8f);
                DDAutotest.mc().player.xRotO = 8f;
                // A yaw of 90 and a pitch of 8 look slightly downward and sideways for the panel
                // screenshot.
                DDAutotest.mc().player.setYRot(90f);
                DDAutotest.mc().player.yRotO = 90f;
            }
            hudWasHidden = DDAutotest.mc().gui.hud.isHidden();
            // Toggles the HUD on only if it was hidden, so the panel is visible in the shot.
            if (hudWasHidden) DDAutotest.mc().gui.hud.toggle();
        });
        DDAutotest.step("hotair: panel shot", 10, () -> DDAutotest.shot("hotair_panel"));
        DDAutotest.step("hotair: panel hide", 2, () -> {
            // Hides the HUD again only if this scenario showed it and it is still showing.
            if (hudWasHidden && !DDAutotest.mc().gui.hud.isHidden()) DDAutotest.mc().gui.hud.toggle();
        });
        DDAutotest.step("hotair: burner off", 2, () -> {
            startPhase();
            withBalloon((p, b) -> {
                b.testBurner = false;
                DDAutotest.log("HOTAIR burner off");
            });
        });
        DDAutotest.stepWhen("hotair: sink", () -> waitLogging("sink",
                () -> now() - phaseStart >= 200, 260), 0, () -> {});
        DDAutotest.step("hotair: vent", 2, () -> {
            startPhase();
            withBalloon((p, b) -> {
                b.testVent = true;
                DDAutotest.log("HOTAIR vent pulled");
            });
        });
        DDAutotest.stepWhen("hotair: venting", () -> waitLogging("vent",
                () -> now() - phaseStart >= 140, 200), 0, () -> withBalloon((p, b) -> b.testVent = false));
        DDAutotest.step("hotair: calm start", 2, () -> {
            startPhase();
            DDAutotest.log("HOTAIR calm drift (weather cleared)");
        });
        DDAutotest.stepWhen("hotair: calm drift", () -> {
            // hold is reapplied on every poll of the condition, so the burner reacts to the
            // current height.
            hold(40);
            return waitLogging("calm", () -> now() - phaseStart >= 420, 460);
        }, 0, () -> {});
        DDAutotest.step("hotair: step out in the air (must fail)", 2, () -> {
            DDAutotest.server(p -> {
                // Simulates a sneak on the server and runs one ride tick. The log shows whether
                // the balloon still holds its rider in midair. The sneak is then released so it
                // does not carry into later steps.
                p.setShiftKeyDown(true);
                p.rideTick();
                DDAutotest.log("HOTAIR sneaking in the air: still riding {}", p.getVehicle() instanceof HotAirBalloonEntity);
                p.setShiftKeyDown(false);
            });
        });
        DDAutotest.step("hotair: free camera", 5, () -> withBalloon((p, b) -> {
            b.testVent = false;
            // Dismounts and flies so the camera can move independently of the balloon for the
            // storm shots.
            p.stopRiding();
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }));
        // a supercell 420 blocks to the east
        DDAutotest.step("hotair: next to a storm", 10, () -> withBalloon((p, b) ->
                p.teleportTo(b.getX(), b.getY() + 3, b.getZ())));
        DDAutotest.step("hotair: face the storm", 10, () -> {
            var b = clientBalloon();
            // A yaw of -90 faces east (+x), toward where the supercell is spawned.
            if (b != null) DDAutotest.cmd("tp @s " + String.format(Locale.ROOT, "%.2f %.2f %.2f",
                    b.getX(), b.getY() + 3, b.getZ()) + " -90 0");
        });
        DDAutotest.step("hotair: spawn storm", 20, () -> DDAutotest.cmd("disasters spawn storm supercell 420"));
        DDAutotest.step("hotair: storm phase", 20, () -> {
            startPhase();
            DDAutotest.log("HOTAIR a supercell 420 blocks east of the balloon");
        });
        DDAutotest.stepWhen("hotair: storm drift", () -> {
            hold(45);
            // The camera is placed every 20 ticks from the launch point 420 blocks east, not from
            // the storm's live position.
            if (now() % 20 == 0) followCamera(X + 420, Z, 62, 3);
            return waitLogging("storm", () -> now() - phaseStart >= 700, 760);
        }, 0, () -> {});
        DDAutotest.step("hotair: storm shot", 6, () -> { followCamera(X + 420, Z, 62, 3); logFlight("storm shot"); });
        DDAutotest.step("hotair: storm shot 2", 6, () -> DDAutotest.shot("hotair_storm"));

        // second balloon for the tornado run
        DDAutotest.step("hotair: reset", 5, () -> {
            DDAutotest.cmd("disasters clear");
            // Kills only balloon entities. The player and other setup entities stay.
            DDAutotest.cmd("kill @e[type=dynamic_disasters:hot_air_balloon]");
        });
        DDAutotest.step("hotair: second balloon", 30, () -> {
            // Clears every once-only flag and the distance sample, so the tornado run starts as if
            // it were new.
            tearSeen = false;
            shotNear = shotTear = shotCollapsed = shotFall = false;
            lastDistance = -1;
            place(X + 0.5, Z + 0.5, GROUND, 400f, "tornado run");
            DDAutotest.cmd("tp @s " + X + ".5 -59 " + (Z + 6) + ".5 -90 0"); // faces east
        });
        DDAutotest.step("hotair: climb for the tornado", 10, () -> {
            startPhase();
            withBalloon((p, b) -> b.testBurner = true);
        });
        DDAutotest.stepWhen("hotair: reach height", () -> {
            var b = clientBalloon();
            // This wait has its own 800-tick limit and logs nothing until it ends.
            return (b != null && b.heightAboveGround() >= 40) || now() - phaseStart > 800;
        }, 0, () -> logFlight("height reached"));
        DDAutotest.step("hotair: to the balloon", 5, () -> {
            var b = clientBalloon();
            if (b != null) DDAutotest.cmd("tp @s " + String.format(Locale.ROOT, "%.2f %.2f %.2f", b.getX(), b.getY(), b.getZ()) + " -90 0");
        });
        // EF3 wedge funnel, spawned fully formed
        DDAutotest.step("hotair: spawn tornado", 20, () -> DDAutotest.cmd("disasters spawn tornado 3 wedge 400"));
        DDAutotest.step("hotair: tornado phase", 5, () -> {
            startPhase();
            DDAutotest.log("HOTAIR EF3 wedge tornado 400 blocks east of the balloon, spawned fully formed");
        });
        // tornadoWatch decides when the run ends. A final flight log follows.
        DDAutotest.stepWhen("hotair: pulled in", () -> tornadoWatch(), 0, () -> logFlight("end of the tornado run"));
        DDAutotest.step("hotair: settle", 40, () -> logFlight("after"));

        DDAutotest.step("hotair: end", 2, () -> {
            DDAutotest.cmd("kill @e[type=dynamic_disasters:hot_air_balloon]");
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.server(p -> {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            });
            DDAutotest.mc().options.setCameraType(CameraType.FIRST_PERSON);
        });
        DDAutotest.step("hotair: leftovers", 20, () -> DDAutotest.server(p -> {
            // Counts balloons in a 6000-by-6000 block box around the launch site, to check that
            // the kill command removed them all.
            DDAutotest.log("HOTAIR balloons left after the scene: {}",
                    p.level().getEntitiesOfClass(HotAirBalloonEntity.class,
                            new AABB(X - 3000, -128, Z - 3000, X + 3000, 700, Z + 3000)).size());
        }));
    }

    /** Watches the tornado run from behind the balloon and shoots the phases: close to the
     *  funnel, the tear, the collapsed hull and the fall. */
    private static boolean tornadoWatch() {
        // Uses the client copy of the balloon for distances and the torn state. The detailed logs
        // use the server copy through withBalloon.
        var b = clientBalloon();
        long t = now() - phaseStart;
        // A removed or missing balloon ends the run. The log tells apart a balloon that broke
        // after tearing from one that vanished intact.
        if (b == null || b.isRemoved()) {
            if (tearSeen) DDAutotest.log("HOTAIR the balloon is gone {} s after the tear (crashed and broke)",
                    (now() - tearTime) / 20);
            else DDAutotest.log("HOTAIR the balloon disappeared without tearing");
            return true;
        }
        if (!b.isTorn()) {
            // hold is no longer applied once the hull tears, so the burner keeps its last state.
            hold(40); // keeps it at height until the tear
        } else if (!tearSeen) {
            tearSeen = true;
            tearTime = now();
            // Logs once, on the first tick the tear is seen. The tear zone shown is computed here
            // as 1.6 core radii plus 20. For a core of 50, that is 100 blocks. The limit of 40 is
            // a fixed number in the log text.
            withBalloon((p, sb) -> DDAutotest.log("HOTAIR TEAR at t={}s: cause {} | tornado {} m (core radius {} -> tear zone {} m) | " +
                            "wind at the balloon {} m/s (limit {}) | y {} agl {} | riders {}",
                    (now() - phaseStart) / 20,
                    sb.tearReason() == 1 ? "inside the tear zone (1.6 core radii + 20 blocks)" : "wind over the limit",
                    f(sb.tornadoDistance), f(sb.tornadoCore), f(1.6 * sb.tornadoCore + 20), f(sb.windSpeed()), 40.0,
                    f(sb.getY()), f(sb.heightAboveGround()), sb.getPassengers().size()));
        }
        if (now() % 20 == 0) withBalloon((p, sb) -> {
            double d = sb.tornadoDistance;
            // Closing speed is the drop in distance since the previous 20-tick sample. A negative
            // current or previous distance is treated as no data and gives 0.
            double closing = lastDistance < 0 || d < 0 ? 0 : lastDistance - d;
            lastDistance = d;
            DDAutotest.log("HOTAIR pull t={}s: distance to the funnel {} m, closing {} m/s | "
                            + "tornado wind at the balloon {} m/s, total wind {} m/s | balloon agl {} | torn {}",
                    (now() - phaseStart) / 20, f(d), f(closing), f(sb.tornadoWind), f(sb.windSpeed()),
                    f(sb.heightAboveGround()), sb.isTorn());
        });
        // the camera follows the balloon, and stops following 400 ticks after the tear
        if (now() % 10 == 0) {
            double d = b.tornadoDistance;
            // Before a tear, tearTime is stale, but the !isTorn() test short-circuits. After a
            // tear, the camera follows for 400 ticks.
            if (!b.isTorn() || now() - tearTime < 400)
                followCamera(b.getX() + 100, b.getZ(),
                        d > 0 && d < 150 ? 38 : 55, 4);
        }
        // one shot per phase
        double d = b.tornadoDistance;
        // The near shot needs a valid distance under 260 and an intact hull. Each flag makes its
        // shot happen at most once.
        if (!shotNear && d >= 0 && d < 260 && !b.isTorn()) {
            shotNear = true;
            DDAutotest.shot("hotair_near_tornado");
            logFlight("near the tornado");
        }
        long since = now() - tearTime;
        if (tearSeen) {
            // The shots come 2, 50 and 90 ticks after the tear.
            if (!shotTear && since >= 2) { shotTear = true; DDAutotest.shot("hotair_tear"); }
            if (!shotCollapsed && since >= 50) { shotCollapsed = true; DDAutotest.shot("hotair_torn_collapsed"); }
            if (!shotFall && since >= 90) { shotFall = true; DDAutotest.shot("hotair_torn_falling"); logFlight("falling"); }
            // 700 ticks is 35 seconds. The run ends even though the torn balloon has not broken.
            if (since > 700) {
                DDAutotest.log("HOTAIR the torn balloon is still there after 35 s");
                return true;
            }
        }
        // 3600 ticks is 180 seconds. The closest-distance label actually reports the current
        // distance.
        if (t > 3600 && !tearSeen) {
            DDAutotest.log("HOTAIR timed out after 180 s without a tear (closest funnel distance {} m)", f(d));
            return true;
        }
        return false;
    }
}
