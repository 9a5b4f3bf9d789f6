package com.miredor.disasters.client.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * The legendary tornadoes: Moore, Jarrell, Joplin, Pilger and the tri-state
 * storm, each summoned on its own scene and reported on, with the ground and a
 * planted grove checked before and after, and the natural legend rolls counted
 * under several settings. {@code --run legends}.
 */
final class DDAutotest6Legends {
    private DDAutotest6Legends() {}
    /**
     * Floor level used only by begin, which teleports the player 20 blocks above it (y -40) at the
     * start of each scene.
     */
    private static final int GROUND = -60;
    /** x of the first scene; each later scene sits 10 000 blocks further on. */
    private static final int BASE_X = 160_000;

    /** id -> {x, z, gametime} of the last report, for ground speed. */
    private static final Map<Integer, double[]> LAST = new HashMap<>();
    /** id -> {best maxWind, best sampled ground wind} seen so far. */
    private static final Map<Integer, double[]> MAX = new HashMap<>();
    /**
     * startX, startZ and groundY are written by setLife in each scene's settle step, then read by
     * later steps: groundReport and plantGrove centre on them, and the tristate log measures the
     * track from them.
     */
    private static double startX;
    private static double startZ;
    private static int groundY;
    /**
     * Each entry is {x, z, top} of one planted tree, in that order; groveReport reads g[1] as z
     * and g[2] as the trunk base y.
     */
    private static final java.util.List<int[]> GROVE = new ArrayList<>();
    /** Lifetime of every vortex after the first, as a share of the first one's. */
    private static final double PILGER_SECOND_LIFE = 0.8D;

    /**
     * Gated on the "legends" selection. Each scene hands its work to DDAutotest.step as lambdas,
     * in this order, so the five tornado scenes come before the config-only rolls scene.
     */
    static void build() {
        // Without a "legends" request nothing is registered, and the static maps stay empty.
        if (!DDAutotest.want("legends")) return;

        mooreScene();
        jarrellScene();
        joplinScene();
        pilgerScene();
        triStateScene();
        rollsScene();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the machine's locale, so logs
     * compare line for line; NaN prints as "NaN".
     */
    private static String f(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private static String f0(double v) {
        return String.format(java.util.Locale.ROOT, "%.0f", v);
    }

    /** The tornadoes of {@code kind} that are not satellites, lowest id first. */
    private static List<com.miredor.disasters.sim.model.TornadoState> mains(com.miredor.disasters.sim.WeatherManager m, int kind) {
        // Satellites (satelliteOf >= 0) are left out, so only primary vortices are counted,
        // averaged, reported or re-aged.
        List<com.miredor.disasters.sim.model.TornadoState> list = new ArrayList<>();
        for (com.miredor.disasters.sim.model.TornadoState t : m.tornadoes()) {
            if (t.kind == kind && t.satelliteOf < 0) list.add(t);
        }
        // Sorting by id makes index 0 the lead vortex, which setLife, skipTo, view and the
        // tristate border check all rely on.
        list.sort((a, b) -> Integer.compare(a.id, b.id));
        return list;
    }

    /** The common scene setup: clears the world and moves the player to x. */
    private static void begin(String name, int x, boolean forceload) {
        // The clear step also empties LAST, MAX and GROVE, so speeds, best-so-far values and grove
        // counts never carry over from the previous scene.
        DDAutotest.step(name + ": clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("forceload remove all");
            // Teleports to (x, GROUND + 20, 0), facing yaw 180 and pitch -8.
            DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d 0 180 -8", x, GROUND + 20));
            LAST.clear();
            MAX.clear();
            GROVE.clear();
        });
        if (forceload) {
            // Keeps a 240-block-wide strip loaded, from x-120 to x+120 and z -250 to -10, so
            // groundReport and plantGrove find loaded chunks there. Only moore and jarrell ask for
            // it.
            DDAutotest.step(name + ": forceload", 60, () -> DDAutotest.cmd(
                    String.format(java.util.Locale.ROOT, "forceload add %d -250 %d -10", x - 120, x + 120)));
        }
    }

    /** Everything worth seeing about each vortex, on one line per vortex. */
    private static void report(String when, int kind) {
        // Runs against the server level, so it reads the live WeatherManager state rather than a
        // client copy.
        DDAutotest.server(p -> {
            com.miredor.disasters.sim.WeatherManager m = com.miredor.disasters.sim.WeatherManager.get(p.level());
            List<com.miredor.disasters.sim.model.TornadoState> list = mains(m, kind);
            if (list.isEmpty()) {
                DDAutotest.log("LEGEND {}: no tornado of kind {} (it has died)", when, kind);
                return;
            }
            for (com.miredor.disasters.sim.model.TornadoState t : list) {
                reportOne(m, t, when);
            }
            // The twin line is written only when exactly two primary vortices exist. With one, or
            // three or more, only the per-vortex lines appear.
            if (list.size() == 2) {
                com.miredor.disasters.sim.model.TornadoState a = list.get(0);
                com.miredor.disasters.sim.model.TornadoState b = list.get(1);
                com.miredor.disasters.sim.model.SystemState s = m.system(a.parent);
                double dx = b.x - a.x;
                double dz = b.z - a.z;
                // Across is the cross product of the offset with the storm's direction (dirX,
                // dirZ), and along is the dot product. Example: direction (1, 0) with dx 30 and dz
                // 40 gives apart 50, across 40, along 30. With no parent system, across is NaN and
                // along prints "?".
                double across = s == null ? Double.NaN : Math.abs(dx * -s.dirZ + dz * s.dirX);
                DDAutotest.log("LEGEND {}: twins {} and {} are {} blocks apart ({} across their storm's track, {} along it); phases {} and {}; ages {}/{} and {}/{}",
                        when, a.id, b.id, f0(Math.hypot(dx, dz)), f0(across),
                        s == null ? "?" : f0(Math.abs(dx * s.dirX + dz * s.dirZ)),
                        a.phase, b.phase, a.age, a.lifetime, b.age, b.lifetime);
            }
        });
    }

    /**
     * Updates LAST and MAX as a side effect. A second call in the same game tick finds now ==
     * last[2], so its speed and heading stay NaN.
     */
    private static void reportOne(com.miredor.disasters.sim.WeatherManager m, com.miredor.disasters.sim.model.TornadoState t, String when) {
        long now = m.level().getGameTime();
        double[] last = LAST.get(t.id);
        double bpt = Double.NaN;
        double heading = Double.NaN;
        // On a vortex's first report there is no previous position, so speed, heading and relative
        // heading log as NaN.
        if (last != null && now > last[2]) {
            double dx = t.x - last[0];
            double dz = t.z - last[1];
            // Blocks per tick, averaged over the whole gap since the last report rather than
            // measured at this instant.
            bpt = Math.hypot(dx, dz) / (now - last[2]);
            // atan2(dz, dx) measures the angle from +x toward +z, the same convention stormHeading
            // uses, so the two can be subtracted.
            heading = Math.toDegrees(Math.atan2(dz, dx));
        }
        LAST.put(t.id, new double[] { t.x, t.z, now });

        com.miredor.disasters.sim.model.SystemState s = m.system(t.parent);
        double stormHeading = s == null ? Double.NaN : Math.toDegrees(Math.atan2(s.vz, s.vx));
        double stormBpt = s == null ? Double.NaN : Math.hypot(s.vx, s.vz);
        // Wraps the difference into [-180, 180). Example: heading 170 and storm -170 give (340 +
        // 540) % 360 - 180 = -20. The +540 keeps the left operand positive, because both angles
        // come from atan2 and lie within ±180.
        double rel = Double.isNaN(heading) || Double.isNaN(stormHeading) ? Double.NaN
                : (heading - stormHeading + 540.0D) % 360.0D - 180.0D;

        // Strongest wind just above the ground: sampled in a ring around every
        // subvortex and around the core's edge.
        double peak = 0.0D;
        com.miredor.disasters.sim.Fields.Wind w = new com.miredor.disasters.sim.Fields.Wind();
        double[] xs = new double[8];
        double[] zs = new double[8];
        // Fills xs/zs with subvortex centres and returns how many were filled; the arrays hold 8,
        // so only the first n slots are read.
        int n = com.miredor.disasters.sim.Fields.subvortices(t, m.time(), xs, zs);
        for (int i = 0; i < n; i++) {
            // Eight sample points 45 degrees apart on a circle of the subvortex radius, each 2
            // blocks above the tornado's ground level.
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4.0D;
                double r = com.miredor.disasters.sim.Fields.subvortexRadius(t);
                com.miredor.disasters.sim.Fields.wind(m, xs[i] + Math.cos(a) * r, t.groundY + 2.0F, zs[i] + Math.sin(a) * r, t.groundY, w);
                peak = Math.max(peak, w.horizontal());
            }
        }
        // Sixteen points 22.5 degrees apart on the core's edge, so a tornado with no subvortices
        // still gets a ground peak.
        for (int k = 0; k < 16; k++) {
            double a = k * Math.PI / 8.0D;
            com.miredor.disasters.sim.Fields.wind(m, t.x + Math.cos(a) * t.coreRadius, t.groundY + 2.0F, t.z + Math.sin(a) * t.coreRadius, t.groundY, w);
            peak = Math.max(peak, w.horizontal());
        }
        // New entries start at {0, 0}; both winds are maxima of non-negative values, so the first
        // report simply stores its own numbers.
        double[] mx = MAX.computeIfAbsent(t.id, id -> new double[2]);
        mx[0] = Math.max(mx[0], t.maxWind);
        mx[1] = Math.max(mx[1], peak);

        // Blocks per tick for one m/s, to turn speeds into m/s.
        double perMs = 0.016D;
        // bpt * 20 converts ticks to seconds for blocks/s. Dividing by perMs gives m/s: 0.2 blocks
        // per tick logs as 4.00 blocks/s and 12.50 m/s. Width values are radii doubled.
        DDAutotest.log("LEGEND {}: {} (kind {}, id {}) phase {} age {}/{} | width {} (target {}) top radius {} | "
                + "wind {} m/s, potential {}, strongest at the ground {} | best so far: wind {} ground {} | "
                + "ground speed {} blocks/s = {} m/s (storm {} m/s) | heading {} deg, {} deg from the storm's {} | "
                + "subvortices {} rain wrap {} condensation {} dust {} | EF estimate {} | widening {} | at {} {}",
                when, t.legendName(), t.kind, t.id, t.phase, t.age, t.lifetime,
                f0(t.coreRadius * 2), f0(t.targetRadius * 2), f0(t.topRadius * 2),
                f(t.maxWind), f(t.peakWind), f(peak), f(mx[0]), f(mx[1]),
                f(bpt * 20.0D), f(bpt / perMs), f(stormBpt / perMs),
                f0(heading), f0(rel), f0(stormHeading),
                t.subvortices, f(t.rainWrap), f(t.condensation), f(t.dust),
                t.efEstimate, f(t.widening), f0(t.x), f0(t.z));
    }

    /** Frame: one camera position beside the middle of the kind's vortices. */
    private static void view(int kind, double dist, double up, double lookUp) {
        // The camera position is derived from the vortices' live positions each time, so repeating
        // view in every log step keeps a moving tornado in frame.
        DDAutotest.server(p -> {
            com.miredor.disasters.sim.WeatherManager m = com.miredor.disasters.sim.WeatherManager.get(p.level());
            List<com.miredor.disasters.sim.model.TornadoState> list = mains(m, kind);
            if (list.isEmpty()) {
                DDAutotest.log("LEGEND view: no tornado of kind {}", kind);
                return;
            }
            double x = 0.0D;
            double z = 0.0D;
            for (com.miredor.disasters.sim.model.TornadoState t : list) {
                // Each position is divided by the count before adding, which gives the mean of all
                // primary vortices.
                x += t.x / list.size();
                z += t.z / list.size();
            }
            com.miredor.disasters.sim.model.TornadoState t0 = list.get(0);
            // The camera sits dist blocks toward -x of the centre, shifted 0.15 * dist toward +z
            // (57 blocks at 380), and looks at the point lookUp blocks above the lead's ground
            // level.
            DDAutotest.lookAt(x - dist, t0.groundY + up, z + dist * 0.15D, x, t0.groundY + lookUp, z);
        });
    }

    /** Set a fresh natural lifetime on the lead vortex (and 0.8 of it on the others). */
    private static void setLife(int kind, int ticks) {
        DDAutotest.server(p -> {
            com.miredor.disasters.sim.WeatherManager m = com.miredor.disasters.sim.WeatherManager.get(p.level());
            List<com.miredor.disasters.sim.model.TornadoState> list = mains(m, kind);
            for (com.miredor.disasters.sim.model.TornadoState t : list) {
                // lifetime / 1200 converts ticks to minutes; the ratio divides by 7500, the
                // midpoint of 5400-9600. A natural life of 15000 ticks would log 12.50 min and
                // 2.00x.
                DDAutotest.log("LEGEND natural lifetime of {} #{}: {} ticks = {} min (an ordinary EF4 lives 5400-9600 ticks, about 4-8 min; this is {}x the middle of that)",
                        t.legendName(), t.id, t.lifetime, f(t.lifetime / 1200.0D),
                        f(t.lifetime / 7500.0D));
                // Overwritten on each pass, so with several vortices the start recorded is that of
                // the highest id.
                startX = t.x;
                startZ = t.z;
            }
            for (int i = 0; i < list.size(); i++) {
                // Pilger with 4000 ticks: the lead gets 4000 and the second 3200. Every vortex
                // after the first gets the same 0.8 share.
                list.get(i).lifetime = i == 0 ? ticks : (int) (ticks * PILGER_SECOND_LIFE);
            }
            // Floored lead ground level; groundReport measures lowering against it. With no
            // tornado of the kind it keeps the previous scene's value.
            if (!list.isEmpty()) groundY = (int) Math.floor(list.get(0).groundY);
        });
    }

    private static void skipTo(int kind, double fraction) {
        // The target age comes from the lead's lifetime, so the lead's lifetime must already be
        // set (setLife) for the fraction to mean what the log says.
        DDAutotest.server(p -> {
            List<com.miredor.disasters.sim.model.TornadoState> list = mains(com.miredor.disasters.sim.WeatherManager.get(p.level()), kind);
            for (int i = 0; i < list.size(); i++) {
                com.miredor.disasters.sim.model.TornadoState t = list.get(i);
                // Each later vortex is set 500 ticks younger than the one before it. Pilger at
                // 0.60 of 4000 gives 2400 and 1900. Max never moves an age backwards, so a vortex
                // already older keeps its age.
                t.age = Math.max(t.age, (int) (list.get(0).lifetime * fraction) - i * 500);
                DDAutotest.log("LEGEND skip: {} #{} age set to {} of {} ({} of the first one's life)",
                        t.legendName(), t.id, t.age, t.lifetime, f(fraction));
            }
        });
    }

    private static void skipToPeak(int kind) {
        DDAutotest.server(p -> {
            for (com.miredor.disasters.sim.model.TornadoState t : mains(com.miredor.disasters.sim.WeatherManager.get(p.level()), kind)) {
                // Peak time as a share of the life, hashed from the tornado's seed.
                double peakTime = 0.30D + 0.30D * com.miredor.disasters.util.Noise.hash01(t.seed, 5, 5);
                t.age = Math.max(t.age, (int) (t.lifetime * peakTime));
                DDAutotest.log("LEGEND skip: {} #{} age set to {} of {} (its peak time, {})",
                        t.legendName(), t.id, t.age, t.lifetime, f(peakTime));
            }
        });
    }

    /**
     * How many columns, on every second block of a square centred on the
     * start, lie 1, 2 or 3 or more blocks below the ground level, and which
     * blocks are on top.
     */
    private static void groundReport(String when, int radius) {
        // Reads startX, startZ and groundY, so it is only meaningful after setLife has run in the
        // same scene.
        DDAutotest.server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            Map<String, Integer> tops = new HashMap<>();
            int lowered1 = 0;
            int lowered2 = 0;
            int lowered3 = 0;
            int lowest = 0;
            int unloaded = 0;
            int total = 0;
            int cx = (int) Math.floor(startX);
            int cz = (int) Math.floor(startZ);
            // Stepping by 2 across -radius..radius gives 121 x 121 = 14 641 positions at radius
            // 120, each counted as sampled or unloaded.
            for (int x = cx - radius; x <= cx + radius; x += 2) {
                for (int z = cz - radius; z <= cz + radius; z += 2) {
                    // x >> 4 is floor division by 16, so negative coordinates map to the right
                    // chunk. Unloaded columns are skipped instead of forcing them to load.
                    if (!level.hasChunk(x >> 4, z >> 4)) {
                        unloaded++;
                        continue;
                    }
                    total++;
                    // The heightmap gives the first free y; minus 1 is the top solid, non-leaf
                    // block.
                    int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                    // Zero when the top block sits at groundY - 1. With groundY -60, a top block
                    // at y -63 counts as lowered by 2, so it is added to both the 1+ and 2+
                    // totals.
                    int down = groundY - 1 - y;
                    lowered1 += down >= 1 ? 1 : 0;
                    lowered2 += down >= 2 ? 1 : 0;
                    lowered3 += down >= 3 ? 1 : 0;
                    // lowest starts at 0, so columns built up above ground level never show as
                    // negative depth.
                    lowest = Math.max(lowest, down);
                    // Tallies surface blocks by registry path, such as "grass_block", into a map
                    // that is logged as-is.
                    tops.merge(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                            level.getBlockState(new net.minecraft.core.BlockPos(x, y, z)).getBlock()).getPath(), 1, Integer::sum);
                }
            }
            DDAutotest.log("LEGEND ground {} (square of {} blocks round the start, {} columns sampled, {} unloaded): "
                    + "lowered by 1+ {} by 2+ {} by 3+ {} (deepest {}) | surface blocks {}",
                    when, radius * 2, total, unloaded, lowered1, lowered2, lowered3, lowest, tops);
        });
    }

    /**
     * Trees around the start: a 4-high oak trunk with leaves and a tuft of
     * grass beside it, on a 12-block grid, in loaded chunks only.
     */
    private static void plantGrove() {
        DDAutotest.server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            int cx = (int) Math.floor(startX);
            int cz = (int) Math.floor(startZ);
            // Offsets -48..48 in steps of 12 give a 9 x 9 grid, at most 81 trees, in whichever
            // chunks are loaded.
            for (int gx = -48; gx <= 48; gx += 12) {
                for (int gz = -48; gz <= 48; gz += 12) {
                    int x = cx + gx;
                    int z = cz + gz;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    // Trunks start on the first free block above the surface, and that y is stored
                    // as the trunk base.
                    int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    for (int dy = 0; dy < 4; dy++) {
                        // Flag 3 notifies neighbours and sends the change to clients, so the trees
                        // appear on screen before the storm arrives.
                        level.setBlock(new net.minecraft.core.BlockPos(x, top + dy, z),
                                net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState(), 3);
                    }
                    level.setBlock(new net.minecraft.core.BlockPos(x, top + 4, z),
                            net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState(), 3);
                    // A few leaves beside the top of the trunk.
                    for (int[] o : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                        level.setBlock(new net.minecraft.core.BlockPos(x + o[0], top + 3, z + o[1]),
                                net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState(), 3);
                    }
                    // The grass tuft sits off to the side, not on the trunk's base.
                    level.setBlock(new net.minecraft.core.BlockPos(x + 4, top, z + 4),
                            net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState(), 3);
                    // The stored base lets groveReport check exactly these positions even after
                    // the ground around them has changed.
                    GROVE.add(new int[] { x, z, top });
                }
            }
            DDAutotest.log("LEGEND grove planted: {} trees (oak trunks 4 high with leaves) and as many tufts of short grass", GROVE.size());
        });
    }

    /**
     * What the storm left of the grove: oak logs, debarked logs and empty
     * trunk blocks, top leaves and grass tufts.
     */
    private static void groveReport(String when) {
        // Reads only the positions recorded in GROVE, so a scene that never planted a grove
        // reports zero trees.
        DDAutotest.server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            int logs = 0;
            int stripped = 0;
            int leaves = 0;
            int gone = 0;
            int grass = 0;
            int grassLeft = 0;
            for (int[] g : GROVE) {
                for (int dy = 0; dy < 4; dy++) {
                    var b = level.getBlockState(new net.minecraft.core.BlockPos(g[0], g[2] + dy, g[1])).getBlock();
                    // A trunk block that has become anything other than an oak log, a stripped log
                    // or air is counted in none of the three totals.
                    if (b == net.minecraft.world.level.block.Blocks.OAK_LOG) logs++;
                    else if (b == net.minecraft.world.level.block.Blocks.STRIPPED_OAK_LOG) stripped++;
                    else if (b == net.minecraft.world.level.block.Blocks.AIR) gone++;
                }
                if (level.getBlockState(new net.minecraft.core.BlockPos(g[0], g[2] + 4, g[1])).getBlock()
                        == net.minecraft.world.level.block.Blocks.OAK_LEAVES) leaves++;
                // Counts every grove entry, so the total of tufts always equals the number of
                // trees.
                grass++;
                if (level.getBlockState(new net.minecraft.core.BlockPos(g[0] + 4, g[2], g[1] + 4)).getBlock()
                        == net.minecraft.world.level.block.Blocks.SHORT_GRASS) grassLeft++;
            }
            DDAutotest.log("LEGEND grove {}: of {} trunks x4: oak logs left {}, debarked (stripped logs) {}, gone {} | "
                    + "top leaves left {} of {} | grass tufts left {} of {}",
                    when, GROVE.size(), logs, stripped, gone, leaves, GROVE.size(), grassLeft, grass);
        });
    }

    // ---- the scenes -----------------------------------------------------

    /** Moore: at its peak, framed from far and close, with the ground checked before and after. */
    private static void mooreScene() {
        // Kind numbers 3 to 7 in the scenes line up with the label table in names, where 3 is
        // "Moore".
        int k = 3;
        begin("moore", BASE_X, true);
        DDAutotest.step("moore: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado moore 260"));
        // The settle step reports first and then sets the life, so "just formed" shows the natural
        // lifetime and setLife logs it before replacing it.
        DDAutotest.step("moore: settle", 100, () -> {
            report("just formed", k);
            setLife(k, 3000);
        });
        // The ground is sampled before skipToPeak, so the after report shows only what the
        // peak-strength tornado did.
        DDAutotest.step("moore: ground before", 2, () -> groundReport("before", 120));
        DDAutotest.step("moore: peak", 5, () -> skipToPeak(k));
        DDAutotest.step("moore: 380", 10, () -> view(k, 380.0D, 30.0D, 45.0D));
        DDAutotest.step("moore: 380 shot", 200, () -> {
            report("at its peak, from 380", k);
            DDAutotest.shot("legend_moore_380");
        });
        DDAutotest.step("moore: 260", 10, () -> view(k, 260.0D, 20.0D, 40.0D));
        DDAutotest.step("moore: 260 shot", 100, () -> {
            report("at its peak, from 260", k);
            DDAutotest.shot("legend_moore_260");
        });
        // n is copied so each lambda captures its own value; the labels count 3 s for each 60-step
        // wait, from t+3s to t+18s.
        for (int i = 1; i <= 6; i++) {
            int n = i;
            DDAutotest.step("moore: log " + n, 60, () -> report("t+" + (n * 3) + "s", k));
        }
        DDAutotest.step("moore: ground after", 2, () -> groundReport("after about 30 s", 120));
        DDAutotest.step("moore: end", 20, () -> {
            DDAutotest.cmd("disasters clear");
            // Only the scenes that added forceloads drop them here; begin also removes all
            // forceloads at the start of the next scene.
            DDAutotest.cmd("forceload remove all");
        });
    }

    /** Jarrell: reported for about 80 s, with a grove planted around its start. */
    private static void jarrellScene() {
        int k = 4;
        begin("jarrell", BASE_X + 10_000, true);
        DDAutotest.step("jarrell: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado jarrell 120"));
        DDAutotest.step("jarrell: settle", 40, () -> {
            report("just formed", k);
            setLife(k, 4200);
        });
        // Planted after setLife, so the grove is centred on the tornado's recorded start.
        DDAutotest.step("jarrell: grove", 2, DDAutotest6Legends::plantGrove);
        DDAutotest.step("jarrell: ground before", 5, () -> {
            groundReport("before", 120);
            groveReport("before");
        });
        DDAutotest.step("jarrell: 300", 10, () -> view(k, 300.0D, 20.0D, 40.0D));
        // 26 logs at 3 s each reach t+78s, the "about 80 s" of the final reports. Screenshots are
        // taken at 9 s and 72 s.
        for (int i = 1; i <= 26; i++) {
            int n = i;
            DDAutotest.step("jarrell: log " + n, 60, () -> {
                // Re-framing before each report follows the vortex as it moves.
                view(k, 300.0D, 20.0D, 40.0D);
                report("t+" + (n * 3) + "s", k);
                if (n == 3 || n == 24) {
                    DDAutotest.shot("legend_jarrell_" + (n * 3) + "s");
                }
            });
        }
        DDAutotest.step("jarrell: ground after", 2, () -> {
            groundReport("after about 80 s", 120);
            groveReport("after about 80 s");
        });
        DDAutotest.step("jarrell: end", 20, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("forceload remove all");
        });
    }

    /** Joplin: watched before and after its age jumps to 0.28 of its life. */
    private static void joplinScene() {
        int k = 5;
        begin("joplin", BASE_X + 20_000, false);
        DDAutotest.step("joplin: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado joplin 800"));
        DDAutotest.step("joplin: settle", 100, () -> {
            report("just formed", k);
            setLife(k, 3600);
        });
        DDAutotest.step("joplin: 400", 10, () -> view(k, 400.0D, 30.0D, 40.0D));
        // Four logs before the jump, with a screenshot at 9 s, give a baseline for comparison
        // after skipTo.
        for (int i = 1; i <= 4; i++) {
            int n = i;
            DDAutotest.step("joplin: before " + n, 60, () -> {
                view(k, 400.0D, 30.0D, 40.0D);
                report("before the jump, t+" + (n * 3) + "s", k);
                if (n == 3) {
                    DDAutotest.shot("legend_joplin_before");
                }
            });
        }
        // Joplin's life is 3600, so the lead jumps to at least age 1008.
        DDAutotest.step("joplin: skip", 5, () -> skipTo(k, 0.28D));
        // 18 logs cover 54 s after the jump, with screenshots at 9 s and 54 s.
        for (int i = 1; i <= 18; i++) {
            int n = i;
            DDAutotest.step("joplin: jump " + n, 60, () -> {
                view(k, 400.0D, 30.0D, 40.0D);
                report("jump, t+" + (n * 3) + "s", k);
                if (n == 3 || n == 18) {
                    DDAutotest.shot("legend_joplin_" + (n * 3) + "s");
                }
            });
        }
        DDAutotest.step("joplin: end", 20, () -> DDAutotest.cmd("disasters clear"));
    }

    /** Pilger: the vortices together, then near the end of their lives. */
    private static void pilgerScene() {
        int k = 6;
        begin("pilger", BASE_X + 30_000, false);
        DDAutotest.step("pilger: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado pilger 800"));
        DDAutotest.step("pilger: settle", 100, () -> {
            report("just formed", k);
            setLife(k, 4000);
        });
        DDAutotest.step("pilger: 450", 10, () -> view(k, 450.0D, 35.0D, 45.0D));
        // 14 logs at 3 s cover 42 s while both vortices are young; the twin line in report tracks
        // their spacing.
        for (int i = 1; i <= 14; i++) {
            int n = i;
            DDAutotest.step("pilger: log " + n, 60, () -> {
                view(k, 450.0D, 35.0D, 45.0D);
                report("together, t+" + (n * 3) + "s", k);
                if (n == 2 || n == 10) {
                    DDAutotest.shot("legend_pilger_" + (n * 3) + "s");
                }
            });
        }
        // At 0.60 of the lead's 4000 ticks the lead reaches 2400 and the second vortex 1900,
        // against a second life of 3200.
        DDAutotest.step("pilger: skip", 5, () -> skipTo(k, 0.60D));
        for (int i = 1; i <= 16; i++) {
            int n = i;
            DDAutotest.step("pilger: end game " + n, 60, () -> {
                view(k, 450.0D, 35.0D, 45.0D);
                report("near the end, t+" + (n * 3) + "s", k);
                if (n == 16) {
                    DDAutotest.shot("legend_pilger_one_roped_out");
                }
            });
        }
        DDAutotest.step("pilger: end", 20, () -> DDAutotest.cmd("disasters clear"));
    }

    /** The tri-state storm: followed for 150 s, with its distance from the start and from the world border. */
    private static void triStateScene() {
        int k = 7;
        begin("tristate", BASE_X + 40_000, false);
        DDAutotest.step("tristate: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado tristate 800"));
        DDAutotest.step("tristate: settle", 100, () -> {
            report("just formed", k);
            setLife(k, 6000);
        });
        // Steps of 100 labelled 5 s apart reach t+150s, with screenshots at 20, 75 and 140 s.
        for (int i = 1; i <= 30; i++) {
            int n = i;
            DDAutotest.step("tristate: log " + n, 100, () -> {
                view(k, 330.0D, 25.0D, 30.0D);
                report("t+" + (n * 5) + "s", k);
                DDAutotest.server(p -> {
                    List<com.miredor.disasters.sim.model.TornadoState> list = mains(com.miredor.disasters.sim.WeatherManager.get(p.level()), k);
                    // Returns quietly once the tornado has died, since report has already logged
                    // that.
                    if (list.isEmpty()) return;
                    com.miredor.disasters.sim.model.TornadoState t = list.get(0);
                    net.minecraft.world.level.border.WorldBorder border = p.level().getWorldBorder();
                    // The smallest of the four distances to the border's sides, so it warns
                    // whichever edge the track nears first.
                    double edge = Math.min(Math.min(t.x - border.getMinX(), border.getMaxX() - t.x),
                            Math.min(t.z - border.getMinZ(), border.getMaxZ() - t.z));
                    DDAutotest.log("LEGEND tristate t+{}s: track so far {} blocks from where it began ({} {}), {} blocks from the world border",
                            n * 5, f0(Math.hypot(t.x - startX, t.z - startZ)), f0(startX), f0(startZ), f0(edge));
                });
                if (n == 4 || n == 15 || n == 28) {
                    DDAutotest.shot("legend_tristate_" + (n * 5) + "s");
                }
            });
        }
        DDAutotest.step("tristate: end", 20, () -> {
            // Night vision is restored here and at the end of the rolls scene, because begin
            // removes it at the start of each scene.
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ---- the natural rolls ----

    private static com.miredor.disasters.sim.Atmosphere.Sample sample(boolean forest, float temperature, double steer) {
        // Only temperature, the forest flag and the steering wind vary between places. Steering is
        // along +x only, with steerV at zero.
        com.miredor.disasters.sim.Atmosphere.Sample env = new com.miredor.disasters.sim.Atmosphere.Sample();
        env.climate = new com.miredor.disasters.sim.Atmosphere.Climate(temperature, 0.40F, false, false, false,
                false, false, false, false, false, false, false, false, false, forest, 70);
        env.steerU = steer;
        env.steerV = 0.0D;
        return env;
    }

    private static String names(int[] counts) {
        StringBuilder sb = new StringBuilder();
        // Indexed by kind. The loop starts at 2, so slot 1 is never printed, and slot 0 holds
        // every roll that returned no legend.
        String[] label = { "none", "-", "El Reno", "Moore", "Jarrell", "Joplin", "Pilger", "Tri-State" };
        for (int i = 2; i < counts.length; i++) {
            sb.append(label[i]).append(' ').append(counts[i]).append(", ");
        }
        sb.append("no legend ").append(counts[0]);
        return sb.toString();
    }

    private static void rollsScene() {
        // The whole run happens inside one server step, and it changes the live server config.
        DDAutotest.step("rolls: run", 20, () -> DDAutotest.server(p -> {
            com.miredor.disasters.config.DDConfig.Server cfg = com.miredor.disasters.config.DDConfig.SERVER;
            // The current settings are kept so the finally block can put them back even if a roll
            // throws.
            boolean toggle = cfg.legendaryTornadoes.get();
            double chance = cfg.legendaryChance.get();
            // Label, environment and whether the storm is pouring, for each place.
            Object[][] places = {
                    { "plains, ordinary storm (12 m/s)", sample(false, 0.8F, 12.0D), false },
                    { "plains, pouring storm (12 m/s)", sample(false, 0.8F, 12.0D), true },
                    { "savanna, slow storm (6 m/s)", sample(false, 2.0F, 6.0D), false },
                    { "plains, fast storm (22 m/s)", sample(false, 0.8F, 22.0D), false },
                    { "forest, ordinary storm (12 m/s)", sample(true, 0.7F, 12.0D), false },
                    { "forest, pouring storm (12 m/s)", sample(true, 0.7F, 12.0D), true },
                    { "forest, fast storm (22 m/s)", sample(true, 0.7F, 22.0D), false },
            };
            // Each block below sets the toggle and chance it needs before rolling.
            try {
                // Toggle on, chance 1: every place.
                cfg.legendaryTornadoes.set(true);

                cfg.legendaryChance.set(1.0D);
                for (Object[] place : places) {
                    int[] counts = new int[8];
                    // Every place uses the same seed, so differences between places come from the
                    // environment and the storm flag, not from the random sequence.
                    RandomSource r = RandomSource.create(20260514L);
                    com.miredor.disasters.sim.model.SystemState storm = new com.miredor.disasters.sim.model.SystemState();
                    // place[2] decides whether the pouring (high-precipitation) flag is set on the
                    // storm passed to each roll.
                    storm.set(com.miredor.disasters.sim.model.SystemState.FLAG_HIGH_PRECIP, (Boolean) place[2]);
                    for (int i = 0; i < 2000; i++) {
                        int kind = com.miredor.disasters.sim.TornadoLogic.naturalLegend(
                                (com.miredor.disasters.sim.Atmosphere.Sample) place[1], storm, true, r);
                        // A negative kind is counted in slot 0, the "no legend" total.
                        counts[Math.max(0, kind)]++;
                    }
                    DDAutotest.log("LEGEND rolls, toggle on, chance 1.0, {} (2000 rolls): {}", place[0], names(counts));
                }

                // The default chance, on plains and in forest.
                cfg.legendaryChance.set(0.05D);
                // e is 0 for plains and 1 for forest; seeds 77 and 78 keep the two series separate
                // and repeatable.
                for (int e = 0; e < 2; e++) {
                    int[] counts = new int[8];
                    RandomSource r = RandomSource.create(77L + e);
                    com.miredor.disasters.sim.model.SystemState storm = new com.miredor.disasters.sim.model.SystemState();
                    for (int i = 0; i < 2000; i++) {
                        int kind = com.miredor.disasters.sim.TornadoLogic.naturalLegend(
                                sample(e == 1, 0.8F, 12.0D), storm, true, r);
                        counts[Math.max(0, kind)]++;
                    }
                    DDAutotest.log("LEGEND rolls, toggle on, default chance 0.05, {} (2000 rolls): {}", e == 1 ? "forest" : "plains", names(counts));
                }

                // The toggle off, with the chance at 1.
                cfg.legendaryTornadoes.set(false);
                cfg.legendaryChance.set(1.0D);
                // Same plains-and-forest pair as above, with seeds 99 and 100, so the toggle can
                // be compared against the chance-1 counts.
                for (int e = 0; e < 2; e++) {
                    int[] counts = new int[8];
                    RandomSource r = RandomSource.create(99L + e);
                    com.miredor.disasters.sim.model.SystemState storm = new com.miredor.disasters.sim.model.SystemState();
                    for (int i = 0; i < 2000; i++) {
                        int kind = com.miredor.disasters.sim.TornadoLogic.naturalLegend(
                                sample(e == 1, 0.8F, 12.0D), storm, true, r);
                        counts[Math.max(0, kind)]++;
                    }
                    DDAutotest.log("LEGEND rolls, legendaryTornadoes=false, chance 1.0, {} (2000 rolls): {}", e == 1 ? "forest" : "plains", names(counts));
                }

                // No room for a second tornado, with the toggle on and the chance at 1.
                cfg.legendaryTornadoes.set(true);
                int[] counts = new int[8];
                RandomSource r = RandomSource.create(5L);
                for (int i = 0; i < 2000; i++) {
                    // A fresh SystemState each roll, with the third argument false, while all
                    // other settings match the plains chance-1 case.
                    counts[Math.max(0, com.miredor.disasters.sim.TornadoLogic.naturalLegend(
                            sample(false, 0.8F, 12.0D), new com.miredor.disasters.sim.model.SystemState(), false, r))]++;
                }
                DDAutotest.log("LEGEND rolls, toggle on, chance 1.0, plains with no room for a second tornado (2000 rolls): {}", names(counts));
            } finally {
                // Restores both settings whether the rolls finished or threw, so later steps and
                // play see the configured values.
                cfg.legendaryTornadoes.set(toggle);
                cfg.legendaryChance.set(chance);
                DDAutotest.log("LEGEND rolls: settings restored (legendaryTornadoes {}, legendaryChance {})", toggle, chance);
            }
        }));

        DDAutotest.step("rolls: end", 20, () -> DDAutotest.cmd("effect give @s night_vision 99999 0 true"));
    }
}
