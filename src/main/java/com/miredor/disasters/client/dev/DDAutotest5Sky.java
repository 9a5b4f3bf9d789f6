package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientMeteors;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.config.DDConfig;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Playtest scene for meteors: a night-time meteor shower photographed toward its radiant
 * and straight up (each shot waiting until a meteor is lit near the view axis), a single
 * fireball in flight, and a daytime shot in which nothing should be drawn.
 */
final class DDAutotest5Sky {

    private DDAutotest5Sky() {
    }

    static void build() {
        if (DDAutotest.want("meteors")) meteorScene();
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ---- helpers -----------------------------------------------------------------------

    private static double seconds() {
        // This is 0 when there is no level; otherwise it is one tick past the game time, in
        // seconds.
        return DDAutotest.mc().level == null ? 0 : (DDAutotest.mc().level.getGameTime() + 1) / 20.0;
    }

    private static Vec3 look() {
        // With no player, the view is taken as straight up.
        return DDAutotest.mc().player == null
                ? new Vec3(0, 1, 0) : DDAutotest.mc().player.getViewVector(1);
    }

    /** True once a meteor is lit near the view direction, or once it has been asked more
        than {@code timeout} times. */
    private static BooleanSupplier meteorInView(int timeout) {
        // The array lets the lambda keep its count between calls. After timeout + 1 calls it gives
        // true even with no meteor lit, so a scene without meteors still goes on.
        int[] waited = {0};
        return () -> ++waited[0] > timeout
                || ClientMeteors.litNear(look(), 32, seconds()) > 0;
    }

    /** Logs the client's meteor and weather state. */
    private static void logState(String what) {
        DDAutotest.log("METEORS {}: alive {} (lit in view {}, fireballs {}) | visibility {}"
                        + " shower {} | cloudiness {} rain {}",
                what, ClientMeteors.alive(), ClientMeteors.litNear(look(), 32, seconds()),
                ClientMeteors.fireballs(),
                f(ClientMeteors.visibility()), f(ClientMeteors.showerStrength()),
                f(ClientWeather.INSTANCE.cloudiness),
                f(DDAutotest.mc().level == null ? 0 : DDAutotest.mc().level.getRainLevel(1)));
    }

    /** Turns the shower's radiant direction into a yaw and pitch and teleports the player
        to look at it; the sine is clamped to [-1, 1] before the arcsine. */
    private static void faceRadiant() {
        Vector3f r = ClientMeteors.radiant();
        // Minecraft yaw 0 faces +z and -90 faces +x, hence atan2(-x, z). Negative pitch looks up,
        // so r = (0, 1, 0) gives pitch -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-r.x, r.z));
        // Float rounding can put r.y just past 1, where asin would give NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(
                Math.max(-1, Math.min(1, (double) r.y))));
        DDAutotest.log("METEORS radiant at yaw {} pitch {}", f(yaw), f(pitch));
        DDAutotest.cmd(String.format(Locale.ROOT, "tp @s 96000 -40 0 %.1f %.1f", yaw, pitch));
    }

    // ---- the scene ---------------------------------------------------------------------

    private static void meteorScene() {
        DDAutotest.step("meteors: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("weather clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("kill @e[type=!player]");
            // 114000 is 18000 into day 4, midnight; the day number also sets the moon phase.
            DDAutotest.cmd("time set 114000");
            DDAutotest.cmd("tp @s 96000 -40 0 0 -60");
            // Shooting stars are on and flashes unreduced, so the shots show the meteors as drawn
            // in full.
            DDConfig.CLIENT.shootingStars.set(true);
            DDConfig.CLIENT.reduceFlashes.set(false);
        });
        DDAutotest.step("meteors: shower", 100, () -> {
            logState("before the shower");
            DDAutotest.cmd("disasters meteors shower 6");
        });
        DDAutotest.step("meteors: radiant", 420, () -> {
            logState("shower built up");
            faceRadiant();
        });
        for (int i = 0; i < 5; i++) {
            String name = "meteors_radiant_" + i;
            // Each shot waits for a meteor lit near the view axis, for at most 400 checks.
            DDAutotest.stepWhen("meteors: radiant " + i, meteorInView(400), 1, () -> {
                logState(name);
                DDAutotest.shot(name);
            });
            DDAutotest.step("meteors: radiant gap " + i, 10, () -> {});
        }
        DDAutotest.step("meteors: up", 10, () -> DDAutotest.cmd("tp @s 96000 -40 0 0 -89.9"));
        for (int i = 0; i < 3; i++) {
            String name = "meteors_up_" + i;
            DDAutotest.stepWhen("meteors: up " + i, meteorInView(400), 1, () -> {
                logState(name);
                DDAutotest.shot(name);
            });
            DDAutotest.step("meteors: up gap " + i, 10, () -> {});
        }
        // The fireball: face the radiant, stop the shower, then throw one fireball and
        // photograph it in flight and afterwards.
        DDAutotest.step("meteors: fireball", 20, () -> {
            faceRadiant();
            // Stopping the shower leaves the thrown fireball as the only meteor in the shots.
            DDAutotest.cmd("disasters meteors stop");
        });
        DDAutotest.step("meteors: throw", 60, () -> DDAutotest.cmd("disasters meteors fireball"));
        DDAutotest.step("meteors: fireball flight", 30, () -> {
            logState("fireball in flight");
            DDAutotest.shot("meteors_fireball");
        });
        DDAutotest.step("meteors: fireball later", 40, () -> {
            logState("fireball later");
            DDAutotest.shot("meteors_fireball_late");
        });
        DDAutotest.step("meteors: fireball train", 50, () -> {
            logState("fireball train");
            DDAutotest.shot("meteors_fireball_train");
        });
        // Daytime with a shower running: nothing should be visible.
        DDAutotest.step("meteors: day", 40, () -> {
            // The shower is started before the clock moves to noon, so the day shot tests that a
            // running shower stays invisible by day.
            DDAutotest.cmd("disasters meteors shower 2");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("tp @s 96000 -40 0 0 -60");
        });
        DDAutotest.step("meteors: day shot", 200, () -> {
            logState("daytime (should show none: visibility 0, nothing drawn)");
            DDAutotest.shot("meteors_day");
        });
        DDAutotest.step("meteors: end", 10, () -> {
            DDAutotest.cmd("disasters meteors stop");
            // This restores the night vision removed in the first step.
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("time set 6000");
        });
    }
}
