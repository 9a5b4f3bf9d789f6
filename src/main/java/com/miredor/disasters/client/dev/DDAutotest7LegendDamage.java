/*
 * Registers the autotest steps for two runs of the same village test, one with the
 * legendaryDestruction setting at 0 and one at 1. Each run clears the world, forceloads and builds
 * a grid of houses, counts the non-air blocks into the shared total field, spawns a tornado that
 * chases a point south of the village, then counts again in six timed readings and takes
 * screenshots. The steps run in the order they are registered, so total is always set by the
 * count-before step before the timed readings divide by it.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.LegendBudget;
import com.miredor.disasters.entity.DebrisEntity;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * A legendary tornado tearing through a village.
 *
 * Two runs: one with legendaryDestruction = 0 and one with it at 1. Each logs
 * how many blocks of the village are left every ten seconds, with the damage
 * multiplier, the time spent on damage work and the server tick time. The
 * numbers are the lines tagged LEGENDDMG.
 */
final class DDAutotest7LegendDamage {
    /** Ground level, and the half width of the counted area around the village middle. */
    private static final int GROUND = -61;
    /**
     * The houses reach at most 52 + 3 = 55 blocks from the middle on either axis, so a half width
     * of 60 keeps every house, roof included, inside the counted square.
     */
    private static final int HALF = 60;

    /** Blocks standing before the tornado shows up, counted to draw a percentage. */
    private static int total;

    private DDAutotest7LegendDamage() {}

    static void build() {
        if (!DDAutotest.want("legenddmg")) return;
        // The runs sit 10000 blocks apart on x, so each one builds and counts its own village.
        run("off", 400000, 0);
        run("on", 410000, 1);
    }

    /**
     * Only x moves between runs; the village is always centred on z = 0, and every step name
     * carries the label so the two runs can be told apart in the log.
     */
    private static void run(String label, int x, double destruction) {
        DDAutotest.step("legenddmg " + label + ": clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("forceload remove all");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -20 %d 180 30", x, 150));
            // The config is set when the step runs, not when it is registered, so the value cannot
            // leak into the other run's earlier steps.
            DDConfig.SERVER.legendaryDestruction.set(destruction);
        });

        // Adds a 16-block margin around the counted square, here x - 76 to x + 76 and z -76 to 76,
        // so every chunk that is built and counted stays loaded.
        DDAutotest.step("legenddmg " + label + ": forceload", 60, () ->
                DDAutotest.cmd(String.format(Locale.ROOT, "forceload add %d %d %d %d",
                        x - HALF - 16, -HALF - 16, x + HALF + 16, HALF + 16)));

        // A 9x9 grid of small houses, 13 blocks apart.
        DDAutotest.step("legenddmg " + label + ": build", 80, () -> {
            // With i and j from -4 to 4 this places 81 houses, their centres from x - 52 to x + 52
            // and from z -52 to 52.
            for (int i = -4; i <= 4; i++)
                for (int j = -4; j <= 4; j++) {
                    int hx = x + i * 13;
                    int hz = j * 13;
                    // A hollow fill builds only the shell and leaves air inside, so these layers
                    // hold 25 + 16 + 16 + 25 = 82 blocks.
                    DDAutotest.cmd(String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:oak_planks hollow",
                            hx - 2, GROUND + 1, hz - 2, hx + 2, GROUND + 4, hz + 2));
                    // The cobblestone floor runs after the shell and replaces its bottom layer
                    // without changing the count. With the 7x7 roof on top, each house has 82 + 49
                    // = 131 blocks, or 10611 for the whole village.
                    DDAutotest.cmd(String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:cobblestone",
                            hx - 2, GROUND + 1, hz - 2, hx + 2, GROUND + 1, hz + 2));
                    DDAutotest.cmd(String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:oak_planks",
                            hx - 3, GROUND + 5, hz - 3, hx + 3, GROUND + 5, hz + 3));
                }
        });

        // The count is stored in the static total, which every later reading of this run reads.
        DDAutotest.step("legenddmg " + label + ": count before", 40, () -> DDAutotest.server(p -> {
            total = count(p.level(), x);
            DDAutotest.log(("LEGENDDMG {} (legendaryDestruction {}): village of {} blocks "
                    + "| processor threads {} -> multiplier ceiling {} , breaks per tick at most {}"),
                    label, destruction, total,
                    Runtime.getRuntime().availableProcessors(), f(LegendBudget.ceiling()), LegendBudget.breakCap());
        }));

        // Spawns the tornado, sets it chasing a spot 200 blocks off the village
        // middle, then puts the player back at the watching point.
        DDAutotest.step("legenddmg " + label + ": summon", 5, () -> {
            DDAutotest.cmd("disasters spawn tornado moore 40");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -20 %d", x, -200));
            DDAutotest.cmd("disasters chase here");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -20 %d 180 30", x, 150));
        });

        for (int s = 10; s <= 60; s += 10) {
            final int sec = s;
            DDAutotest.step("legenddmg " + label + ": " + s + "s", 200, () -> DDAutotest.server(p -> {
                ServerLevel level = p.level();
                int left = count(level, x);
                WeatherManager m = WeatherManager.get(level);
                String where = "no tornado";
                // If more than one tornado is legendary, the last one in the list is the one
                // logged; with none, the text stays "no tornado".
                for (TornadoState t : m.tornadoes())
                    if (t.isLegendary()) where = String.format(Locale.ROOT, "tornado at %.0f / %.0f from the village middle, "
                            + "width %.0f, wind %.0f m/s", t.x - x, t.z, t.coreRadius * 2, t.maxWind);
                int items = 0, debris = 0;
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof ItemEntity) items++;
                    else if (e instanceof DebrisEntity) debris++;
                }
                // Math.max(1, total) keeps the division finite when nothing was counted. For
                // example, with a total of 10611 and 8000 blocks left, 100 × 2611 / 10611 ≈ 24.6
                // is logged as 25%.
                DDAutotest.log("LEGENDDMG {} t={}s: {} of {} blocks left ({}% torn down) "
                        + "| multiplier {} , damage work {} ms/tick, server {} ms/tick "
                        + "| {} item entities, {} flying debris | {}",
                        label, sec, left, total, Math.round(100.0 * (total - left) / Math.max(1, total)),
                        f(LegendBudget.currentScale()), f(LegendBudget.ownMs()),
                        f(level.getServer().getAverageTickTimeNanos() / 1_000_000.0),
                        items, debris, where);
            }));
            // The screenshot step is registered straight after the 20 s reading, so it sits
            // between the 20 s and 30 s readings.
            if (s == 20) DDAutotest.step("legenddmg " + label + ": shot", 5, () -> {
                DDAutotest.lookAt(x, -10, 140, x, -57, 0);
                DDAutotest.shot("legenddmg_" + label + "_20s");
            });
        }

        DDAutotest.step("legenddmg " + label + ": shot after", 10, () -> {
            // The tornado is cleared first, so the after shot shows only what is left of the
            // village.
            DDAutotest.cmd("disasters clear");
            DDAutotest.lookAt(x, 30, 90, x, GROUND, 0);
            DDAutotest.shot("legenddmg_" + label + "_after");
        });

        // The setting goes back to 1.0 whatever value this run used.
        DDAutotest.step("legenddmg " + label + ": restore", 5,
                () -> DDConfig.SERVER.legendaryDestruction.set(1.0));
    }

    /**
     * Scans 121 × 121 columns, five layers each (73205 reads), and counts any block that is not
     * air, so terrain or other blocks in that space count as well as the houses.
     */
    private static int count(ServerLevel level, int x) {
        int n = 0;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int bx = x - HALF; bx <= x + HALF; bx++)
            for (int bz = -HALF; bz <= HALF; bz++)
                for (int y = GROUND + 1; y <= GROUND + 5; y++)
                    if (!level.getBlockState(q.set(bx, y, bz)).isAir()) n++;
        return n;
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
