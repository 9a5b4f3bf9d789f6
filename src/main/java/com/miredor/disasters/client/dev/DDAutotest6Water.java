/*
 * Builds and runs scripted test scenes for the water disasters. Each scene clears the world state,
 * lays stone terrain and houses with server commands at its own far-off x, and starts a flood or
 * tsunami directly through WeatherManager. It then queues timed DDAutotest steps that log
 * measurements and take screenshots. build() queues only the scenes DDAutotest.want accepts, in a
 * fixed order. Measurements come from the server-side flood field (surface and floor per column),
 * from the flood grid's cells, and from entity and block reads, while a few helpers read
 * client-side counters. Most loggers look up the flood again on each call instead of holding a
 * reference, so they report "no flood" once it is gone.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.DrainEffects;
import com.miredor.disasters.client.FloodVisuals;
import com.miredor.disasters.client.FoliageSway;
import com.miredor.disasters.client.TsunamiVisuals;
import com.miredor.disasters.client.render.TsunamiRenderer;
import com.miredor.disasters.disaster.FloodBoats;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.instrument.WarningNetwork;
import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.flood.FloodGrid;
import com.miredor.disasters.sim.flood.FloodSim;
import com.miredor.disasters.sim.flood.FloodTile;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Autotest scenes for the water disasters: how a flood spreads over shaped terrain, floods against
 * shut houses and doors, boats on a flood, storm drains draining a flood, and a tsunami on a beach.
 */
final class DDAutotest6Water {
    /**
     * Holds only static scene code and is never instantiated.
     */
    private DDAutotest6Water() {}

    /** X of the flood6 test site. */
    private static final int F_X = 140000;

    /**
     * Scenes are queued in this order, whichever names are asked for. Each scene opens with a
     * clear step that removes disasters and non-player entities, so scenes run together each start
     * from the same state.
     */
    static void build() {
        if (DDAutotest.want("flood6")) flood6();
        if (DDAutotest.want("floodhouse")) floodHouse();
        if (DDAutotest.want("boat6")) boat6();
        if (DDAutotest.want("drain")) drain();
        if (DDAutotest.want("floodsub")) floodSub();
        if (DDAutotest.want("doorclose")) doorClose();
        if (DDAutotest.want("tsunami6")) tsunami6();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is, so the logs
     * compare across machines. A NaN value prints as NaN.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * The block text may carry a trailing fill mode; the house builders pass "minecraft:oak_planks
     * hollow" this way.
     */
    private static String fillBox(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        return String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s",
                x1, y1, z1, x2, y2, z2, block);
    }

    /** A stone plateau from y1 up to y2 around x0, filled in 12-block strips along z. */
    private static void plateau(int x0, int half, int y1, int y2) {
        // Filling in 12-row strips keeps each fill command's volume bounded. For half 120 over y
        // -61..-56, one strip is 241 × 6 × 12 = 17,352 blocks.
        int strip = 12;
        // x is centred on x0 but z on 0, because every site sits on z = 0. z steps from -half by
        // 12, and Math.min clips the last strip at +half. For half 40 the strips start at -40,
        // -28, -16, -4, 8, 20 and 32, and the last one spans 32..40 instead of 32..43.
        for (int z = -half; z <= half; z += strip) {
            DDAutotest.cmd(fillBox(x0 - half, y1, z, x0 + half, y2,
                    Math.min(half, z + strip - 1), "minecraft:stone"));
        }
    }

    // ── 1. Flood spread at 20 s, 45 s, 70 s and 100 s ────────────────────────────────────────────

    /** Starts the test flood at (x,z); returns its system. */
    private static SystemState startFlood(ServerLevel level, double x, double z,
                                          long seed, double riseTicks) {
        WeatherManager m = WeatherManager.get(level);
        // The flood is built at y -58 from a RandomSource seeded with the caller's seed, so each
        // run of a scene hands newFlood the same random sequence.
        SystemState s = DisasterLogic.newFlood(m, x, z, -58, true, RandomSource.create(seed));
        s.p3 = (float) riseTicks;                // time to full level
        // Lifetime in ticks is five times the rise plus 2400. For flood6's 900-tick rise that is
        // 4500 + 2400 = 6900 ticks, 345 s. The drain scene overwrites it after this returns.
        s.lifetime = (int) (riseTicks * 5 + 2400);
        m.addSystem(s);
        // This line logs length and p1 as newFlood chose them. The edits callers make to p1,
        // length or radius after this method returns do not appear in it.
        DDAutotest.log("WATER6 flood #{} started at {} {}: radius {} blocks, rise {} blocks, "
                        + "rises in {} s", s.id, f(x), f(z), f(s.length), f(s.p1), f(riseTicks / 20));
        return s;
    }

    private static SystemState firstFlood(WeatherManager m) {
        // Returns the first FLOOD in the manager's iteration order, or null when there is none.
        // Each scene clears disasters and then starts one flood, so this finds that scene's flood.
        for (SystemState s : m.systems()) if (s.kind == SystemKind.FLOOD) return s;
        return null;
    }

    /** Water depth above the ground at (x,z); 0 where there is no surface or floor. */
    private static double depth(WeatherManager m, SystemState s, double x, double z) {
        double surface = m.floodField().surface(s.id, x, z);
        if (Double.isNaN(surface)) return 0;
        double floor = m.floodField().floor(s.id, x, z);
        // Clamping at zero makes a surface below the floor read as dry instead of negative. For
        // example, surface -56.4 over floor -58 gives 1.60.
        return Double.isNaN(floor) ? 0 : Math.max(0, surface - floor);
    }

    /**
     * One line on the size of the flood: wet area (and the radius of a circle of that area), the
     * farthest wet cell from the flood's middle, deepest and mean depth. Reads the server cells.
     */
    private static String metrics(WeatherManager m, SystemState s) {
        FloodSim sim = m.floodField().sim(s.id);
        // Without a simulation for this flood id, the method returns a marker text and the caller
        // logs it in place of the numbers.
        if (sim == null) return "no simulation";
        FloodGrid g = sim.grid();
        int wet = 0;
        double max = 0;
        double sum = 0;
        double far = 0;
        // c is the cell edge in blocks. A tile is treated as 16 blocks wide with perSide() cells
        // to a row, and cell k is numbered row by row, so its column is k % n and its row is k /
        // n.
        int c = g.c;
        for (FloodTile t : g.tiles()) {
            int n = t.perSide();
            for (int k = 0; k < t.cells(); k++) {
                if (!t.wet(k)) continue;
                wet++;
                double d = t.depth(k);
                max = Math.max(max, d);
                sum += d;
                // The cell centre is the tile origin plus whole cells plus half a cell. With c 2,
                // n 8, tx 8750 and k 19, the column is 3 and the row 2, so x = 140000 + 6 + 1 =
                // 140007 and z = tz·16 + 4 + 1.
                double cx = t.tx * 16 + (k % n) * c + c * 0.5;
                double cz = t.tz * 16 + (k / n) * c + c * 0.5;
                // The distance is measured from the flood's start point s.x, s.z, not from the
                // middle of the grid's tiles.
                far = Math.max(far, Math.hypot(cx - s.x, cz - s.z));
            }
        }
        // Each wet cell counts as c × c blocks. The equivalent radius is sqrt(area / π), so 400
        // wet 2×2 cells make 1600 blocks², a circle of radius about 22.6.
        double area = (double) wet * c * c;
        // The mean depth guards against dividing by zero when no cell is wet, printing 0 instead.
        return String.format(Locale.ROOT,
                "wet area %.0f blocks^2 (a circle of radius %.0f), farthest wet cell %.0f blocks "
                        + "from the middle, deepest %.2f, mean depth %.2f, %d chunks read",
                area, Math.sqrt(area / Math.PI), far, max, wet == 0 ? 0 : sum / wet,
                g.tileCount());
    }

    private static void camera(double x, double y, double z, double pitch) {
        // Yaw is always 0 here, and only the pitch varies. Pitch 90 looks straight down, as the
        // overhead shots use.
        DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f 0 %.0f", x, y, z, pitch));
    }

    /** The measuring points of flood6, relative to F_X: x, z and the floor height there. */
    private static final String[] F_NAMES = {
            "source basin", "valley floor 40 east", "valley floor 100 east",
            "pit A (60 east, 50 south)", "pit B (70 west, 45 north)",
            "shallow bowl (60 west, 60 south)", "plateau 30 north", "plateau 90 south-east",
            "hill top"};
    /**
     * Rows match F_NAMES index for index. x and z end in .5 so each sample falls in a block
     * centre, and z is absolute because the site sits on z = 0. The third value only records the
     * expected floor; floodSpots reads depth from the field's own floor.
     */
    private static final double[][] F_SPOTS = {
            {0.5, 0.5, -58}, {40.5, 0.5, -57}, {100.5, 0.5, -57},
            {60.5, 50.5, -62}, {-69.5, -44.5, -62}, {-59.5, 60.5, -57},
            {0.5, -30.5, -55}, {90.5, 90.5, -55}, {-29.5, 40.5, -49}};

    /**
     * Queues a server-side read of the current flood and then takes an fps sample under the same
     * time label.
     */
    private static void floodSpots(String when) {
        // The flood is looked up anew on each call, so after the flood ends the reading logs "no
        // flood" rather than stale numbers.
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            if (s == null) {
                DDAutotest.log("WATER6 {} no flood", when);
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Each measuring point gets its own indented line through %n. %-30s pads the name so
            // the depth values line up in a column.
            for (int i = 0; i < F_NAMES.length; i++) {
                sb.append(String.format(Locale.ROOT, "%n    %-30s depth %s", F_NAMES[i],
                        f(depth(m, s, F_X + F_SPOTS[i][0], F_SPOTS[i][1]))));
            }
            // Age and intensity come from the same SystemState, so they belong to the same moment
            // as the cell metrics.
            DDAutotest.log("WATER6 flood6 {} (age {} s, strength {}): {}", when,
                    f(s.age / 20.0), f(s.intensity), metrics(m, s));
            DDAutotest.log("WATER6 flood6 {} depth at:{}", when, sb);
            // The field's stats text is logged as it is, to follow the server cost of the flood
            // over time.
            DDAutotest.log("WATER6 flood6 {} server cost: {}", when, m.floodField().stats());
        });
        DDAutotest.fps("flood6 " + when);
    }

    private static void flood6() {
        // Removes all disasters and non-player entities, sets the time to noon, and parks the
        // player 40 blocks above the site looking down. Fill commands only work in loaded chunks.
        DDAutotest.step("flood6: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", F_X));
        });
        // Terrain: a stone plateau with its top at -56, a source basin under the source, a valley
        // running east, two pits, a shallow bowl and a stepped hill.
        DDAutotest.step("flood6: terrain", 120, () -> {
            // The plateau is stone from y -61 to -56 across x ±120 and z ±120. Its top layer is y
            // -56, so standing height on it is -55, the floor F_SPOTS gives for the plateau
            // points.
            plateau(F_X, 120, -61, -56);
            // The source basin is 7×7 and cut from -58 up, leaving stone at -59, so its floor is
            // -58. This matches the -58 that startFlood passes to newFlood.
            DDAutotest.cmd(fillBox(F_X - 3, -58, -3, F_X + 3, -56, 3, "minecraft:air"));
            // The valley is two layers deep, giving a floor of -57. It runs east from the basin's
            // edge at x+4 to x+110 and is 9 blocks wide in z.
            DDAutotest.cmd(fillBox(F_X + 4, -57, -4, F_X + 110, -56, 4, "minecraft:air"));
            // This air fill reaches y -62, below the plateau's lowest layer at -61, so the pit's
            // floor is the ground under the plateau. Its centre, x+60 and z+50, is the pit A point
            // in F_SPOTS.
            DDAutotest.cmd(fillBox(F_X + 52, -62, 42, F_X + 68, -56, 58, "minecraft:air")); // pit A
            // Centred on x-70 and z-45, the same depth as pit A, matching the pit B point at
            // -69.5, -44.5.
            DDAutotest.cmd(fillBox(F_X - 78, -62, -53, F_X - 62, -56, -37, "minecraft:air")); // pit B
            // A one-layer dip over x-75..-45 and z 45..75, giving a floor of -57 around the bowl
            // point at x-60, z+60.
            DDAutotest.cmd(fillBox(F_X - 75, -57, 45, F_X - 45, -56, 75, "minecraft:air")); // bowl
            // hill: six layers, each one block higher and smaller than the one below
            for (int h = 1; h <= 6; h++) {
                // For h 1..6, r runs 7..2. The layer at y -55 is 15×15 and the top layer at y -50
                // is 5×5, all centred on x-30, z 40. The top surface is -49, the hill-top point.
                int r = 8 - h;
                DDAutotest.cmd(fillBox(F_X - 30 - r, -56 + h, 40 - r,
                        F_X - 30 + r, -56 + h, 40 + r, "minecraft:stone"));
            }
        });
        // One source in the basin, rising over 45 s.
        DDAutotest.step("flood6: start", 100, () -> {
            camera(F_X + 0.5, -57, 0.5, 0);
            // Seed 9 and a 900-tick rise, which is 45 s as the start log prints it. The flood
            // starts at the centre of the source basin.
            DDAutotest.server(p -> startFlood(p.level(), F_X + 0.5, 0.5, 9, 900));
            // Spectator lets the camera pass through terrain and water for the later shots.
            DDAutotest.cmd("gamemode spectator");
        });
        // The tick counts between readings add up to the labelled times: 400 ticks is 20 s, and
        // 400 + 10 + 30 + 440 = 880 ticks, 44 s, for the 45 s reading.
        DDAutotest.step("flood6: 20s", 400, () -> floodSpots("20 s"));
        // A camera 170 blocks up at pitch 90 frames the whole site from above. The same pose is
        // set again before the 100 s shot, so the overhead pictures compare directly.
        DDAutotest.step("flood6: above 20s", 10, () -> camera(F_X + 10, 170, 0, 90));
        DDAutotest.step("flood6: shot 20s", 30, () -> DDAutotest.shot("flood6_20s_above"));
        DDAutotest.step("flood6: 45s", 440, () -> floodSpots("45 s"));
        DDAutotest.step("flood6: shot 45s", 10, () -> DDAutotest.shot("flood6_45s_above"));
        DDAutotest.step("flood6: 70s", 500, () -> floodSpots("70 s"));
        DDAutotest.step("flood6: shot 70s", 10, () -> DDAutotest.shot("flood6_70s_above"));
        // Looks from 30 blocks up and 50 blocks south of pit A down into its middle, to show the
        // water surface at an angle.
        DDAutotest.step("flood6: oblique", 10, () -> DDAutotest.lookAt(
                F_X + 70.0, -30, 100.0, F_X + 60.0, -57, 50.0)); // into pit A, oblique
        DDAutotest.step("flood6: shot oblique", 30, () -> DDAutotest.shot("flood6_70s_pit"));
        DDAutotest.step("flood6: 100s", 500, () -> floodSpots("100 s"));
        DDAutotest.step("flood6: shot 100s", 10, () -> camera(F_X + 10, 170, 0, 90));
        DDAutotest.step("flood6: shot 100s taken", 30, () -> DDAutotest.shot("flood6_100s_above"));
        // Puts the player back in creative and removes the flood, so nothing from this scene
        // carries into the next one.
        DDAutotest.step("flood6: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ── 2. Opening and shutting doors during a flood ─────────────────────────────────────────────

    private static final int DC_X = 150000;

    /** Opens or shuts the door at (x,y,z) as the player would. */
    private static void clickDoor(int x, int y, int z, boolean open) {
        // Runs in the server task. DoorBlock.setOpen changes the existing door's state in place
        // and keeps its other properties. It passes the player as the source, as a real click
        // would, instead of replacing the block with a setblock command.
        DDAutotest.server(p -> {
            ServerLevel level = p.level();
            BlockPos pos = new BlockPos(x, y, z);
            BlockState st = level.getBlockState(pos);
            // When the block there is no longer a door, the method logs the coordinates and
            // changes nothing.
            if (st.getBlock() instanceof DoorBlock door) {
                door.setOpen(p, level, st, pos, open);
            } else {
                DDAutotest.log("WATER6 doorclose: no door at {} {} {}", x, y, z);
            }
        });
    }

    /**
     * Water inside the room of a house (x0+10..x0+14, z0-8..z0-4, floor at -57) summed over its
     * columns, its deepest column, and the depth just outside the door.
     */
    private static void doorLog(String when, int x0, int z0) {
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            if (s == null) {
                DDAutotest.log("WATER6 doorclose {}: no flood", when);
                return;
            }
            double sum = 0;
            double max = 0;
            // Samples the 5×5 room at block centres. With x0 = DC_X the columns are x+10..+14,
            // inside walls at +9 and +15. z0 = 0 selects house A (z -8..-4), and z0 = 12 selects
            // house B (z 4..8).
            for (int x = x0 + 10; x <= x0 + 14; x++) {
                for (int z = z0 - 8; z <= z0 - 4; z++) {
                    double surface = m.floodField().surface(s.id, x + 0.5, z + 0.5);
                    double floor = m.floodField().floor(s.id, x + 0.5, z + 0.5);
                    // Columns whose floor is the roof do not count as water in the room
                    double d = Double.isNaN(surface) || Double.isNaN(floor) || floor > -54
                            ? 0 : Math.max(0, surface - floor);
                    // The -54 cut sits between the room floor at -57 and a floor on the roof,
                    // which reads -52 above the planks at -53. The sum adds up to 25 column
                    // depths, so 25 columns 0.40 deep log 10.00.
                    sum += d;
                    max = Math.max(max, d);
                }
            }
            // The door is at x+9, so x0+7.5 is the centre of the block two west of it. z0-5.5 is
            // the door row: z -6 for house A, z 6 for house B.
            double out = depth(m, s, x0 + 7.5, z0 - 5.5); // just outside the door
            DDAutotest.log("WATER6 doorclose {}: inside {} block-columns of water (deepest {}), "
                    + "outside {} deep", when, f(sum), f(max), f(out));
        });
    }

    private static void doorClose() {
        // Two wooden houses east of the source, each with a shut door in its west wall.
        DDAutotest.step("doorclose: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", DC_X));
        });
        DDAutotest.step("doorclose: terrain", 120, () -> {
            // This plateau is stone from y -61 to -58, so the ground outside the houses reads -57.
            // The source hole below it goes down to -60.
            plateau(DC_X, 40, -61, -58);
            DDAutotest.cmd(fillBox(DC_X - 3, -60, -3, DC_X + 3, -58, 3, "minecraft:air"));
            // Hollow fills the box's shell with planks and empties its inside. The house has a
            // plank floor at -58, so the room floor reads -57, and a roof layer at -53.
            DDAutotest.cmd(fillBox(DC_X + 9, -58, -9, DC_X + 15, -53, -3, "minecraft:oak_planks hollow"));
            // The lower and upper halves are set separately at -57 and -56, both shut, and each
            // replaces a wall plank at x+9, z -6.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]", DC_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 -6 minecraft:oak_door[facing=west,half=upper,hinge=left,open=false]", DC_X + 9));
            DDAutotest.cmd(fillBox(DC_X + 9, -58, 3, DC_X + 15, -53, 9, "minecraft:oak_planks hollow"));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]", DC_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:oak_door[facing=west,half=upper,hinge=left,open=false]", DC_X + 9));
        });
        DDAutotest.step("doorclose: start", 100, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 0 0", DC_X));
            DDAutotest.server(p -> {
                // Seed 31 and a 400-tick rise, 20 s. p1, length and radius are then overwritten on
                // the returned system. The "raise" step later lifts p1 from 5 to 9.5.
                SystemState s = startFlood(p.level(), DC_X + 0.5, 0.5, 31, 400);
                s.p1 = 5;
                s.length = 90;
                s.radius = 90;
            });
            DDAutotest.cmd("gamemode spectator");
        });
        // The first reading, with door A shut since the terrain step, gives the baseline for water
        // leaking past a shut door.
        DDAutotest.step("doorclose: 30s", 600, () ->
                doorLog("30 s, door A shut", DC_X, 0));
        // Open door A, then shut it again while the water comes in.
        DDAutotest.step("doorclose: open A", 5, () -> clickDoor(DC_X + 9, -57, -6, true));
        // Door A has been open for 30 ticks at this reading, so this shows how fast the room takes
        // water through an open doorway.
        DDAutotest.step("doorclose: A +1.5s", 30, () ->
                doorLog("1.5 s after opening door A", DC_X, 0));
        // Shutting and reading in the same step records the room's water at the moment of
        // shutting. The +20 s reading is checked against this value.
        DDAutotest.step("doorclose: shut A", 1, () -> {
            clickDoor(DC_X + 9, -57, -6, false);
            doorLog("door A shut again (while the water was coming in)", DC_X, 0);
        });
        DDAutotest.step("doorclose: A shut +1s", 20, () ->
                doorLog("1 s after shutting door A", DC_X, 0));
        DDAutotest.step("doorclose: A shut +3s", 40, () ->
                doorLog("3 s after shutting door A", DC_X, 0));
        DDAutotest.step("doorclose: A shut +6s", 60, () ->
                doorLog("6 s after shutting door A", DC_X, 0));
        DDAutotest.step("doorclose: A shut +10s", 80, () ->
                doorLog("10 s after shutting door A", DC_X, 0));
        DDAutotest.step("doorclose: A shut +20s", 200, () ->
                doorLog("20 s after shutting door A (must be what it was when shut)", DC_X, 0));
        // Eye height -55.4 is about 1.6 above the room floor at -57. The camera sits at the east
        // wall looking west at door A.
        DDAutotest.step("doorclose: A inside", 5, () ->
                DDAutotest.lookAt(DC_X + 14.5, -55.4, -5.5, DC_X + 8, -56.5, -5.5));
        DDAutotest.step("doorclose: A inside shot", 30, () ->
                DDAutotest.shot("doorclose_A_inside_after_shut"));
        // Raise the flood over the roofs.
        DDAutotest.step("doorclose: raise", 5, () ->
                DDAutotest.server(p -> {
                    // Changes p1 on the flood already running instead of starting a new one. If
                    // the flood is gone, the null check skips the change.
                    SystemState s = firstFlood(WeatherManager.get(p.level()));
                    if (s != null) s.p1 = 9.5F;
                }));
        // From here on, z0 = 12 points doorLog at house B's room and at the row of its door, z 6.
        DDAutotest.step("doorclose: raised", 500, () ->
                doorLog("flood over the roofs, door B shut (house B)", DC_X, 12));
        // Open and shut door B under the deep water.
        DDAutotest.step("doorclose: open B", 5, () -> clickDoor(DC_X + 9, -57, 6, true));
        DDAutotest.step("doorclose: B +1.5s", 30, () ->
                doorLog("1.5 s after opening door B (house B)", DC_X, 12));
        // As with door A, shutting and reading in one step gives the value the +20 s reading is
        // compared with.
        DDAutotest.step("doorclose: shut B", 1, () -> {
            clickDoor(DC_X + 9, -57, 6, false);
            doorLog("door B shut again (house B)", DC_X, 12);
        });
        DDAutotest.step("doorclose: B shut +3s", 60, () ->
                doorLog("3 s after shutting door B (house B)", DC_X, 12));
        DDAutotest.step("doorclose: B shut +10s", 140, () ->
                doorLog("10 s after shutting door B (house B)", DC_X, 12));
        DDAutotest.step("doorclose: B shut +20s", 200, () ->
                doorLog("20 s after shutting door B (house B, must be what it was when shut)",
                        DC_X, 12));
        DDAutotest.step("doorclose: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ── 3. Houses sunk under the flood ───────────────────────────────────────────────────────────

    private static void subLog(String when) {
        // Unlike doorLog, this logs raw surface and floor heights at four points, so a maintainer
        // can tell water on the roof from water in the room.
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            if (s == null) {
                DDAutotest.log("WATER6 floodsub {}: no flood", when);
                return;
            }
            // These are the same four points as insideSpots, but at S_X. x+7.5 lies outside the
            // west wall and x+12.5 inside it. z -5.5 is house A's door row, and 6.5 is house B's
            // window row.
            double[][] at = {{S_X + 7.5, -5.5}, {S_X + 12.5, -5.5},
                    {S_X + 7.5, 6.5}, {S_X + 12.5, 6.5}};
            String[] names = {"outside door A", "inside house A (door)",
                    "outside window B", "inside house B (window)"};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < at.length; i++) {
                double surface = m.floodField().surface(s.id, at[i][0], at[i][1]);
                double floor = m.floodField().floor(s.id, at[i][0], at[i][1]);
                // A floor above -54 is the roof at -52 and gets the "(on the roof)" tag. A lower
                // floor is the room at -57. A NaN floor gets no tag, and NaN values print as NaN.
                sb.append(String.format(Locale.ROOT,
                        "%n    %-26s surface %s, floor %s%s",
                        names[i], f(surface), f(floor),
                        Double.isNaN(floor) ? "" : (floor > -54 ? " (on the roof)" : " (the room)")));
            }
            DDAutotest.log("WATER6 floodsub {}: flood age {} s (room floor -57, ceiling -53, "
                    + "roof top -52){}", when, f(s.age / 20.0), sb);
        });
    }

    /** Client-side numbers: water side faces drawn, camera under water, foliage sway strength. */
    private static void subView(String when) {
        // Reads client-side classes directly instead of through DDAutotest.server. When the
        // renderer has no main camera, the under-water check is skipped and logs false.
        DDAutotest.log("WATER6 floodsub view {}: {} water sides drawn, camera under water {}, "
                        + "foliage sway wind {}", when, FloodVisuals.sideFaces(),
                DDAutotest.mc().gameRenderer.mainCamera() != null
                        && FloodVisuals.cameraUnderWater(DDAutotest.mc().gameRenderer.mainCamera()),
                f(FoliageSway.strength()));
    }

    /**
     * A flood rising over two shut houses: house A has a door in its west wall, house B a glass
     * window in its west wall and a door in its east wall. Door A is opened once the water is over
     * the roofs.
     */
    private static final int S_X = 148000;

    private static void floodSub() {
        DDAutotest.step("floodsub: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", S_X));
        });
        DDAutotest.step("floodsub: terrain", 120, () -> {
            // The two houses repeat the doorclose layout. Here house B gets two glass blocks at
            // -56 and -55 in its west wall and its door in the east wall at x+15.
            plateau(S_X, 40, -61, -58);
            DDAutotest.cmd(fillBox(S_X - 3, -60, -3, S_X + 3, -58, 3, "minecraft:air"));
            DDAutotest.cmd(fillBox(S_X + 9, -58, -9, S_X + 15, -53, -3, "minecraft:oak_planks hollow"));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]", S_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 -6 minecraft:oak_door[facing=west,half=upper,hinge=left,open=false]", S_X + 9));
            DDAutotest.cmd(fillBox(S_X + 9, -58, 3, S_X + 15, -53, 9, "minecraft:oak_planks hollow"));
            // House B: a two-block glass window in the west wall, a door in the east wall
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:glass", S_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -55 6 minecraft:glass", S_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 6 minecraft:oak_door[facing=east,half=lower,hinge=left,open=false]", S_X + 15));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:oak_door[facing=east,half=upper,hinge=left,open=false]", S_X + 15));
            // Trees to watch the foliage sway
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -57 -16", S_X + 4));
            // place feature grows the trees on the plateau top at -57: an oak south-west of house
            // A, a birch north-east of the source, and an oak east of the houses. subView reads
            // the foliage sway from them.
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:birch %d -57 14", S_X + 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -57 0", S_X + 22));
        });
        // The trees while the ground is still dry.
        DDAutotest.step("floodsub: trees shot", 5, () ->
                DDAutotest.lookAt(S_X - 8, -50, -2, S_X + 10, -54, 0));
        // This dry reading is the baseline for the sway strength and water-side counts taken later
        // under the flood.
        DDAutotest.step("floodsub: trees shot taken", 30, () -> {
            subView("before the flood");
            DDAutotest.shot("floodsub_trees_dry");
        });
        DDAutotest.step("floodsub: start", 5, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 0 0", S_X));
            DDAutotest.server(p -> {
                // Seed 23 and a 400-tick rise. p1 is set to 9.5 from the start, the value
                // doorclose only reaches after its raise step, so the water rises past the roofs
                // with both houses shut.
                SystemState s = startFlood(p.level(), S_X + 0.5, 0.5, 23, 400);
                s.p1 = 9.5F;
                s.length = 90;
                s.radius = 90;
            });
            DDAutotest.cmd("gamemode spectator");
        });
        DDAutotest.step("floodsub: 20s", 400, () ->
                subLog("20 s, both houses shut"));
        DDAutotest.step("floodsub: 40s", 400, () ->
                subLog("40 s, both houses shut (water over the roofs, rooms dry)"));
        DDAutotest.step("floodsub: outside", 5, () ->
                DDAutotest.lookAt(S_X + 1, -46, -18, S_X + 12, -52, -3));
        DDAutotest.step("floodsub: outside shot", 30, () -> {
            subView("outside, above the sunken houses");
            DDAutotest.shot("floodsub_outside_shut");
        });
        DDAutotest.step("floodsub: inside A", 5, () ->
                DDAutotest.lookAt(S_X + 14.5, -55.4, -5.5, S_X + 8, -56.2, -5.5));
        DDAutotest.step("floodsub: inside A shot", 30, () -> {
            subView("inside house A, looking at the shut door");
            DDAutotest.shot("floodsub_inside_A_shut");
        });
        // Looks from the east wall toward the window at x+9 and y -55.5, between the two glass
        // blocks.
        DDAutotest.step("floodsub: inside B", 5, () ->
                DDAutotest.lookAt(S_X + 14.5, -55.4, 5.5, S_X + 8, -55.5, 6.5));
        DDAutotest.step("floodsub: inside B shot", 30, () -> {
            subView("inside house B, looking at the window");
            DDAutotest.shot("floodsub_inside_B_window");
        });
        // Open door A with the flood over the roof and watch house A fill.
        DDAutotest.step("floodsub: inside A again", 5, () ->
                DDAutotest.lookAt(S_X + 14.5, -55.4, -5.5, S_X + 8, -56.2, -5.5));
        // The log runs first so it shows the state just before opening. Both door halves are then
        // rewritten with open=true by setblock, upper half first, instead of through clickDoor.
        DDAutotest.step("floodsub: open", 20, () -> {
            subLog("open the door of A now");
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 -6 minecraft:oak_door[facing=west,half=upper,hinge=left,open=true]", S_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=true]", S_X + 9));
        });
        // Readings at 2, 5, 10, 20 and 40 s follow house A filling under water that already stands
        // over its roof.
        DDAutotest.step("floodsub: +2s", 40, () -> {
            subLog("2 s after opening");
            subView("inside A 2 s after opening");
            DDAutotest.shot("floodsub_inside_A_open_2s");
        });
        DDAutotest.step("floodsub: +5s", 60, () -> {
            subLog("5 s after opening");
            DDAutotest.shot("floodsub_inside_A_open_5s");
        });
        DDAutotest.step("floodsub: +10s", 100, () -> subLog("10 s after opening"));
        DDAutotest.step("floodsub: +20s", 200, () -> {
            subLog("20 s after opening");
            subView("inside A 20 s after opening");
            DDAutotest.shot("floodsub_inside_A_open_20s");
        });
        DDAutotest.step("floodsub: +40s", 400, () ->
                subLog("40 s after opening (A full, its water up over the roof with the rest)"));
        DDAutotest.step("floodsub: outside after", 5, () ->
                DDAutotest.lookAt(S_X + 1, -46, -18, S_X + 12, -52, -3));
        DDAutotest.step("floodsub: outside after shot", 30, () -> {
            subView("outside after A filled");
            DDAutotest.shot("floodsub_outside_after");
        });
        DDAutotest.step("floodsub: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ── 4. Flood around two houses, opened while it stands ───────────────────────────────────────

    private static final int H_X = 142000;

    /**
     * Uses depth(), which only clamps at zero. Unlike subLog, it cannot tell a roof floor from a
     * room floor; each point comes back as one indented line for houseLog to append.
     */
    private static String insideSpots(WeatherManager m, SystemState s) {
        // Just outside and just inside each house
        double[][] at = {{H_X + 7.5, -5.5}, {H_X + 12.5, -5.5}, {H_X + 7.5, 6.5}, {H_X + 12.5, 6.5}};
        String[] names = {"outside door A", "inside house A (door)",
                "outside window B", "inside house B (window)"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < at.length; i++) {
            sb.append(String.format(Locale.ROOT, "%n    %-26s depth %s", names[i],
                    f(depth(m, s, at[i][0], at[i][1]))));
        }
        return sb.toString();
    }

    private static void houseLog(String when) {
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            // With no flood, this logger writes nothing at all, unlike the others.
            if (s == null) return;
            DDAutotest.log("WATER6 floodhouse {}: flood age {} s{}", when, f(s.age / 20.0),
                    insideSpots(m, s));
        });
    }

    private static void floodHouse() {
        // Two houses on one plateau: house A with a door in its west wall, house B with a glass
        // window in its west wall and a door in its east wall.
        DDAutotest.step("floodhouse: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", H_X));
        });
        DDAutotest.step("floodhouse: terrain", 120, () -> {
            plateau(H_X, 40, -61, -58);
            DDAutotest.cmd(fillBox(H_X - 3, -60, -3, H_X + 3, -58, 3, "minecraft:air"));
            DDAutotest.cmd(fillBox(H_X + 9, -58, -9, H_X + 15, -53, -3, "minecraft:oak_planks hollow"));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]", H_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 -6 minecraft:oak_door[facing=west,half=upper,hinge=left,open=false]", H_X + 9));
            DDAutotest.cmd(fillBox(H_X + 9, -58, 3, H_X + 15, -53, 9, "minecraft:oak_planks hollow"));
            // Only one glass block here, at y -56, while floodsub's house B has two.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:glass", H_X + 9));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 6 minecraft:oak_door[facing=east,half=lower,hinge=left,open=false]", H_X + 15));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:oak_door[facing=east,half=upper,hinge=left,open=false]", H_X + 15));
        });
        DDAutotest.step("floodhouse: start", 100, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 0 0", H_X));
            DDAutotest.server(p -> {
                // Seed 21 and a 400-tick rise. p1 is kept at 5, the doorclose value, so the water
                // stays below the roofs and enters only through openings.
                SystemState s = startFlood(p.level(), H_X + 0.5, 0.5, 21, 400);
                s.p1 = 5;
                s.length = 90;
                s.radius = 90;
            });
            DDAutotest.cmd("gamemode spectator");
        });
        DDAutotest.step("floodhouse: 15s", 300, () ->
                houseLog("15 s, both houses shut (inside must be dry)"));
        DDAutotest.step("floodhouse: 30s", 300, () ->
                houseLog("30 s, both houses shut (inside must be dry)"));
        DDAutotest.step("floodhouse: outside shot", 5, () ->
                DDAutotest.lookAt(H_X + 1, -52, -16, H_X + 12, -57, -2));
        DDAutotest.step("floodhouse: outside shot taken", 20, () ->
                DDAutotest.shot("floodhouse_outside_shut"));
        // Open door A and break window B.
        DDAutotest.step("floodhouse: open", 5, () -> {
            // The log comes first, so it holds the state just before door A opens and window B
            // breaks.
            houseLog("open the door of A and break the window of B now");
            // Only the lower half is rewritten with open=true. The upper half keeps the open=false
            // it got in the terrain step.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=true]", H_X + 9));
            // Breaking the window is done by replacing its single glass block with air, which
            // leaves a one-block hole at y -56.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -56 6 minecraft:air", H_X + 9));
        });
        DDAutotest.step("floodhouse: +2s", 40, () -> houseLog("2 s after opening"));
        DDAutotest.step("floodhouse: +4s", 40, () -> houseLog("4 s after opening"));
        DDAutotest.step("floodhouse: +6s", 40, () -> houseLog("6 s after opening"));
        DDAutotest.step("floodhouse: +10s", 80, () -> houseLog("10 s after opening"));
        DDAutotest.step("floodhouse: inside A", 5, () ->
                DDAutotest.lookAt(H_X + 14.5, -55.6, -5.5, H_X + 8, -56.5, -5.5));
        DDAutotest.step("floodhouse: inside A shot", 30, () -> {
            houseLog("12 s after opening (picture from inside house A)");
            DDAutotest.shot("floodhouse_inside_A_open");
        });
        DDAutotest.step("floodhouse: inside B", 5, () ->
                DDAutotest.lookAt(H_X + 14.5, -55.6, 5.5, H_X + 8, -56.0, 6.5));
        DDAutotest.step("floodhouse: inside B shot", 30, () ->
                DDAutotest.shot("floodhouse_inside_B_window"));
        DDAutotest.step("floodhouse: +20s", 200, () -> houseLog("20 s after opening"));
        // Shut door A again.
        DDAutotest.step("floodhouse: close", 5, () -> {
            houseLog("shut the door of A again now");
            // Shuts door A by rewriting only its lower half. House B's hole stays open, so the
            // later readings compare a resealed house with an open one.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -57 -6 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]", H_X + 9));
        });
        DDAutotest.step("floodhouse: shut +10s", 200, () ->
                houseLog("10 s after shutting door A (A must not rise any more; B has no door shut)"));
        DDAutotest.step("floodhouse: shut +20s", 200, () ->
                houseLog("20 s after shutting door A"));
        DDAutotest.step("floodhouse: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ── 5. Boat on the flood ─────────────────────────────────────────────────────────────────────

    private static volatile int boatId = -1;
    /** X of the boat test site. */
    private static final int B_X = 144000;

    /**
     * Searches x-40..+60, y -70..-30 and z ±40 around the site, so boats the current carries away
     * from the source are still counted.
     */
    private static void boatLog(String when) {
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            List<AbstractBoat> boats = p.level().getEntitiesOfClass(AbstractBoat.class,
                    new AABB(B_X - 40, -70, -40, B_X + 60, -30, 40));
            for (AbstractBoat b : boats) {
                // The entity Y of a boat is the bottom of its box, so Y minus the flood surface is
                // the logged bottom offset. -0.20 means the hull sits 0.2 below the surface, and a
                // NaN surface prints NaN.
                double surface = Fields.floodLevel(m, b.getX(), b.getZ());
                Vec3 v = b.getDeltaMovement();
                DDAutotest.log(
                        "WATER6 boat6 {}: boat #{} at x {} z {} y {}, flood surface {}, "
                                + "boat bottom {} the surface, moving {} blocks/s, passengers {}",
                        when, b.getId(), f(b.getX() - B_X), f(b.getZ()), f(b.getY()),
                        f(surface), f(b.getY() - surface),
                        f(Math.hypot(v.x, v.z) * 20), b.getPassengers().size());
            }
            // The pit-middle depth below is only logged while a flood exists, so an empty scene
            // still gets a "no boat" line.
            if (boats.isEmpty()) DDAutotest.log("WATER6 boat6 {}: no boat", when);
            if (s != null) {
                DDAutotest.log("WATER6 boat6 {}: flood depth at the pit middle {}", when,
                        f(depth(m, s, B_X + 0.5, 0.5)));
            }
        });
    }

    private static void boat6() {
        // A plateau with a small pit under the source and a stone column to stand on east of it.
        DDAutotest.step("boat6: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", B_X));
        });
        DDAutotest.step("boat6: terrain", 120, () -> {
            // Plateau from -61 to -58 with a floor of -57 around it. The 7×7 source hole reaches
            // -60.
            plateau(B_X, 40, -61, -58);
            DDAutotest.cmd(fillBox(B_X - 3, -60, -3, B_X + 3, -58, 3, "minecraft:air"));
            // Stone column the player stands on
            DDAutotest.cmd(fillBox(B_X + 5, -57, 0, B_X + 5, -54, 0, "minecraft:stone"));
        });
        DDAutotest.step("boat6: start", 100, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 0 0", B_X));
            DDAutotest.server(p -> {
                // Seed 33 and a 600-tick rise. The game mode is not switched here; the next step
                // moves the player onto the column and into survival.
                SystemState s = startFlood(p.level(), B_X + 0.5, 0.5, 33, 600);
                s.p1 = 5;
                s.length = 90;
                s.radius = 90;
            });
        });
        // The player waits on the column in survival while the flood rises.
        DDAutotest.step("boat6: wait", 500, () -> {
            // Survival makes the boat item work as in normal play, where it is used up. The log
            // after the use notes that creative would keep the boats.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -53 0.5 0 0", B_X + 5));
            DDAutotest.cmd("gamemode survival");
        });
        // Aim from the column at the flood surface the client knows, just west of the column,
        // and put boats in the main hand.
        DDAutotest.step("boat6: aim", 20, () -> {
            // The target x+4.3 lies in the block just west of the column, 0.7 blocks from its west
            // face.
            double tx = B_X + 4.3;
            // Uses the client's copy of the flood. When the client knows no water there (NaN), the
            // aim falls back to y -55.
            double ts = Fields.floodLevel(ClientWeather.INSTANCE, tx, 0.5);
            if (Double.isNaN(ts)) ts = -55;
            // The eye sits at x+5.15, the x of the teleport below. -51.38 is the standing height
            // -53 plus the player's 1.62 eye height, so dx = 4.3 - 5.15 = -0.85.
            double dx = tx - (B_X + 5.15);
            double dy = ts - (-51.38);
            double dz = 0;
            // With dz = 0 and dx = -0.85, atan2(0.85, 0) is 90°, which in Minecraft's yaw faces
            // west toward the target.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // If the water is at -55, dy = -3.62 and atan2(-3.62, 0.85) ≈ -76.8°. Negated, that is
            // a pitch of 76.8°, looking steeply down.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            DDAutotest.log("WATER6 boat6 aim: water at the target {} (the client knows it as {})",
                    f(ts), f(ts));
            // "%d.15" writes B_X+5 followed by .15, placing the eye at the x used above.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.15 -53 0.5 %.2f %.2f",
                    B_X + 5, yaw, pitch));
            // Three oak boats go into the main hand, so later uses can be counted from what is
            // left in the stack.
            DDAutotest.server(p -> p.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.OAK_BOAT, 3)));
        });
        // The client must also see the aim reach flood water.
        DDAutotest.step("boat6: client aim", 10, () -> {
            // Checks the client side of FloodBoats.aimedWater. With no player or no flood water in
            // reach it logs NO; otherwise it logs the hit point relative to B_X.
            Vec3 hit = DDAutotest.mc().player == null ? null : FloodBoats.aimedWater(
                    DDAutotest.mc().level, DDAutotest.mc().player);
            DDAutotest.log("WATER6 boat6 client: aim at flood water within reach {}",
                    hit == null ? "NO" : "yes, at x " + f(hit.x - B_X) + " y " + f(hit.y)
                            + " z " + f(hit.z));
        });
        // Use the boat item on the server as a right click would, then count the boats.
        DDAutotest.step("boat6: use the item", 5, () -> DDAutotest.server(p -> {
            // Runs the same aim check on the server, so a disagreement between client and server
            // shows up as one yes and one NO.
            Vec3 serverHit = FloodBoats.aimedWater(p.level(), p);
            DDAutotest.log("WATER6 boat6 server: aim at flood water within reach {}",
                    serverHit == null ? "NO" : "yes, at x " + f(serverHit.x - B_X) + " y "
                            + f(serverHit.y) + " z " + f(serverHit.z));
            ItemStack stack = p.getMainHandItem();
            // The player's game mode useItem is the server's handling of a right click with an
            // item. The boat is placed through the item's own use code rather than by command.
            InteractionResult r = p.gameMode.useItem(p, p.level(), stack, InteractionHand.MAIN_HAND);
            List<AbstractBoat> boats = p.level().getEntitiesOfClass(AbstractBoat.class,
                    new AABB(B_X - 40, -70, -40, B_X + 60, -30, 40));
            DDAutotest.log("WATER6 boat6 use: result {}, {} boat(s) in the scene, {} boats left in hand "
                    + "(creative keeps them)", r, boats.size(), stack.getCount());
            // Saves the first boat in the list for the ride step. The list order decides which
            // boat is saved when there are several.
            if (!boats.isEmpty()) boatId = boats.get(0).getId();
        }));
        DDAutotest.step("boat6: log 0s", 10, () -> boatLog("0.5 s after placing"));
        DDAutotest.step("boat6: shot", 20, () -> {
            DDAutotest.cmd("gamemode spectator");
            DDAutotest.lookAt(B_X + 9, -50, -7, B_X + 3.5, -55, 0.5);
        });
        DDAutotest.step("boat6: shot taken", 30, () -> DDAutotest.shot("boat6_on_flood"));
        DDAutotest.step("boat6: log 2s", 40, () -> boatLog("3 s after placing"));
        // Two more boats dropped on the plateau
        DDAutotest.step("boat6: drop two more", 5, () -> {
            // Both boats appear at x+8, z ±5.5, one block above the plateau floor at -57, away
            // from the source, to see whether the current moves them.
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "summon oak_boat %d.5 -56 5.5", B_X + 8));
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "summon birch_chest_boat %d.5 -56 -5.5", B_X + 8));
        });
        DDAutotest.step("boat6: log 5s", 100, () ->
                boatLog("5 s later (the boats on the plateau ride the current)"));
        // The player gets into the placed boat.
        DDAutotest.step("boat6: ride", 5, () -> DDAutotest.server(p -> {
            // Resolves the saved id in the server level. An id of -1, or an entity no longer
            // present, takes the "no boat" branch.
            Entity e = boatId < 0 ? null : p.level().getEntity(boatId);
            if (e instanceof AbstractBoat b) {
                // The shot step left the player in spectator, so survival is set through the API
                // before mounting.
                p.setGameMode(GameType.SURVIVAL);
                boolean ok = p.startRiding(b);
                DDAutotest.log("WATER6 boat6 ride: started riding {}", ok);
            } else {
                DDAutotest.log("WATER6 boat6 ride: no boat to ride");
            }
        }));
        DDAutotest.step("boat6: log ride", 100, () ->
                boatLog("5 s with the player riding (no sinking, passengers 1)"));
        DDAutotest.step("boat6: ride shot", 5, () -> DDAutotest.shot("boat6_riding"));
        DDAutotest.step("boat6: log 12s", 160, () -> boatLog("a while later"));
        // The extra entity kill removes the boats, which "disasters clear" leaves in place.
        DDAutotest.step("boat6: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
        });
    }

    // ── 6. Draining: storm drain in a flooded basin ──────────────────────────────────────────────

    /** X of the drain test site. */
    private static final int D_X = 146000;

    /** Depth in the middle, mean depth and water volume of a basin spanning x xa..xb east of D_X, z ±5. */
    private static String basin(WeatherManager m, SystemState s, int xa, int xb) {
        // Samples every other block: x from xa to xb in steps of 2 and z from -5 to 5 in steps of
        // 2. For xa -24 and xb -12 that is 7 × 6 = 42 points.
        double sum = 0;
        int n = 0;
        // The middle for -24..-12 is x-18, taken at the block centre.
        double mid = depth(m, s, D_X + (xa + xb) / 2.0 + 0.5, 0.5);
        for (int x = xa; x <= xb; x += 2) {
            for (int z = -5; z <= 5; z += 2) {
                sum += depth(m, s, D_X + x + 0.5, z + 0.5);
                n++;
            }
        }
        // The basin is 13 blocks in x by 11 in z, so a mean of 2.00 gives 2 × 143 = 286 cubic
        // blocks.
        double volume = sum / n * 13 * 11; // mean depth × basin area
        return String.format(Locale.ROOT, "middle %s, mean %s, about %.0f cubic blocks of water",
                f(mid), f(sum / n), volume);
    }

    private static void drainLog(String when) {
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            if (s == null) {
                DDAutotest.log("WATER6 drain {}: no flood", when);
                return;
            }
            // StormDrains.of(level).size() counts the registered drains. The last reading expects
            // 0 after the drain is broken, while basin A serves as the undrained comparison.
            DDAutotest.log("WATER6 drain {}: basin A (no drain): {} | basin B (drain): {} | "
                            + "storm drains registered {} | server {}",
                    when, basin(m, s, -24, -12), basin(m, s, 12, 24),
                    StormDrains.of(p.level()).size(), m.floodField().stats());
        });
    }

    private static void drain() {
        // Plateau with its top at -56 and two basins 2 deep: basin A (x -24..-12) without a drain,
        // basin B (x +12..+24) that gets the storm drain.
        DDAutotest.step("drain: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", D_X));
        });
        DDAutotest.step("drain: terrain", 120, () -> {
            // Plateau from -61 to -56, with its standing surface at -55.
            plateau(D_X, 40, -61, -56);
            // Each basin is cut to -58 with stone left at -59, so its floor is -58, the value the
            // fill step checks cell floors against.
            DDAutotest.cmd(fillBox(D_X - 24, -58, -5, D_X - 12, -56, 5, "minecraft:air"));
            DDAutotest.cmd(fillBox(D_X + 12, -58, -5, D_X + 24, -56, 5, "minecraft:air"));
            DDAutotest.cmd(fillBox(D_X - 1, -60, -28, D_X + 1, -56, -26, "minecraft:air"));
        });
        // A flood that barely rises and does not end during the test.
        DDAutotest.step("drain: flood", 100, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 0 0", D_X));
            DDAutotest.server(p -> {
                // Seed 5 and a 100-tick rise. p1 0.01 keeps the water near the floor, and a
                // lifetime of 200000 ticks, 10000 s, outlasts the whole scene.
                SystemState s = startFlood(p.level(), D_X + 0.5, 0.5, 5, 100);
                s.p1 = 0.01F;
                s.length = 140;
                s.radius = 140;
                s.lifetime = 200000;
            });
            DDAutotest.cmd("gamemode spectator");
        });
        // Put 2 blocks of water straight into the cells of both basin floors.
        DDAutotest.step("drain: fill", 200, () -> DDAutotest.server(p -> {
            // Writes depth straight into the grid cells instead of waiting for the flood to fill
            // the basins, so both basins start with equal water.
            WeatherManager m = WeatherManager.get(p.level());
            SystemState s = firstFlood(m);
            FloodSim sim = s == null ? null : m.floodField().sim(s.id);
            if (sim == null) {
                DDAutotest.log("WATER6 drain: no simulation");
                return;
            }
            FloodGrid g = sim.grid();
            int put = 0;
            for (FloodTile t : g.tiles()) {
                int n = t.perSide();
                for (int k = 0; k < t.cells(); k++) {
                    // The cell centre is computed as in metrics, with x taken relative to D_X.
                    double cx = t.tx * 16 + (k % n) * g.c + g.c * 0.5 - D_X;
                    double cz = t.tz * 16 + (k / n) * g.c + g.c * 0.5;
                    // The bounds apply to cell centres and are strict: |cz| < 5.5 keeps centres
                    // over z -5..5, and x must fall inside -24..-12 or 12..24.
                    boolean basin = Math.abs(cz) < 5.5
                            && ((cx > -24 && cx < -12) || (cx > 12 && cx < 24));
                    // Only cells whose floor lies within half a block of -58, the basin bottom,
                    // get water, which skips cells over the walls or the plateau.
                    if (basin && t.floorOf(k) < -57.5f && t.floorOf(k) > -58.5f) {
                        t.setDepth(k, 2.0f);
                        put++;
                    }
                }
                g.touch(t);
            }
            DDAutotest.log("WATER6 drain: put 2 blocks of water into {} cells of both basins "
                    + "(the source is {})", put, sim.cellSize());
        }));
        // Overhead view from y 45, pitch 90, centred on the site so both basins are in frame.
        DDAutotest.step("drain: look at water", 5, () -> camera(D_X, 45, 0, 90));
        DDAutotest.step("drain: log 0", 20, () -> drainLog("with the water just put in"));
        DDAutotest.step("drain: shot before", 20, () -> DDAutotest.shot("drain_before"));
        // The drain goes in the middle of basin B, x+18, z 0, at its bottom air layer -58.
        DDAutotest.step("drain: place the drain", 5, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT,
                    "setblock %d -58 0 dynamic_disasters:storm_drain", D_X + 18));
            DDAutotest.log("WATER6 drain: storm drain placed in basin B");
        });
        DDAutotest.step("drain: 5s", 100, () -> drainLog("5 s after placing the drain"));
        DDAutotest.step("drain: 10s", 100, () -> drainLog("10 s"));
        // Close-up of the drain and its whirlpool.
        DDAutotest.step("drain: close shot", 5, () ->
                DDAutotest.lookAt(D_X + 24, -50, 8, D_X + 18, -57, 0));
        DDAutotest.step("drain: close shot taken", 30, () -> {
            // Counts the whirlpools the client has drawn, to confirm the close-up shot shows the
            // drain's effect.
            DDAutotest.log("WATER6 drain client: {} whirlpool(s) drawn", DrainEffects.whirlpools());
            DDAutotest.shot("drain_whirlpool");
        });
        DDAutotest.step("drain: 20s", 160, () -> drainLog("20 s"));
        DDAutotest.step("drain: 30s", 200, () -> drainLog("30 s"));
        DDAutotest.step("drain: above 30s", 5, () -> camera(D_X, 45, 0, 90));
        DDAutotest.step("drain: above 30s shot", 30, () ->
                DDAutotest.shot("drain_after_30s"));
        DDAutotest.step("drain: 50s", 360, () -> drainLog("50 s"));
        DDAutotest.step("drain: 80s", 600, () -> drainLog("80 s"));
        // Break the drain: it must be unregistered and stop draining.
        DDAutotest.step("drain: remove the drain", 5, () ->
                DDAutotest.cmd(String.format(Locale.ROOT,
                        "setblock %d -58 0 minecraft:air", D_X + 18)));
        // Five seconds after the drain block is replaced with air, the reading should show zero
        // drains registered and basin B's volume no longer falling.
        DDAutotest.step("drain: removed", 100, () ->
                drainLog("5 s after the drain was broken (must be 0 drains and no more draining in B)"));
        DDAutotest.step("drain: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ── 7. Tsunami on a beach ────────────────────────────────────────────────────────────────────

    /** X of the tsunami test site; the sea lies west of it. */
    private static final int T_X = 152000;
    /**
     * The sea blocks fill y -63..-61, so the water's top is at y -60, the height used for the
     * camera targets and the level readings.
     */
    private static final double T_SEA = -60.0;
    private static final double T_GAP = 1300;

    /**
     * Keeps the last TSUNAMI in iteration order, since the loop does not stop at the first match.
     */
    private static void tsunamiLog(String when) {
        DDAutotest.server(p -> {
            ServerLevel level = p.level();
            WeatherManager m = WeatherManager.get(level);
            SystemState s = null;
            for (SystemState x : m.systems()) if (x.kind == SystemKind.TSUNAMI) s = x;
            if (s == null) {
                DDAutotest.log("WATER6 tsunami6 {}: no tsunami", when);
                return;
            }
            int sea = level.getSeaLevel();
            // Profile along z=0 from the sea inland: water level over T_SEA and the current
            double[] xs = {-60, -2, 10, 60, 150, 300};
            StringBuilder sb = new StringBuilder();
            for (double x : xs) {
                // A NaN water level prints as "sea level". Otherwise the height over T_SEA is
                // logged, so a level of -57.5 prints 2.50.
                double w = Fields.seaWaterLevel(m, T_X + x, 0.5, sea);
                // The x component times 20 gives blocks per second. A negative value flows west,
                // toward the sea.
                double flow = FloodWater.flowAt(m, T_X + x, 0.5).x * 20;
                sb.append(String.format(Locale.ROOT, " | x %+.0f: %s (current %s b/s)", x,
                        Double.isNaN(w) ? "sea level" : f(w - T_SEA), f(flow)));
            }
            // How many of the placed sea blocks (y -63..-61, z=0) are air now
            int gone = 0;
            int total = 0;
            BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
            // x steps from -100 by 3 down to -4, 33 columns, times three layers gives 99 sampled
            // blocks along z 0.
            for (int x = -100; x <= -3; x += 3) {
                for (int y = -63; y <= -61; y++) {
                    total++;
                    if (level.getBlockState(q.set(T_X + x, y, 0)).isAir()) gone++;
                }
            }
            DDAutotest.log("WATER6 tsunami6 {}: age {} s, level over the sea level (blocks) at{} | "
                            + "sea blocks gone {} of {} sampled", when, f(s.age / 20.0), sb, gone,
                    total);
        });
        // Client view: the nearest wave wall as the client sees it and the wave renderer's cost
        if (DDAutotest.mc().level != null) {
            DDAutotest.log("WATER6 tsunami6 {} client: nearest wall {} blocks away, {} blocks high",
                    when, f(Math.min(99999, TsunamiVisuals.nearestWall)),
                    f(TsunamiVisuals.nearestHeight));
            DDAutotest.log("WATER6 tsunami6 {} wave renderer: {}", when, TsunamiRenderer.INSTANCE.costReport());
        }
    }

    private static void tsunami6() {
        DDAutotest.step("tsunami6: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 60", T_X));
        });
        // Sea water west of the shore at x=0, three blocks deep.
        DDAutotest.step("tsunami6: sea", 120, () -> {
            // The sea is two fills over x-130..-1, one for z -70..-1 and one for z 0..70. Each is
            // 130 × 3 × 70 or 71 blocks, so neither command is too large.
            DDAutotest.cmd(fillBox(T_X - 130, -63, -70, T_X - 1, -61, -1, "minecraft:water"));
            DDAutotest.cmd(fillBox(T_X - 130, -63, 0, T_X - 1, -61, 70, "minecraft:water"));
        });
        DDAutotest.step("tsunami6: settle", 100, () -> {
            // Yaw 90 faces west, out to sea, from six blocks inland at eye level above the shore.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -57 0.5 90 8", T_X + 6));
            DDAutotest.cmd("gamemode spectator");
        });
        // Calm sea before the tsunami.
        DDAutotest.step("tsunami6: before", 40, () ->
                DDAutotest.lookAt(T_X + 6.5, -57, 0.5, T_X - 300, T_SEA - 2, 0.5));
        DDAutotest.step("tsunami6: before shot", 30, () ->
                DDAutotest.shot("tsunami6_0_calm_sea"));
        // A tsunami 650 blocks out to sea, with its sea level and surge gap set for this site.
        DDAutotest.step("tsunami6: spawn", 5, () -> DDAutotest.server(p -> {
            ServerLevel level = p.level();
            WeatherManager m = WeatherManager.get(level);
            // Seed 77, 650 blocks west of the shore on z 0.5, so the wave crosses the sea straight
            // toward the camera's line.
            SystemState s = DisasterLogic.newTsunami(m, T_X - 650, 0.5, 8.5, RandomSource.create(77));
            s.p4 = (float) T_SEA;
            s.p3 = (float) T_GAP;
            s.length = 1400;
            s.radius = 1400;
            // The lifetime covers the ticks to cross length at speed p2 (blocks per tick, since
            // the log prints p2 × 20 as blocks/s), plus 200, plus Tsunami.span. With p2 0.5 that
            // is 1400 / 0.5 = 2800 ticks before the margin and span.
            s.lifetime = (int) (s.length / s.p2) + 200 + Tsunami.span(s);
            m.addSystem(s);
            // Height and delay of the first three surges
            StringBuilder sb = new StringBuilder();
            // Logs the first three surges' heights and delays. Delays are in ticks, divided by 20
            // for seconds.
            for (int i = 0; i < 3; i++) {
                sb.append(String.format(Locale.ROOT, " surge %d: %s blocks high, leaves after %s s;",
                        i + 1, f(Tsunami.height(s, i)), f(Tsunami.delay(s, i) / 20.0)));
            }
            DDAutotest.log("WATER6 tsunami6 spawned #{} 650 blocks out: standard height {} blocks, "
                            + "speed {} blocks/s,{}", s.id, f(s.p1), f(s.p2 * 20), sb);
        }));
        DDAutotest.step("tsunami6: horizon", 30, () -> {
            tsunamiLog("1.5 s (the wave is 600 blocks out)");
            DDAutotest.shot("tsunami6_0b_horizon");
        });
        // The same horizon from higher up.
        DDAutotest.step("tsunami6: lookout", 5, () ->
                DDAutotest.lookAt(T_X + 6.5, -30, 0.5, T_X - 450, T_SEA - 2, 0.5));
        DDAutotest.step("tsunami6: lookout shot", 30, () ->
                DDAutotest.shot("tsunami6_0c_horizon_high"));
        DDAutotest.step("tsunami6: back to the shore", 5, () ->
                DDAutotest.lookAt(T_X + 6.5, -57, 0.5, T_X - 300, T_SEA - 2, 0.5));
        // Warnings issued for the tsunami
        DDAutotest.step("tsunami6: alerts", 60, () -> {
            // Lists every alert WarningNetwork holds for the level and then their count, to check
            // that the tsunami raised warnings.
            DDAutotest.server(p -> {
                List<WarningNetwork.Alert> alerts = WarningNetwork.alerts(p.level());
                for (WarningNetwork.Alert a : alerts) {
                    DDAutotest.log("WATER6 tsunami6 alert: {} {} radius {}: {}",
                            a.kind(), a.level(), f(a.radius()), a.text());
                }
                DDAutotest.log("WATER6 tsunami6 alerts issued: {}", alerts.size());
            });
            tsunamiLog("3 s");
        });
        DDAutotest.step("tsunami6: draw-back begins", 90, () ->
                tsunamiLog("11 s (the sea begins to fall)"));
        // Shots from here follow the draw-back, the wall's approach, its arrival and the run-up,
        // each paired with a level profile.
        DDAutotest.step("tsunami6: draw-back", 160, () -> {
            tsunamiLog("19 s (the sea has drawn back)");
            DDAutotest.shot("tsunami6_1_drawback");
        });
        DDAutotest.step("tsunami6: wall far", 60, () -> {
            tsunamiLog("22 s (the wall is on its way)");
            DDAutotest.shot("tsunami6_2_wall_far");
        });
        DDAutotest.step("tsunami6: wall near", 50, () -> {
            tsunamiLog("24.5 s (the wall is close)");
            DDAutotest.shot("tsunami6_3_wall_near");
            DDAutotest.fps("tsunami6 wall in view");
        });
        DDAutotest.step("tsunami6: wall arrives", 30, () -> {
            tsunamiLog("26 s (the wall arrives)");
            DDAutotest.shot("tsunami6_4_wall_arrives");
        });
        DDAutotest.step("tsunami6: run-up", 50, () -> {
            tsunamiLog("28.5 s (run-up)");
            DDAutotest.shot("tsunami6_5_runup");
        });
        DDAutotest.step("tsunami6: inland", 5, () ->
                DDAutotest.lookAt(T_X + 6.5, -50, 0.5, T_X + 200, T_SEA + 2, 0.5));
        DDAutotest.step("tsunami6: inland shot", 40, () -> {
            tsunamiLog("31 s (looking inland)");
            DDAutotest.shot("tsunami6_6_inland");
        });
        DDAutotest.step("tsunami6: out to sea", 5, () ->
                DDAutotest.lookAt(T_X + 6.5, -57, 0.5, T_X - 300, T_SEA - 2, 0.5));
        DDAutotest.step("tsunami6: 40s", 160, () -> tsunamiLog("40 s"));
        DDAutotest.step("tsunami6: 50s", 200, () -> tsunamiLog("50 s"));
        DDAutotest.step("tsunami6: outflow", 200, () -> {
            tsunamiLog("60 s (the water drains back to the sea)");
            DDAutotest.shot("tsunami6_7_outflow");
        });
        DDAutotest.step("tsunami6: 75s", 300, () -> tsunamiLog("75 s (the sea again)"));
        // The second surge: draw-back, then its wall seen from the side.
        DDAutotest.step("tsunami6: second drawback", 400, () -> {
            tsunamiLog("2nd surge draw-back");
            DDAutotest.shot("tsunami6_8_second_drawback");
        });
        // A side view from 30 blocks south looking north-west over the water, to see the second
        // wall's height in profile.
        DDAutotest.step("tsunami6: second wall side view", 5, () ->
                DDAutotest.lookAt(T_X + 6.5, -57, 30, T_X - 140, -58, -25));
        DDAutotest.step("tsunami6: second wall", 115, () -> {
            tsunamiLog("2nd surge wall");
            DDAutotest.shot("tsunami6_9_second_wall");
        });
        DDAutotest.step("tsunami6: second wall back to the sea", 1, () ->
                DDAutotest.lookAt(T_X + 6.5, -57, 0.5, T_X - 300, T_SEA - 2, 0.5));
        DDAutotest.step("tsunami6: second wall passes", 80, () -> {
            tsunamiLog("2nd surge run-up");
            DDAutotest.shot("tsunami6_10_second_runup");
        });
        // Long waits let every surge finish and the tsunami end, before checking that the sea is
        // restored.
        DDAutotest.step("tsunami6: later", 1200, () ->
                tsunamiLog("long after (the third surge may be on its way)"));
        DDAutotest.step("tsunami6: after", 1500, () -> tsunamiLog("after the end"));
        // After the tsunami the sea blocks must all be back and no tsunami left.
        DDAutotest.step("tsunami6: restored", 100, () -> DDAutotest.server(p -> {
            int gone = 0;
            BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
            // Samples every x from -125 to -2, z from -60 to 60 in steps of 6 (21 rows), and y
            // -63..-61. That is 124 × 21 × 3 = 7812 blocks, all inside the placed sea.
            for (int x = -125; x <= -2; x++) {
                for (int z = -60; z <= 60; z += 6) {
                    for (int y = -63; y <= -61; y++) {
                        if (p.level().getBlockState(q.set(T_X + x, y, z)).isAir()) gone++;
                    }
                }
            }
            // Counts the TSUNAMI systems still present, to check that the tsunami has ended.
            DDAutotest.log("WATER6 tsunami6 end: {} sea blocks of the sampled ones are still missing "
                    + "(must be 0), {} tsunamis left", gone, WeatherManager.get(p.level()).systems()
                    .stream().filter(s -> s.kind == SystemKind.TSUNAMI).count());
        }));
        // Leaves the player in creative with no disasters, like the other scenes' end steps.
        DDAutotest.step("tsunami6: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
        });
    }
}
