/*
 * Queues round five of the autotest as named steps on DDAutotest: one scene for a tornado of kind
 * 2 spawned as "elreno", and one for kind 1 spawned as "firenado" over a burning hay field. Each
 * scene clears disasters and entities and teleports the player, then spawns the tornado with a
 * chat command. It then interleaves three server-side helpers, view to place the camera, skipTo to
 * jump the tornado's age and report to log its measurements, with screenshots and fps readings.
 * Each helper looks the tornado up again every time it runs, so a dead tornado only produces a log
 * line or nothing.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.Locale;

/**
 * Round 5 of the autotest: exceptional tornadoes - El Reno and the firenado.
 */
final class DDAutotest5Twisters {
    /** Where the scenes sit, far away from everything the earlier rounds built. */
    private static final int EL_RENO_X = 140_000;
    private static final int FIRE_X    = 150_000;
    /**
     * Y of the ground the scenes stand on; the field floor is filled one block below it and the
     * cleanup clears upward from it.
     */
    private static final int GROUND    = -60;

    private DDAutotest5Twisters() {}

    static void build() {
        // Each scene runs only when DDAutotest.want accepts its name, so either one can be run
        // alone.
        if (DDAutotest.want("elreno"))   elRenoScene();
        if (DDAutotest.want("firenado")) firenadoScene();
    }

    //  helper
    private static String f(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * Returns the first parent tornado of the given kind in the manager's iteration order, or null
     * when none is left. Satellites carry a non-negative satelliteOf and are skipped. Each scene
     * clears disasters first, so only the tornado it spawned should match.
     */
    private static TornadoState find(WeatherManager m, int kind) {
        for (TornadoState t : m.tornadoes()) {
            if (t.kind != kind || t.satelliteOf >= 0) continue;  //only the parent, never a satellite
            return t;
        }
        return null;
    }

    /** Logs the numbers a scene is judged by. Not a picture - a measurement. */
    private static void report(String when, int kind) {
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            TornadoState t = find(m, kind);
            if (t == null) {
                DDAutotest.log("TWISTER {}: no tornado of kind {} (it has died)", when, kind);
                return;
            }
            // Scaling by 20 turns the per-tick velocity into the blocks per second named in the
            // log, e.g. vx 0.3, vz 0.4 gives hypot 0.5, so 10 blocks/s.
            double speed = Math.hypot(t.vx, t.vz) * 20.0;
            // Compass heading with 0 toward -z and clockwise: vx 0, vz -1 gives atan2(0, 1) = 0;
            // vx 1, vz 0 gives 90; vx -1, vz 0 gives -90 + 360 = 270.
            double heading = (Math.toDegrees(Math.atan2(t.vx, -t.vz)) + 360.0) % 360.0;

            // Satellites are the tornadoes whose satelliteOf equals this parent's id.
            int satellites = 0;
            for (TornadoState s : m.tornadoes()) {
                if (s.satelliteOf == t.id) satellites++;
            }

            //Strongest wind just above the ground, sampled around each subvortex and around the core.
            double peak = 0.0;
            // One Wind object is reused for every sample; each call to Fields.wind overwrites it
            // before horizontal() is read.
            Fields.Wind w = new Fields.Wind();
            double[] xs = new double[8];
            double[] zs = new double[8];
            // The returned count n bounds the loop over the subvortex centres written into xs and
            // zs.
            int n = Fields.subvortices(t, m.time(), xs, zs);
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 8; k++) {
                    // Eight points 45 degrees apart on a circle of the subvortex radius, sampled 2
                    // blocks above groundY.
                    double a = k * Math.PI / 4.0;
                    double rr = Fields.subvortexRadius(t);
                    Fields.wind(m, xs[i] + Math.cos(a) * rr, t.groundY + 2.0f,
                            zs[i] + Math.sin(a) * rr, t.groundY, w);
                    peak = Math.max(peak, w.horizontal());
                }
            }
            // Sixteen points 22.5 degrees apart on the core's edge; peak keeps the largest
            // horizontal wind of all samples, subvortex and core alike.
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI / 8.0;
                Fields.wind(m, t.x + Math.cos(a) * t.coreRadius, t.groundY + 2.0f,
                        t.z + Math.sin(a) * t.coreRadius, t.groundY, w);
                peak = Math.max(peak, w.horizontal());
            }

            // The widths are diameters, twice each radius; both the model's maxWind and the
            // sampled peak are logged so the two can be compared.
            DDAutotest.log("TWISTER {}: kind {} phase {} age {}/{} | width {} (target {}, full {}, widening {}) | wind {} m/s (strongest at the ground {}), EF estimate {} | at {} {} heading {} deg, {} blocks/s | burn {} fuel {} fires started {} blocks burned {} | subvortices {} satellites {} | cloud base/plume top {} ground {}",
                    when, t.kind, t.phase, t.age, t.lifetime,
                    f(t.coreRadius * 2), f(t.targetRadius * 2), f(t.p_fullRadius * 2),
                    f(t.widening),
                    f(t.maxWind), f(peak), t.efEstimate,
                    f(t.x), f(t.z), Math.round(heading), f(speed),
                    f(t.burn), f(t.p_fuel), t.p_firesStarted, t.p_blocksBurned,
                    t.subvortices, satellites, f(t.cloudBaseY), f(t.groundY));
        });
    }

    /** Stands the camera a certain distance out and looks at the tornado. */
    private static void view(int kind, double dist, double up, double lookUp) {
        DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()), kind);
            if (t == null) {
                DDAutotest.log("TWISTER view: no tornado of kind {}", kind);
                return;
            }
            // The camera stands dist blocks toward -x and 0.15 of dist toward +z from the core, up
            // blocks above the ground, and aims lookUp blocks above the core. For dist 300 that is
            // x - 300, z + 45.
            DDAutotest.lookAt(t.x - dist, t.groundY + up, t.z + dist * 0.15,
                    t.x, t.groundY + lookUp, t.z);
        });
    }

    /** Skips the tornado ahead to a fraction of its lifetime; never backwards. */
    private static void skipTo(int kind, double fraction) {
        DDAutotest.server(p -> {
            TornadoState t = find(WeatherManager.get(p.level()), kind);
            if (t == null) return;
            // Math.max keeps a tornado that is already older from being made younger; with a
            // lifetime of 2000, fraction 0.215 sets the age to at least 430.
            t.age = Math.max(t.age, (int) (t.lifetime * fraction));
            DDAutotest.log("TWISTER skip: age set to {} ({} of its life)", t.age, f(fraction));
        });
    }

    // --  Round 5a: El Reno

    private static void elRenoScene() {
        // The kind that report, view and skipTo search for; the scene relies on the "elreno" spawn
        // producing a tornado of this kind.
        final int KIND = 2;
        final int RX = EL_RENO_X;

        // Resets the scene: removes disasters and night vision, sets the time, kills every
        // non-player entity and teleports the player above the ground.
        DDAutotest.step("elreno: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %d 0 180 -8", RX, GROUND + 20));
        });

        DDAutotest.step("elreno: summon", 60,
                () -> DDAutotest.cmd("disasters spawn tornado elreno 900"));

        DDAutotest.step("elreno: settle", 100, () -> report("formed", KIND));

        DDAutotest.step("elreno: 300", 10, () -> view(KIND, 300, 25, 40));
        DDAutotest.step("elreno: 300 shot", 120, () -> {
            report("before widening, from 300", KIND);
            DDAutotest.shot("elreno_before_300");
        });

        DDAutotest.step("elreno: 150", 10, () -> view(KIND, 150, 15, 35));
        DDAutotest.step("elreno: 150 shot", 120, () -> DDAutotest.shot("elreno_before_150"));

        //Skip to just before the widening.
        DDAutotest.step("elreno: before widening", 10, () -> skipTo(KIND, 0.215));
        DDAutotest.step("elreno: far", 10, () -> view(KIND, 900, 60, 50));
        //Watch it widen, four seconds at a time.
        for (int i = 1; i <= 12; i++) {
            final int n = i;
            DDAutotest.step("elreno: widening " + n, 80, () -> {
                report("widening t+" + (n * 4) + "s", KIND);
                if (n == 4 || n == 12) DDAutotest.shot("elreno_widening_" + n);
            });
        }
        DDAutotest.step("elreno: wide 300", 10, () -> view(KIND, 300, 25, 40));
        DDAutotest.step("elreno: wide 300 shot", 120, () -> {
            report("full width, from 300", KIND);
            DDAutotest.fps("El Reno at full width, 300 blocks");
            DDAutotest.shot("elreno_wide_300");
        });

        DDAutotest.step("elreno: wide 150", 10, () -> view(KIND, 150, 15, 35));
        DDAutotest.step("elreno: wide 150 shot", 120, () -> {
            DDAutotest.fps("El Reno at full width, 150 blocks (inside its circulation)");
            DDAutotest.shot("elreno_wide_150");
        });

        DDAutotest.step("elreno: wide 700", 10, () -> view(KIND, 700, 50, 50));
        DDAutotest.step("elreno: wide 700 shot", 120,
                () -> DDAutotest.shot("elreno_wide_700"));

        //The track, leg by leg.
        DDAutotest.step("elreno: leg slow", 10, () -> skipTo(KIND, 0.30));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            DDAutotest.step("elreno: leg slow " + n, 60, () -> report("track, slow +" + (n * 3) + "s", KIND));
        }
        DDAutotest.step("elreno: leg turn right", 10, () -> skipTo(KIND, 0.37));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            DDAutotest.step("elreno: leg turn right " + n, 60,
                    () -> report("track, turn right +" + (n * 3) + "s", KIND));
        }
        DDAutotest.step("elreno: leg turn left + speed", 10, () -> skipTo(KIND, 0.46));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            DDAutotest.step("elreno: leg turn left + speed " + n, 60,
                    () -> report("track, turn left + speed +" + (n * 3) + "s", KIND));
        }
        DDAutotest.step("elreno: leg loop", 10, () -> skipTo(KIND, 0.57));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            DDAutotest.step("elreno: leg loop " + n, 60,
                    () -> report("track, loop +" + (n * 3) + "s", KIND));
        }
        DDAutotest.step("elreno: leg after", 10, () -> skipTo(KIND, 0.72));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            DDAutotest.step("elreno: leg after " + n, 60,
                    () -> report("track, after +" + (n * 3) + "s", KIND));
        }

        // Gives back the night vision removed at the start and removes the tornado.
        DDAutotest.step("elreno: end", 20, () -> {
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("disasters clear");
        });
    }

    // --  Round 5b: firenado

    private static void firenadoScene() {
        final int KIND = 1;
        final int X = FIRE_X;

        DDAutotest.step("firenado: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            // Puts the player at z -60 facing +z, toward the field centred on z 0, a few blocks
            // above the ground.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %d %d 0 10", X, GROUND + 6, GROUND));
        });

        /*
         * The field: a floor of hay bales, 71 by 71, dotted with small blocks of oak planks
         * and patches of oak leaves, then set alight.
         */
        DDAutotest.step("firenado: field", 40, () -> {
            // The hay floor spans X-35 to X+35 and z -35 to 35, 71 by 71, one block under GROUND.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:hay_block",
                    X - 35, GROUND - 1, -35, X + 35, GROUND - 1, 35));
            // Seven passes, side -30 to 30 in steps of 10. Planks go 3 by 2 by 3 around (X+side,
            // side/2) and leaves 5 by 5 around (X-side, side), on crossing diagonals. For side -30
            // the planks cover z -16 to -14 and the leaves x X+28 to X+32, z -32 to -28.
            for (int side = -30; side <= 30; side += 10) {
                DDAutotest.cmd(String.format(Locale.ROOT,
                        "fill %d %d %d %d %d %d minecraft:oak_planks",
                        X + side - 1, GROUND, side / 2 - 1, X + side + 1, GROUND + 1, side / 2 + 1));
                DDAutotest.cmd(String.format(Locale.ROOT,
                        "fill %d %d %d %d %d %d minecraft:oak_leaves",
                        X - side - 2, GROUND, side - 2, X - side + 2, GROUND, side + 2));
            }
            //Set the middle of the field on fire.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:fire replace minecraft:air",
                    X - 20, GROUND, -20, X + 20, GROUND, 20));
        });

        //Let the field burn before the firenado is summoned.
        DDAutotest.step("firenado: let it burn", 100, () ->
                DDAutotest.server(p -> DDAutotest.log("TWISTER firenado: field alight")));

        // The tornado is summoned only after the field has had its burn step.
        DDAutotest.step("firenado: summon", 10, () ->
                DDAutotest.cmd("disasters spawn tornado firenado 60"));

        // Six reports 60 ticks apart, labelled 3 s to 18 s after the summon.
        for (int i = 1; i <= 6; i++) {
            final int n = i;
            DDAutotest.step("firenado: burn " + n, 60,
                    () -> report("t+" + (n * 3) + "s", KIND));
        }

        // Views step out from 40 to 150 to 300 blocks, with height and aim point rising with the
        // distance.
        DDAutotest.step("firenado: close", 10, () -> view(KIND, 40, 6, 12));
        DDAutotest.step("firenado: close shot", 60, () -> {
            report("close (40 blocks)", KIND);
            DDAutotest.fps("firenado, 40 blocks");
            DDAutotest.shot("firenado_40");
        });

        DDAutotest.step("firenado: 150", 10, () -> view(KIND, 150, 18, 25));
        DDAutotest.step("firenado: 150 shot", 80, () -> {
            report("from 150", KIND);
            DDAutotest.shot("firenado_150");
        });

        DDAutotest.step("firenado: 300", 10, () -> view(KIND, 300, 30, 30));
        DDAutotest.step("firenado: 300 shot", 80, () -> {
            report("from 300", KIND);
            DDAutotest.shot("firenado_300");
        });

        //The life cycle, three seconds at a time.
        for (int i = 1; i <= 25; i++) {
            final int n = i;
            DDAutotest.step("firenado: life " + n, 60,
                    () -> report("life +" + (n * 3) + "s", KIND));
        }

        //Away from the field: a firenado over grass, with nothing to burn.
        DDAutotest.step("firenado: starve", 10, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %d 400 180 10", X, GROUND + 6));
        });
        DDAutotest.step("firenado: starve summon", 20,
                () -> DDAutotest.cmd("disasters spawn tornado firenado 60"));
        for (int i = 1; i <= 8; i++) {
            final int n = i;
            DDAutotest.step("firenado: starve " + n, 60,
                    () -> report("over grass +" + (n * 3) + "s", KIND));
        }

        DDAutotest.step("firenado: end", 20, () -> {
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("disasters clear");
            // Clears everything from GROUND up to GROUND+5 over the field area: the fire, planks
            // and leaves. The hay floor at GROUND-1 is left in place.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    X - 35, GROUND, -35, X + 35, GROUND + 5, 35));
        });
    }
}
