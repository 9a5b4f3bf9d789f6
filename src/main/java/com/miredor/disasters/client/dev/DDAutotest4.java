/*
 * Queues five developer test scenes (storm, cyclone, flood, storm pace and hail) that drive the
 * game through chat commands, timed steps, screenshots and log lines. build() appends a scene's
 * steps only when DDAutotest.want selects its key, and each scene then runs as an ordered chain of
 * DDAutotest.step calls, so a later step relies on whatever an earlier one teleported, spawned or
 * configured. Each scene starts far out along x at its own column (72 000 to 92 000) so the scenes
 * do not disturb one another, and most end by clearing disasters and restoring the storm detail
 * setting. The pace scene keeps its running statistics in static fields that are shared across its
 * separately queued sample steps.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.DebrisVisuals;
import com.miredor.disasters.client.WeatherSounds;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormDetail;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.Locale;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;

/** Storm, cyclone, flood, pace and hail scenes of {@link DDAutotest}. */
final class DDAutotest4 {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DDAutotest4() {}

    /**
     * The order of these checks fixes the order in which the scenes run: storm, spin, flood, pace,
     * then hail.
     */
    static void build() {
        if (DDAutotest.want("storm")) stormScene();
        if (DDAutotest.want("spin")) spinScene();
        if (DDAutotest.want("floodin")) floodScene();
        if (DDAutotest.want("pace")) paceScene();
        if (DDAutotest.want("hail")) hailScene();
    }

    /**
     * Locale.ROOT keeps the decimal point a '.' whatever the user's locale, so 3.14159 always logs
     * as "3.14".
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static void frames(String what) {
        // Reads slot 0 as the average and slot 1 as the 99th percentile, then resets the stats so
        // the next call only covers frames drawn after this one.
        double[] ft = VolumetricRenderer.INSTANCE.frameStats();
        VolumetricRenderer.INSTANCE.resetFrameStats();
        DDAutotest.log("FRAMES {}: frame time avg {} ms, 99th percentile {} ms ({} fps counted by the game)",
                what, f(ft[0]), f(ft[1]), DDAutotest.mc().getFps());
    }

    /** Teleports {@code back}/{@code side} blocks from the first client tornado, {@code y} high, facing it. */
    private static void faceTornado(double back, double side, int y, int pitch) {
        ClientWeather w = ClientWeather.INSTANCE;
        if (w.tornadoes().isEmpty()) {
            DDAutotest.log("STORM: no tornado on the client");
            return;
        }
        TornadoState t = w.tornadoes().get(0);
        // The player is placed at (t.x - side, t.z - back), so the tornado lies along (+side,
        // +back); with the game's yaw (0 faces +z, 90 faces -x) atan2(-side, back) points straight
        // at it, e.g. back 260, side 0 gives yaw 0 and side 420, back 60 gives about -81.9.
        double yaw = Math.toDegrees(Math.atan2(-side, back));
        // The position is read once here, so a tornado that keeps moving drifts out of the framed
        // view during later steps.
        DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.1f %d",
                t.x - side, y, t.z - back, yaw, pitch));
    }

    private static void stormScene() {
        int x = 72_000;
        DDAutotest.step("storm: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            // Starts at y -44 pitched slightly upward (-13); HIGH detail is set before the summon
            // so the first logged stats are taken at that level.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -44 0 0 -13", x));
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
        });
        DDAutotest.step("storm: summon", 60, () ->
                DDAutotest.cmd("disasters spawn tornado 3 cone 260"));
        // Logs every client system and tornado; the funnel's condensation is turned into a
        // percentage, e.g. 0.734 becomes 73.
        DDAutotest.step("storm: wait", 240, () -> {
            ClientWeather w = ClientWeather.INSTANCE;
            for (SystemState s : w.systems()) {
                DDAutotest.log("STORM system: {} {} radius {} rotation {} base {} top {} intensity {}",
                        s.kind, s.cellType, f(s.radius), f(s.rotation), f(s.cloudBase), f(s.cloudTop),
                        f(s.intensity));
            }
            for (TornadoState t : w.tornadoes()) {
                DDAutotest.log("STORM tornado: width {} top {} wind {} dust {} funnel down {}% | "
                        + "loose debris drawn {}",
                        f(t.coreRadius), f(t.topRadius), f(t.maxWind), f(t.dust),
                        Math.round(t.condensation * 100), DebrisVisuals.count());
            }
        });

        // Each detail level gets two steps: one that switches the setting, reframes the tornado
        // and resets the frame stats, and one that reports frames and takes a screenshot, so each
        // timing covers only that level.
        for (StormDetail detail : new StormDetail[] {
                StormDetail.STANDARD, StormDetail.HIGH, StormDetail.ULTRA }) {
            // The lower-cased enum name builds both the step labels and the screenshot names, e.g.
            // ULTRA gives "storm_ultra_wide".
            String d = detail.name().toLowerCase(Locale.ROOT);
            DDAutotest.step("storm: " + d, 20, () -> {
                DDConfig.CLIENT.stormDetail.set(detail);
                faceTornado(260, 0, -44, -13);
                VolumetricRenderer.INSTANCE.resetFrameStats();
            });
            DDAutotest.step("storm: " + d + " wide", 100, () -> {
                frames(d + " wide");
                DDAutotest.shot("storm_" + d + "_wide");
            });
        }
        DDAutotest.step("storm: near", 20, () -> faceTornado(150, 0, -52, -24));
        DDAutotest.step("storm: near a", 100, () -> DDAutotest.shot("storm_near_a"));
        DDAutotest.step("storm: near b", 100, () -> DDAutotest.shot("storm_near_b"));
        // Closer and lower, looking up at the base of the funnel.
        DDAutotest.step("storm: under", 20, () -> {
            // Forty blocks to the side and pitched up steeply (-48) to look at the base of the
            // funnel.
            faceTornado(95, 40, -56, -48);
            VolumetricRenderer.INSTANCE.resetFrameStats();
        });
        DDAutotest.step("storm: under a", 100, () -> {
            // ULTRA is still set from the last pass of the detail loop, which is why the label
            // says ultra.
            frames("ultra looking up at the base");
            DDAutotest.shot("storm_under_a");
        });
        DDAutotest.step("storm: under b", 100, () -> DDAutotest.shot("storm_under_b"));
        // From far off to the side.
        DDAutotest.step("storm: side", 20, () -> faceTornado(60, 420, -40, -10));
        DDAutotest.step("storm: side shot", 120, () -> {
            DDAutotest.shot("storm_side");
        });
        DDAutotest.step("storm: low sun", 20, () -> {
            // Moves the time of day on from 6000 to 10600 and reframes from a different angle for
            // the low-sun shot.
            DDAutotest.cmd("time set 10600");
            faceTornado(230, -60, -46, -14);
        });
        DDAutotest.step("storm: low sun shot", 120, () -> {
            DDAutotest.log("STORM loose debris drawn: {}", DebrisVisuals.count());
            DDAutotest.shot("storm_low_sun");
        });

        DDAutotest.step("storm: end", 20, () -> {
            // Night vision was cleared at the scene's start so the lighting is natural; this
            // restores it, along with the default detail and time.
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("disasters clear");
        });
    }

    /** Photographs a tropical cyclone from its eye, from far above and towards the eyewall. */
    private static void spinScene() {
        int x = 80_000;
        DDAutotest.step("spin: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -44 0 0 -10", x));
            // The cyclone is judged at the highest detail level; the detail comparison later
            // switches it down and back.
            DDConfig.CLIENT.stormDetail.set(StormDetail.ULTRA);
        });
        DDAutotest.step("spin: summon", 40, () -> DDAutotest.cmd("disasters spawn hurricane 4 0"));
        DDAutotest.step("spin: grow", 400, () -> {
            for (SystemState s : ClientWeather.INSTANCE.systems()) {
                if (s.kind == SystemKind.TROPICAL_CYCLONE) {
                    // For cyclones the fields are read as p3 = wind, p1 = radius of maximum wind,
                    // p2 = eye, and the larger of radius and length as the outer size; velocity
                    // per tick times 20 gives blocks per second, e.g. (0.03, 0.04) gives 1.00.
                    DDAutotest.log("SPIN cyclone: wind {} m/s, radius of maximum wind {}, eye {}, outer {}, "
                            + "top {}, moving {} blocks/s",
                            f(s.p3), f(s.p1), f(s.p2), f(Math.max(s.radius, s.length)),
                            f(s.cloudTop), f(Math.hypot(s.vx, s.vz) * 20));
                }
            }
            // Resetting here makes the eye-level timing cover only the following step.
            VolumetricRenderer.INSTANCE.resetFrameStats();
        });
        // Inside the eye, first at eye level, then looking up at the wall.
        DDAutotest.step("spin: eye level", 100, () -> {
            frames("ultra, in the eye");
            DDAutotest.shot("spin_eye_level");
        });
        // Same spot, only the pitch changes from -10 to -55, to look up at the wall.
        DDAutotest.step("spin: eye up", 10, () -> DDAutotest.cmd(String.format(Locale.ROOT,
                "tp @s %d -44 0 0 -55", x)));
        DDAutotest.step("spin: eye up a", 80, () -> DDAutotest.shot("spin_eye_up_a"));
        DDAutotest.step("spin: eye up b", 120, () -> DDAutotest.shot("spin_eye_up_b"));
        // From well above, with the spiral arms and the outer rain feeds beneath.
        DDAutotest.step("spin: above", 10, () -> {
            // Spectator mode keeps the player from falling from y 640; creative is restored before
            // the eyewall shot.
            DDAutotest.cmd("gamemode spectator");
            // z -900 with yaw 0 faces +z, back toward the scene's starting column at z 0, pitched
            // 38 degrees down.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d 640 -900 0 38", x));
        });
        DDAutotest.step("spin: above a", 160, () -> DDAutotest.shot("spin_above_a"));
        DDAutotest.step("spin: above b", 160, () -> DDAutotest.shot("spin_above_b"));
        // Higher still, pitched steeply down at the deck.
        DDAutotest.step("spin: high", 10, () -> DDAutotest.cmd(String.format(Locale.ROOT,
                "tp @s %d 760 -200 0 75", x)));
        DDAutotest.step("spin: high shot", 160, () -> DDAutotest.shot("spin_high"));
        // The three detail steps form a chain, each switching the level and resetting the stats
        // just before the next step measures: HIGH, then STANDARD, then back to ULTRA.
        DDAutotest.step("spin: high detail", 10, () -> {
            // The view from above again, at high and then at standard detail.
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d 640 -900 0 38", x));
            VolumetricRenderer.INSTANCE.resetFrameStats();
        });
        DDAutotest.step("spin: high detail shot", 160, () -> {
            frames("high, from above");
            DDAutotest.shot("spin_above_high_detail");
            DDConfig.CLIENT.stormDetail.set(StormDetail.STANDARD);
            VolumetricRenderer.INSTANCE.resetFrameStats();
        });
        DDAutotest.step("spin: standard shot", 160, () -> {
            frames("standard, from above");
            DDAutotest.shot("spin_above_standard");
            DDConfig.CLIENT.stormDetail.set(StormDetail.ULTRA);
        });
        // Outside the eyewall, 2.4 radii of maximum wind from the centre, facing it.
        DDAutotest.step("spin: wall", 10, () -> {
            DDAutotest.cmd("gamemode creative");
            // The teleport is issued only inside the loop, so with no cyclone the player stays
            // put.
            double rmw = 100;
            for (SystemState s : ClientWeather.INSTANCE.systems()) {
                if (s.kind == SystemKind.TROPICAL_CYCLONE) {
                    rmw = s.p1;
                    // Stands 2.4 radii of maximum wind south of the centre with yaw 0 facing north
                    // to it, e.g. p1 = 50 puts the player 120 blocks away; each matching cyclone
                    // issues its own teleport.
                    DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f -44 %.1f 0 -12",
                            s.x, s.z - rmw * 2.4));
                }
            }
        });
        DDAutotest.step("spin: wall shot", 160, () -> DDAutotest.shot("spin_towards_eyewall"));
        DDAutotest.step("spin: end", 20, () -> {
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
            DDAutotest.cmd("disasters clear");
        });
    }

    /** Logs the water depth over the ground at several distances from the flood's middle. */
    private static void floodLevels(String when) {
        ClientWeather w = ClientWeather.INSTANCE;
        LocalPlayer p = DDAutotest.mc().player;
        if (p == null) return;
        // The sea level is passed along to Fields.waterLevel with every sample.
        int sea = p.level().getSeaLevel();
        StringBuilder sb = new StringBuilder();
        // Sample distances in blocks east of x 84 000, taken at block centres (.5) on the z = 0
        // line.
        for (int d : new int[] {0, 10, 20, 30, 45, 60, 80}) {
            // The 84 000.5 here must match the x used by floodScene, or the samples miss the
            // flood.
            double level = Fields.waterLevel(w, 84_000.5 + d, 0.5, sea);
            sb.append(' ').append(d).append("=")
                    .append(Double.isNaN(level) ? "dry" : f(level - -60));
        }
        for (SystemState s : w.systems()) {
            if (s.kind == SystemKind.FLOOD) {
                // age and p3 are in ticks and divided by 20 for seconds, e.g. age 600 logs as 30
                // s.
                sb.append(String.format(Locale.ROOT,
                        " | age %.0f s, rise time %.0f s, peak depth %.1f, extent %.0f, spread to %.0f",
                        s.age / 20.0, s.p3 / 20.0, s.p1, s.length, Fields.floodReach(s)));
            }
        }
        DDAutotest.log("FLOOD {}: depth over the ground at blocks from the middle:{}", when, sb);
    }

    /** Starts a flood and logs its depth over a couple of minutes, with a picture every other sample. */
    private static void floodScene() {
        int x = 84_000;
        // Ground level in this scene, matching the -60 that floodLevels subtracts.
        final int gy = -60;
        DDAutotest.step("floodin: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %d 0 -90 20", x, gy));
        });
        DDAutotest.step("floodin: start", 40, () -> {
            DDAutotest.cmd("disasters spawn disaster flood");
            // Moves 34 blocks east and 9 up, then turns to yaw 90 (facing -x) and pitches down, to
            // look back over the middle of the flood.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %d 0 90 24", x + 34, gy + 9));
        });
        // Depths are logged from ground level, not from the sea.
        String[] names = {"05s", "15s", "25s", "35s", "45s", "60s", "75s", "90s", "110s", "130s"};
        // Each label is the running total of the waits at 20 per second: 100 gives 05s, 100+200
        // gives 15s, and the total of 2600 gives 130s; both arrays must keep the same length.
        int[] waits = {100, 200, 200, 200, 200, 300, 300, 300, 400, 400};
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            // Odd indices take a picture, so shots come at 15s, 35s, 60s, 90s and 130s.
            boolean picture = i % 2 == 1;
            DDAutotest.step("floodin: " + n, waits[i], () -> {
                floodLevels(n);
                if (picture) DDAutotest.shot("floodin_" + n);
            });
        }
        DDAutotest.step("floodin: end", 20, () -> DDAutotest.cmd("disasters clear"));
    }

    private static void hailState(String when) {
        LocalPlayer p = DDAutotest.mc().player;
        if (p == null) return;
        // Sky visibility is tested from the block above the player's feet, so a roof three blocks
        // up, as the hail scene builds, makes it false.
        DDAutotest.log("HAIL {}: hail strength at the player {} | sky above {}",
                when, f(Fields.hail(ClientWeather.INSTANCE, p.getX(), p.getZ())),
                p.level().canSeeSky(p.blockPosition().above()));
        for (SystemState s : ClientWeather.INSTANCE.systems()) {
            DDAutotest.log("HAIL {}: client sees {} {} hail {} strength {} rain {} at {} blocks",
                    when, s.kind, s.cellType, f(s.hail), f(s.intensity), f(s.precip),
                    f(Math.sqrt(s.distSq(p.getX(), p.getZ()))));
        }
        // The same hail field is read again from the server's weather manager so the client and
        // server values can be compared.
        DDAutotest.server(sp -> DDAutotest.log(
                "HAIL {}: hail strength at the player on the server {}",
                when, f(Fields.hail(WeatherManager.get(sp.level()), sp.getX(), sp.getZ()))));
    }

    /** Sets the hail strength of every system on the server. */
    private static void setHail(float hail) {
        DDAutotest.server(p -> {
            // Used by the hail scene to switch between light (0.25) and severe (1.0) hail on the
            // server's systems.
            for (SystemState s : WeatherManager.get(p.level()).systems()) s.hail = hail;
        });
    }

    /** Severe and light hail outdoors, then hail on leaves, a wooden roof, metal and stone. */
    private static void hailScene() {
        int x = 92_000;
        DDAutotest.step("hail: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            // The player stands at z 0 between the two rows of pads at y -61, just below the feet.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 0 0 0", x));
            // Pads of stone, planks and iron for the stones to land on.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -61 -6 %d -61 -3 minecraft:stone", x - 6, x - 3));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -61 -6 %d -61 -3 minecraft:oak_planks", x - 2, x + 1));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -61 -6 %d -61 -3 minecraft:iron_block", x + 2, x + 5));
            // Glass and water pads as well.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -61 3 %d -61 6 minecraft:glass", x - 6, x - 3));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -61 3 %d -61 6 minecraft:water", x - 2, x + 1));
        });
        DDAutotest.step("hail: storm", 40, () -> DDAutotest.cmd("disasters spawn storm supercell 0"));
        DDAutotest.step("hail: on", 60, () -> DDAutotest.server(p -> {
            for (SystemState s : WeatherManager.get(p.level()).systems()) {
                // Sets the hail flag and full strength on every server system after the supercell
                // has had its steps to appear.
                s.set(SystemState.FLAG_HAIL, true);
                s.hail = 1.0F;
                DDAutotest.log("HAIL server storm: {} {} strength {} rain {} at {} blocks",
                        s.kind, s.cellType, f(s.intensity), f(s.precip),
                        f(Math.sqrt(s.distSq(p.getX(), p.getZ()))));
            }
        }));
        DDAutotest.step("hail: outdoors", 200, () -> {
            hailState("outdoors");
            // hailDebug reports the sound counts since its last call, so this covers the severe
            // outdoor period.
            DDAutotest.log("HAIL outdoors (severe): sounds {}", WeatherSounds.hailDebug());
            DDAutotest.shot("hail_outdoors");
        });
        // Light hail, then back to severe.
        DDAutotest.step("hail: light", 5, () -> {
            // The result is dropped so the light-hail counts start fresh.
            WeatherSounds.hailDebug();
            setHail(0.25F);
        });
        DDAutotest.step("hail: light hail", 160, () -> {
            hailState("light");
            DDAutotest.log("HAIL light: sounds {} (expect the light bed and a few stones a second)",
                    WeatherSounds.hailDebug());
            // Severe hail is restored before the roof tests so they all run at the same strength.
            setHail(1.0F);
        });
        DDAutotest.step("hail: canopy", 10, () -> {
            // Discards the sound counts so far, so the canopy is judged from its own samples.
            WeatherSounds.hailDebug();
            // The canopy at y -57 spans x-3..x+3 and z -3..3 over the player; persistent=true
            // stops the leaves from decaying with no logs nearby.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -57 -3 %d -57 3 minecraft:oak_leaves[persistent=true]",
                    x - 3, x + 3));
        });
        DDAutotest.step("hail: under leaves", 120, () ->
                DDAutotest.log("HAIL under leaves: sounds {} (expect the beds at 0.7 and LEAVES stones)",
                        WeatherSounds.hailDebug()));
        DDAutotest.step("hail: roof", 10, () -> DDAutotest.cmd(String.format(Locale.ROOT,
                "fill %d -57 -3 %d -57 3 minecraft:oak_planks", x - 3, x + 3)));
        DDAutotest.step("hail: under a roof", 200, () -> {
            hailState("under a roof");
            DDAutotest.log("HAIL under a wooden roof: sounds {} (expect roof WOOD, faint beds, ROOF stones)",
                    WeatherSounds.hailDebug());
            // The roof is swapped at the end of each step, so the next step's sound counts come
            // from the new material; each fill overwrites the previous roof in place.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -57 -3 %d -57 3 minecraft:iron_block", x - 3, x + 3));
        });
        DDAutotest.step("hail: under metal", 120, () -> {
            DDAutotest.log("HAIL under a metal roof: sounds {} (expect roof METAL)", WeatherSounds.hailDebug());
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -57 -3 %d -57 3 minecraft:stone", x - 3, x + 3));
        });
        DDAutotest.step("hail: under stone", 120, () ->
                DDAutotest.log("HAIL under a stone roof: sounds {} (expect roof STONE)", WeatherSounds.hailDebug()));
        DDAutotest.step("hail: end", 20, () -> {
            DDAutotest.cmd("disasters clear");
            // Removes the roof; the pads at y -61 are left in place.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "fill %d -57 -3 %d -57 3 minecraft:air", x - 3, x + 3));
        });
    }

    /**
     * Static because each sample is its own step action; they are reset in "pace: clear" so a
     * repeated run starts fresh, and the minimum starts at 1e9 so the first speed replaces it.
     */
    private static double paceMin, paceMax, paceSum;
    private static int paceCount;

    /** Logs the slowest, fastest and mean ground speed of a tornado, then of simulated hurricanes. */
    private static void paceScene() {
        final int x = 88_000;
        DDAutotest.step("pace: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -14", x));
            paceMin = 1e9;
            paceMax = 0;
            paceSum = 0;
            paceCount = 0;
        });
        DDAutotest.step("pace: summon", 40, () -> DDAutotest.cmd("disasters spawn tornado 3 cone 300"));
        // No action; this step only gives the tornado time to form before sampling.
        DDAutotest.step("pace: settle", 200, () -> {});

        // Each sample logs every tornado's speed beside that of its parent storm.
        for (int i = 0; i < 45; i++) {
            DDAutotest.step("pace: sample " + i, 40, () -> DDAutotest.server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                for (TornadoState t : m.tornadoes()) {
                    // The parent storm can be missing, in which case its speed logs as "?".
                    SystemState parent = m.system(t.parent);
                    double v = Math.hypot(t.vx, t.vz) * 20.0;
                    paceMin = Math.min(paceMin, v);
                    paceMax = Math.max(paceMax, v);
                    paceSum += v;
                    paceCount++;
                    DDAutotest.log("PACE tornado: {} blocks/s (its storm {} blocks/s)",
                            f(v), parent == null ? "?" : f(Math.hypot(parent.vx, parent.vz) * 20.0));
                }
            }));
        }
        DDAutotest.step("pace: tornado result", 5, () -> DDAutotest.log(
                "PACE tornado over 90 s: slowest {} blocks/s, fastest {}, mean {}",
                f(paceMin), f(paceMax), f(paceSum / Math.max(1, paceCount))));

        // Three cyclones evolved directly, each for its lifetime or at most 96000 ticks.
        DDAutotest.step("pace: hurricane", 20, () -> DDAutotest.server(p -> {
            DDAutotest.cmd("disasters clear");
            WeatherManager m = WeatherManager.get(p.level());
            // A fixed seed makes the three tracks the same on every run; the one generator is
            // shared, so each storm draws different values.
            RandomSource r = RandomSource.create(7);
            for (int storm = 0; storm < 3; storm++) {
                Atmosphere.Sample env = m.atmosphere().sample(p.getX(), p.getZ(), new Atmosphere.Sample());
                // The sampled environment is overridden to warm water so the disturbance has
                // conditions to develop.
                env.sst = 29;
                env.overWater = true;
                SystemState s = CycloneLogic.newDisturbance(m, p.getX(), p.getZ(), env, r);
                // p3 is the value the spin scene logs as wind, started here at 50.
                s.p3 = 50;
                double min = 1e9;
                double max = 0;
                double sum = 0;
                int n = 0;
                int stalled = 0;
                StringBuilder track = new StringBuilder();
                // Steps 20 ticks at a time, setting age directly before each evolve call, and
                // stops at the lifetime or at 96 000 ticks (80 minutes at 1200 per minute).
                for (int tick = 0; tick < s.lifetime && tick < 96_000; tick += 20) {
                    s.age = tick;
                    CycloneLogic.evolve(m, s, env, r);
                    // Speeds from the first 1200 ticks (one minute) are left out of the
                    // statistics.
                    if (tick > 1200) {
                        double v = Math.hypot(s.vx, s.vz) * 20.0;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                        sum += v;
                        n++;
                        if (v < 0.6) stalled++;
                        // With 20-tick steps this is true only at multiples of 6000, i.e. every 5
                        // minutes (6000 / 1200).
                        if (tick % 6000 < 20) track.append(' ').append(f(v));
                    }
                }
                // The duration is min(lifetime, 96 000) / 1200 rounded, e.g. 54 000 ticks logs as
                // 45 min; the crawling share is the percentage of counted samples under 0.6.
                DDAutotest.log("PACE hurricane {} over {} min: slowest {} blocks/s, fastest {}, "
                                + "mean {}, crawling (under 0.6) {}% of the time | every 5 min:{}",
                        storm, Math.round(Math.min(s.lifetime, 96_000) / 1200.0),
                        f(min), f(max), f(sum / Math.max(1, n)),
                        Math.round(100.0 * stalled / Math.max(1, n)), track);
            }
        }));
        DDAutotest.step("pace: end", 20, () -> DDAutotest.cmd("disasters clear"));
    }
}
