/*
 * Drives the water effects of floods, tsunamis and cyclone storm surges. tick first runs the
 * tsunami drawback, sends staged tsunami warnings and ticks the flood field, then checks whether
 * any water-producing system exists; if none does, it only drains previously placed water.
 * Otherwise, on every fourth game tick, blocks samples flooded surface cells near each player for
 * damage, and RealWater pours tracked source blocks when the config allows and drains those the
 * water has left. The placed set is saved with the level, so flood water from before a restart can
 * still be drained.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.damage.WindResistance;
import com.miredor.disasters.instrument.Warnings;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Water effects of floods, tsunamis and storm surges: tsunami warnings, block damage near players and,
 * optionally, real water blocks that are tracked so they can be drained again later.
 */
final class Water {
    private Water() {}

    static void tick(ServerLevel level, WeatherManager m) {
        TsunamiDrawback.tick(level, m);
        // Tsunami warnings, one per stage once its delay has passed.
        for (SystemState s : m.systems()) {
            if (s.kind != SystemKind.TSUNAMI) continue;
            for (int i = 0; i < 3; i++) {
                // Fires only on the tick whose age equals the stage delay, truncated, plus one, so
                // each of the three stages is announced when age reaches that value.
                if (s.age == (int) Tsunami.delay(s, i) + 1) Warnings.tsunami(level, s, i);
            }
        }

        m.floodField().tick(level, m);

        // Idle gate (cheap): without a flood, tsunami or cyclone storm surge there can be no standing water.
        boolean any = false;
        for (SystemState s : m.systems()) {
            if (s.kind == SystemKind.FLOOD || s.kind == SystemKind.TSUNAMI
                    || (s.kind == SystemKind.TROPICAL_CYCLONE && s.p3 > 25)) { any = true; break; }
        }
        RealWater real = RealWater.get(level);
        if (!any) {
            // Nothing active: only drain water placed earlier.
            if (!real.placed.isEmpty()) {
                // With no system active, the drain gets the full ops budget, twice its share while
                // systems are active.
                real.drain(level, m, DDConfig.SERVER.maxFloodOpsPerTick.get());
            }
            return;
        }

        int sea = level.getSeaLevel();
        RandomSource r = m.random();
        for (ServerPlayer p : level.players()) {
            // The time check does not depend on the player, so all sampling happens only on every
            // fourth game tick.
            if (level.getGameTime() % 4 != 0) continue;
            blocks(level, m, p, sea, r);
        }
        if (DDConfig.SERVER.realFloodWater.get()) {
            real.pour(level, m, DDConfig.SERVER.maxFloodOpsPerTick.get());
        }
        // Drain still runs while water is active, at half the budget but at least 2, so cells the
        // level has dropped below are cleared.
        real.drain(level, m, Math.max(2, DDConfig.SERVER.maxFloodOpsPerTick.get() / 2));
    }

    /** Apply water damage to a few random surface blocks near one player. */
    private static void blocks(ServerLevel level, WeatherManager m, ServerPlayer p, int sea, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        // The player's position picks the sample count; each sample then checks its own distance.
        boolean tsunami = tsunamiAt(m, p.getX(), p.getZ());
        // More samples near a tsunami.
        int samples = tsunami ? 24 : 6;
        for (int i = 0; i < samples; i++) {
            // Offsets are uniform in -24..24, a 49 by 49 square centred on the player.
            int x = p.getBlockX() + r.nextInt(49) - 24;
            int z = p.getBlockZ() + r.nextInt(49) - 24;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            double w = Fields.waterLevel(m, x + 0.5, z + 0.5, sea);
            if (Double.isNaN(w)) continue;
            // The heightmap gives the first y above the highest solid, non-leaf block, so pos is
            // the cell resting on the surface, usually air, fire or a plant.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Skip cells the water does not reach, e.g. top 64 with w 63.8.
            if (top > w) continue;
            BlockPos pos = new BlockPos(x, top, z);
            BlockState s = level.getBlockState(pos);
            // Submerged fire is put out whatever the damage settings and protection.
            if (s.is(BlockTags.FIRE)) { level.removeBlock(pos, false); continue; }
            boolean tsNear = tsunamiAt(m, x, z);
            // Near a tsunami only the tsunami setting counts; elsewhere any one of the flood or
            // surge settings enables damage.
            boolean damage = tsNear ? cfg.tsunamis.damage.get()
                    : cfg.flashFloods.damage.get() || cfg.riverFloods.damage.get() || cfg.stormSurge.get();
            if (!damage || Protection.areaProtected(level, pos)) continue;
            // Crops, flowers and short grass are washed away with drops.
            if ((s.is(BlockTags.CROPS) || s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS))
                    && !Protection.protectedBlock(level, pos, s)) {
                level.destroyBlock(pos, true);
            }
            if (tsNear) {
                // Close to the wave front, stronger blocks break and break more often.
                boolean wall = wallDistance(m, x, z) < 40;
                // Walks up through the flooded height, capped at 12: top 64 and w 67.3 give
                // min(12, 4.3), truncated to 4, so y 64 to 67.
                for (int dy = 0; dy < (int) Math.min(12, w - top + 1); dy++) {
                    BlockPos q = pos.above(dy);
                    BlockState qs = level.getBlockState(q);
                    if (qs.isAir() || Protection.protectedBlock(level, q, qs)) continue;
                    double base = WindResistance.base(qs);
                    // Within 40 blocks of the wave front, blocks with base resistance under 80
                    // break with chance 0.6; farther out, those under 50 break with chance 0.3.
                    if (base < (wall ? 80 : 50) && r.nextFloat() < (wall ? 0.6f : 0.3f)) {
                        // Drops are kept unless the debris mode is VANISH.
                        level.destroyBlock(q, cfg.debrisMode.get() != DDConfig.DebrisMode.VANISH);
                    }
                }
            }
        }
    }

    private static boolean tsunamiAt(WeatherManager m, double x, double z) {
        // Within 160 blocks of any tsunami's wave front counts as near; with no tsunami the
        // distance is MAX_VALUE and this is false.
        return wallDistance(m, x, z) < 160;
    }

    /** Smallest wave-front distance over all tsunamis; MAX_VALUE if none. */
    private static double wallDistance(WeatherManager m, double x, double z) {
        double best = Double.MAX_VALUE;
        for (SystemState s : m.systems()) {
            // Each tsunami is given the point's straight-line distance from its centre.
            if (s.kind == SystemKind.TSUNAMI) best = Math.min(best, Tsunami.wallDistance(s, m, Math.sqrt(s.distSq(x, z))));
        }
        return best;
    }

    /** Persistent record of water blocks placed by floods, so they can be drained again. */
    static final class RealWater extends SavedData {
        static final SavedDataType<RealWater> TYPE = new SavedDataType<>(DynamicDisasters.id("flood_water"),
                RealWater::new, level -> CompoundTag.CODEC.xmap(RealWater::load, RealWater::save));
        final LongOpenHashSet placed = new LongOpenHashSet();
        /**
         * Number of entries drain skips before resuming; it is not saved, so it starts at zero
         * after a load.
         */
        private int drainCursor;
        RealWater(@Nullable ServerLevel level) {}
        static RealWater get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
        private static RealWater load(CompoundTag t) {
            RealWater w = new RealWater(null);
            // A missing array loads as an empty set.
            for (long l : t.getLongArray("placed").orElse(new long[0])) w.placed.add(l);
            return w;
        }
        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLongArray("placed", placed.toLongArray());
            return t;
        }
        void pour(ServerLevel level, WeatherManager m, int budget) {
            RandomSource r = m.random();
            int sea = level.getSeaLevel();
            for (ServerPlayer p : level.players()) {
                // Each player gets up to budget attempts, and pouring stops once 20000 cells are
                // tracked.
                for (int i = 0; i < budget && placed.size() < 20000; i++) {
                    int x = p.getBlockX() + r.nextInt(41) - 20;
                    int z = p.getBlockZ() + r.nextInt(41) - 20;
                    // Snap to a 3-block grid.
                    x -= Math.floorMod(x, 3); z -= Math.floorMod(z, 3);
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    double w = Fields.waterLevel(m, x + 0.5, z + 0.5, sea);
                    if (Double.isNaN(w)) continue;
                    // MOTION_BLOCKING counts fluids, so top lies above any existing water and new
                    // water lands on its surface.
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    BlockPos pos = new BlockPos(x, top, z);
                    // Water is placed only where the level covers the whole cell, so with top 64
                    // it must be at least 65; occupied or protected cells are skipped.
                    if (top + 1 > w || !level.getBlockState(pos).isAir() || Protection.areaProtected(level, pos)) continue;
                    // UPDATE_CLIENTS alone does not notify neighbours; the position is tracked
                    // only when setBlock reports a change.
                    if (level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS)) { placed.add(pos.asLong()); setDirty(); }
                }
            }
        }

        void drain(ServerLevel level, WeatherManager m, int budget) {
            if (placed.isEmpty()) return;
            int sea = level.getSeaLevel();
            LongIterator it = placed.iterator();
            // Skips the entries kept by the last call; a cursor at or past the current size
            // restarts from the first entry.
            int kept = drainCursor < placed.size() ? drainCursor : 0;
            for (int i = 0; i < kept && it.hasNext(); i++) it.nextLong();
            int done = 0;
            // Only loaded positions count toward the limit of budget times four. Iteration
            // resumes where the previous call stopped.
            while (it.hasNext() && done < budget * 4) {
                long l = it.nextLong();
                BlockPos pos = BlockPos.of(l);
                // Unloaded cells are kept and raise the skip count without using budget.
                if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) { kept++; continue; }
                double w = Fields.waterLevel(m, pos.getX() + 0.5, pos.getZ() + 0.5, sea);
                done++;
                // The cell is kept while the water still reaches its centre; a NaN level means no
                // water here, and the cell is drained.
                if (!Double.isNaN(w) && !(w < pos.getY() + 0.5)) { kept++; continue; }
                // Water has receded below this cell: remove our source block if it is still there.
                if (level.getFluidState(pos).is(FluidTags.WATER) && level.getFluidState(pos).isSource()) {
                    // UPDATE_ALL notifies neighbours, unlike the placement in pour.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                // The entry is dropped even when the block was no longer a water source, so it is
                // not checked again.
                it.remove();
                setDirty();
            }
            // kept counts the surviving entries before the stop point, which the next call skips;
            // after a full pass the cursor resets to zero.
            drainCursor = it.hasNext() ? kept : 0;
        }
    }
}
