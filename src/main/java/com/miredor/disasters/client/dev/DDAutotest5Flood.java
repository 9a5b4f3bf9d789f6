package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientFloods;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.FloodVisuals;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Playtest scene for floods: a terraced valley with a wall and two huts, a flood spawned
 * at its basin, then depth and current logged at fixed spots on both the server and the
 * client, screenshots taken at several points in time, drifting entities tracked, and the
 * scene scanned for leftover water after the flood has ended.
 */
final class DDAutotest5Flood {

    private DDAutotest5Flood() {
    }

    static void build() {
        if (DDAutotest.want("floodflow")) scene();
    }

    // ---- the scene --------------------------------------------------------------------
    private static final int X0 = 131000;
    /**
     * Block centres: a teleport to MID_X, MID_Z stands the player in the middle of the block at
     * X0, 0 rather than on its corner.
     */
    private static final double MID_X = X0 + 0.5;
    private static final double MID_Z = 0.5;

    /**
     * NAMES and SPOTS are read with the same index, so both must keep the same length and order.
     */
    private static final String[] NAMES = {
            "source basin",
            "valley floor 40 downstream",
            "valley floor 75 downstream",
            "plateau 12 north of source",
            "hill top",
            "inside the closed hut",
            "inside the open-door hut",
            "behind the wall (yard)",
            "in the yard wall gap",
            "behind the hill",
            "plateau east of the huts"};
    // per spot: x offset from X0, z, and the ground y the depth is measured against
    private static final double[][] SPOTS = {
            {0.5, 0.5, -57.0},
            {40.5, 0.5, -58.0},
            {75.5, 0.5, -60.0},
            {0.5, -11.5, -55.0},
            {-19.5, 20.5, -49.0},
            {11.5, 11.5, -55.0},
            {-2.5, 13.5, -55.0},
            {-3.5, -24.5, -55.0},
            {-3.5, -15.5, -55.0},
            {-27.5, 27.5, -55.0},
            {30.5, 25.5, -55.0}};

    // ---- helpers ----------------------------------------------------------------------

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        return String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s",
                X0 + x1, y1, z1, X0 + x2, y2, z2, block);
    }

    // ---- the scene body: ground, a valley, a wall, two huts ---------------------------

    private static void terrain() {
        // Solid ground up to y -56, then the source basin and a valley cut as terraces
        // that step one block deeper every 16 blocks downstream.
        DDAutotest.cmd(fill(-30, -61, -45, 9, -56, 45, "minecraft:stone"));
        // The ground is split into three fills because vanilla's fill has a block-count limit. One
        // fill would be 121 x 6 x 91 = 66066 blocks; each third is at most 41 x 6 x 91 = 22386.
        DDAutotest.cmd(fill(10, -61, -45, 49, -56, 45, "minecraft:stone"));
        DDAutotest.cmd(fill(50, -61, -45, 90, -56, 45, "minecraft:stone"));
        // Basin air at y -57 and -56 leaves stone at y -58, whose top face is -57, the ground y of
        // the "source basin" spot.
        DDAutotest.cmd(fill(-3, -57, -3, 3, -56, 3, "minecraft:air")); // the source basin
        for (int k = 0; k <= 4; k++) {
            // The last terrace runs to x 90, the east edge of the ground.
            int x1 = 4 + 16 * k, x2 = k == 4 ? 90 : x1 + 15;
            // Terrace k leaves its floor top at y -56 - k. At x 40 (k = 2) that is -58, and at x
            // 75 (k = 4) it is -60, matching the downstream spots.
            DDAutotest.cmd(fill(x1, -56 - k, -4, x2, -56, 4, "minecraft:air"));
        }
        // A stepped hill centred at (-20, 20), six layers high:
        for (int h = 1; h <= 6; h++) {
            // Layer h has radius 7 - h: 13 x 13 at y -55 down to 3 x 3 at y -50. That puts the
            // hill top's ground at -49.
            int r = 7 - h;
            DDAutotest.cmd(fill(-20 - r, -56 + h, 20 - r, -20 + r, -56 + h, 20 + r, "minecraft:stone"));
        }

        // The yard wall: three sides plus a front with a gap between x -5 and -2.
        int tx1 = -16, tx2 = 8, tz1 = -30;
        DDAutotest.cmd(fill(tx1, -55, tz1, tx2, -53, tz1, "minecraft:stone_bricks"));
        DDAutotest.cmd(fill(tx1, -55, tz1, tx1, -53, -16, "minecraft:stone_bricks"));
        DDAutotest.cmd(fill(tx2, -55, tz1, tx2, -53, -16, "minecraft:stone_bricks"));
        // The two front segments leave x -4 and -3 open; the "yard wall gap" spot at x -3.5 lies
        // in that opening.
        DDAutotest.cmd(fill(tx1, -55, -16, -5, -53, -16, "minecraft:stone_bricks"));
        DDAutotest.cmd(fill(-2, -55, -16, tx2, -53, -16, "minecraft:stone_bricks"));

        // The closed hut, with its door shut.
        DDAutotest.cmd(fill(8, -56, 8, 14, -51, 14, "minecraft:oak_planks hollow"));
        // setblock places only the given state, so the lower and upper door halves are each set
        // explicitly.
        DDAutotest.cmd(String.format(Locale.ROOT,
                "setblock %d -55 8 minecraft:oak_door[facing=north,half=lower,hinge=left,open=false]", X0 + 11));
        DDAutotest.cmd(String.format(Locale.ROOT,
                "setblock %d -54 8 minecraft:oak_door[facing=north,half=upper,hinge=left,open=false]", X0 + 11));

        // The open-door hut.
        DDAutotest.cmd(fill(-6, -56, 10, 0, -51, 16, "minecraft:oak_planks hollow"));
        DDAutotest.cmd(String.format(Locale.ROOT,
                "setblock %d -55 10 minecraft:oak_door[facing=north,half=lower,hinge=left,open=true]", X0 - 3));
        DDAutotest.cmd(String.format(Locale.ROOT,
                "setblock %d -54 10 minecraft:oak_door[facing=north,half=upper,hinge=left,open=true]", X0 - 3));
    }

    // ---- probes -----------------------------------------------------------------------

    /** Flood depth over the spot's ground and the current there (blocks per second), or
        "dry" where there is no flood surface. */
    private static String spot(WeatherView view, int i) {
        // SPOTS x values are offsets from X0, while z values are absolute.
        double x = X0 + SPOTS[i][0], z = SPOTS[i][1];
        double surface = Fields.floodLevel(view, x, z);
        // floodLevel gives NaN where there is no flood surface.
        if (Double.isNaN(surface)) return "dry";
        // Flow is per tick; times 20 ticks per second gives blocks per second.
        Vec3 v = FloodWater.flowAt(view, x, z).scale(20);
        return String.format(Locale.ROOT, "%s deep, current %s (%s, %s)",
                f(surface - SPOTS[i][2]), f(v.horizontalDistance()), f(v.x), f(v.z));
    }

    /** Logs every spot as the server sees it, the server's flood cost and flood systems,
        then every spot as the client sees it together with the client's flood bookkeeping. */
    private static void spots(String when) {
        // The server-side probe reads WeatherManager; the client block below reads ClientWeather,
        // so both views go into the log.
        DDAutotest.server(p -> {
            ServerLevel level = p.level();
            WeatherManager m = WeatherManager.get(level);
            StringBuilder text = new StringBuilder();
            for (int k = 0; k < NAMES.length; k++)
                text.append(String.format(Locale.ROOT, "%n    %-28s %s", NAMES[k], spot(m, k)));
            DDAutotest.log("FLOODFLOW {} server: depth over the ground and current (blocks/s) at:{}", when, text);
            DDAutotest.log("FLOODFLOW {} server cost: {}", when, m.floodField().stats());
            for (SystemState s : m.systems())
                if (s.kind == SystemKind.FLOOD)
                    DDAutotest.log("FLOODFLOW {} flood: age {} s, strength {}, base level {}, source level {}, may spread to {} blocks",
                            when, f(s.age / 20.0), f(s.intensity), f(s.p2),
                            f(s.p2 + s.p1 * s.intensity), f(Fields.floodReach(s)));
        });
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++)
            text.append(String.format(Locale.ROOT, "%n    %-28s %s", NAMES[i], spot(ClientWeather.INSTANCE, i)));
        DDAutotest.log("FLOODFLOW {} client: {} chunks of flood water known, near-field wet blocks {} of which flowing {}; at:{}",
                when, ClientFloods.INSTANCE.tiles(), FloodVisuals.wetCells(), FloodVisuals.flowingCells(), text);
    }

    /** Every non-player entity in the scene: where it is relative to the basin and how
        fast it moves horizontally. */
    private static void drifters(String when) {
        DDAutotest.server(p -> {
            AABB box = new AABB(X0 - 40, -70, -50, X0 + 160, -30, 50);
            // The cast picks the overload taking an entity to exclude; null excludes none, and the
            // predicate drops players.
            for (Entity e : p.level().getEntities((Entity) null, box,
                    e -> !(e instanceof Player)))
                DDAutotest.log("FLOODFLOW {} drift: {} at x {} (from the basin) z {} y {}, moving {} blocks/s",
                        when, e.getType().getDescriptionId(), f(e.getX() - X0), f(e.getZ()),
                        f(e.getY()), f(e.getDeltaMovement().horizontalDistance() * 20));
        });
    }

    /** Frame time since the volume renderer's stats were last reset, then resets them. */
    private static void frames(String what) {
        double[] ft = VolumetricRenderer.INSTANCE.frameStats();
        // Resetting here makes the next call cover only the frames since this one.
        VolumetricRenderer.INSTANCE.resetFrameStats();
        DDAutotest.log("FLOODFLOW FRAMES {}: frame time avg {} ms, 99th percentile {} ms ({} fps)",
                what, f(ft[0]), f(ft[1]), DDAutotest.mc().getFps());
    }

    /**
     * The six steps take 10 + 30 three times, 120 ticks in all. The delays in scene() count on
     * this, so the time labels stay true.
     */
    private static void pictures(String n) {
        // straight down from above the valley
        DDAutotest.step("floodflow: above " + n, 10,
                () -> DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f 0 %.1f 0 90",
                        MID_X + 25, MID_Z)));
        DDAutotest.step("floodflow: above shot " + n, 30,
                () -> DDAutotest.shot("floodflow_" + n + "_above"));
        // from the side, looking along z at the valley
        DDAutotest.step("floodflow: side " + n, 10,
                () -> DDAutotest.lookAt(MID_X + 20, -44, MID_Z - 70, MID_X + 20, -56, MID_Z));
        DDAutotest.step("floodflow: side shot " + n, 30,
                () -> DDAutotest.shot("floodflow_" + n + "_side"));
        // at the huts
        DDAutotest.step("floodflow: huts " + n, 10,
                () -> DDAutotest.lookAt(MID_X + 4, -47, MID_Z - 4, MID_X + 4, -55, MID_Z + 12));
        DDAutotest.step("floodflow: huts shot " + n, 30, () -> {
            frames(n);
            DDAutotest.shot("floodflow_" + n + "_huts");
        });
    }

    // ---- the scene takes --------------------------------------------------------------

    private static void scene() {
        DDAutotest.step("floodflow: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative");
            // This removes drifters left by an earlier run, so drifters() logs only this run's
            // entities.
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f -40 %.1f 0 60", MID_X, MID_Z));
        });
        DDAutotest.step("floodflow: terrain", 100, DDAutotest5Flood::terrain);
        DDAutotest.step("floodflow: start", 60, () -> {
            // The player stands on the basin floor (y -57) when the flood is spawned; the start
            // log reports where it actually landed.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f -57 %.1f 0 0", MID_X, MID_Z));
            DDAutotest.server(p -> {
                Commands commands = p.level().getServer().getCommands();
                CommandSourceStack silent = p.createCommandSourceStack()
                        .withSuppressedOutput().withPermission(LevelBasedPermissionSet.OWNER);
                commands.performPrefixedCommand(silent, "disasters spawn disaster flood");
                // Fixed parameters for the spawned flood so the take is repeatable.
                for (SystemState s : WeatherManager.get(p.level()).systems())
                    if (s.kind == SystemKind.FLOOD) {
                        s.p1 = 3.5f;
                        s.p3 = 1600;
                        s.length = 90;
                        s.radius = 90;
                        // 10400 ticks is 520 s.
                        s.lifetime = 10400;
                        DDAutotest.log("FLOODFLOW flood started at x {} z {} on ground {}",
                                f(s.x - X0), f(s.z), f(s.p2));
                    }
            });
            // A spectator is not pushed by the water, and the camera can pass through blocks for
            // the shots.
            DDAutotest.cmd("gamemode spectator");
        });
        DDAutotest.step("floodflow: 10s", 200, () -> spots("10s"));
        pictures("10s");
        // 200 + 120 (pictures) + 280 = 600 ticks, 30 s after the start step.
        DDAutotest.step("floodflow: 30s", 280, () -> spots("30s"));
        pictures("30s");
        DDAutotest.step("floodflow: 60s", 480, () -> spots("60s"));
        // Things for the water to carry: a dropped stick, a boat and a pig.
        DDAutotest.step("floodflow: drop drifters", 5, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "summon item %.1f -55 0.5 {Item:{id:\"minecraft:stick\",count:1}}", MID_X + 22));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon oak_boat %.1f -55 0.5", MID_X + 26));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon pig %.1f -56 2.5", MID_X + 30));
        });
        pictures("60s");
        // 1200 + 5 + 120 + 20 = 1345 ticks, about 67 s.
        DDAutotest.step("floodflow: drifters start", 20, () -> drifters("67s"));
        // 1345 + 655 = 2000 ticks, 100 s.
        DDAutotest.step("floodflow: 100s", 655, () -> {
            spots("100s");
            drifters("100s");
        });
        pictures("100s");
        DDAutotest.step("floodflow: fall", 20, () -> DDAutotest.server(p -> {
            for (SystemState s : WeatherManager.get(p.level()).systems())
                if (s.kind == SystemKind.FLOOD) {
                    // Shorten the lifetime so the flood starts falling from now on.
                    s.lifetime = (int) Math.ceil(s.age / 0.55);
                    DDAutotest.log("FLOODFLOW falling from now: age {} s, ends at {} s",
                            f(s.age / 20.0), f(s.lifetime / 20.0));
                }
        }));
        DDAutotest.step("floodflow: falling 30s", 600, () -> spots("falling 30s"));
        DDAutotest.step("floodflow: falling above", 10,
                () -> DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f 0 %.1f 0 90",
                        MID_X + 25, MID_Z)));
        DDAutotest.step("floodflow: falling shot", 30,
                () -> DDAutotest.shot("floodflow_falling_30s_above"));
        // 600 + 10 + 30 + 560 = 1200 ticks after the fall step.
        DDAutotest.step("floodflow: falling 60s", 560, () -> spots("falling 60s"));
        DDAutotest.step("floodflow: gone", 700, () -> {
            spots("after the end");
            DDAutotest.server(p -> {
                // Count the fluid blocks left in the scene volume.
                int water = 0;
                BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
                // The scan covers 151 x 101 x 17 = 259267 positions, past the ground's x 90 edge
                // and from the bottom stone layer up. Any fluid counts, not only flood water.
                for (int x = X0 - 40; x <= X0 + 110; x++)
                    for (int z = -50; z <= 50; z++)
                        for (int y = -61; y <= -45; y++)
                            if (!p.level().getFluidState(q.set(x, y, z)).isEmpty()) water++;
                DDAutotest.log("FLOODFLOW after the end: {} water blocks in the scene (should be 0), {} flood systems left",
                        water,
                        WeatherManager.get(p.level()).systems().stream()
                                .filter(s -> s.kind == SystemKind.FLOOD).count());
            });
        });
        // This restores the game mode and clears everything the scene spawned.
        DDAutotest.step("floodflow: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
        });
    }
}
