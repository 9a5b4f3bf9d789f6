/*
 * Lowers the sea around players while a tsunami draws the water back, and refills it afterwards.
 * Each tick, tick looks for an active tsunami system and checks the drawback config flag. restore
 * always runs first, so cells whose water has come back are refilled; dry then runs only while the
 * drawback is on. Both work on the per-level Dried record, whose list and set hold every removed
 * position and are saved with the level, so water taken out before a restart is still restored
 * after it.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Tsunami drawback: while a tsunami is active, water is removed from columns near players where the
 * sea level has been pulled down. Everything removed is recorded in {@code dried} (persistent) and
 * restored when the level comes back or the drawback ends.
 */
final class TsunamiDrawback {
    /**
     * Half the side of the square swept around each player, so the square is 192 by 192 columns,
     * 36864 in all.
     */
    private static final int RANGE = 96;
    /**
     * Column checks per tick; dry splits them evenly among the level's players.
     */
    private static final int COLUMNS_PER_TICK = 700;
    /**
     * Cap on water blocks removed per tick across all players, checked before each column starts.
     */
    private static final int BLOCKS_PER_TICK = 250;
    /**
     * Entries restore examines per tick; doubled when everything is being put back.
     */
    private static final int RESTORES_PER_TICK = 250;

    private TsunamiDrawback() {}

    /**
     * Persistent per-level record of dried cells. The list gives restore an indexable order for
     * its cursor and swap-removal, while the set rejects duplicates; add and removeAt keep both
     * holding the same positions. Only the list is saved, so restoreCursor and sweep start at zero
     * after a load.
     */
    static final class Dried extends SavedData {
        static final SavedDataType<Dried> TYPE = new SavedDataType<>(DynamicDisasters.id("tsunami_dried"),
                Dried::new, level -> CompoundTag.CODEC.xmap(Dried::load, Dried::save));

        final LongArrayList list = new LongArrayList();
        final LongOpenHashSet set = new LongOpenHashSet();
        /**
         * Index into list where restore resumes; it can point past the end after removals and is
         * wrapped to zero there.
         */
        int restoreCursor;
        /**
         * Offset into the column square, shared by all players, that dry advances once per tick.
         */
        int sweep;

        Dried(@Nullable ServerLevel level) {}

        /**
         * Returns the level's stored instance, creating an empty one the first time.
         */
        static Dried get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * Positions already recorded are ignored, so drying the same cell twice leaves one entry.
         */
        void add(long pos) {
            if (set.add(pos)) {
                list.add(pos);
                setDirty();
            }
        }

        /** Swap-remove entry at index (order is irrelevant for restoration). */
        void removeAt(int index) {
            // With [a, b, c], removeAt(0) pops c, drops a from the set and leaves [c, b];
            // removeAt(2) pops c and only drops it from the set.
            long last = list.removeLong(list.size() - 1);
            if (index < list.size()) {
                set.remove(list.getLong(index));
                list.set(index, last);
            } else {
                set.remove(last);
            }
            setDirty();
        }

        private static Dried load(CompoundTag tag) {
            Dried d = new Dried(null);
            // A missing array loads as empty; going through add rebuilds the set and drops
            // duplicates.
            for (long l : tag.getLongArray("dried").orElse(new long[0])) d.add(l);
            return d;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLongArray("dried", list.toLongArray());
            return tag;
        }
    }

    static void tick(ServerLevel level, WeatherManager m) {
        Dried dried = Dried.get(level);
        boolean tsunami = false;
        for (SystemState s : m.systems()) {
            if (s.kind == SystemKind.TSUNAMI && Tsunami.active(s)) {
                tsunami = true;
                break;
            }
        }
        boolean on = tsunami && DDConfig.SERVER.tsunamiDrawback.get();
        // With nothing recorded and no drawback, the per-tick work is skipped entirely.
        if (dried.list.isEmpty() && !on) return;

        // When the drawback is off, all is true and cells are refilled whatever the water level.
        restore(level, m, dried, !on);
        if (on) dry(level, m, dried);
    }

    /** Re-place dried water where the rising level has come back past it, or everywhere when {@code all}. */
    private static void restore(ServerLevel level, WeatherManager m, Dried dried, boolean all) {
        int sea = level.getSeaLevel();
        int budget = all ? RESTORES_PER_TICK * 2 : RESTORES_PER_TICK;
        int checked = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // checked counts examinations, not distinct entries, so a short list can be walked more
        // than once in a tick.
        while (checked < budget && !dried.list.isEmpty()) {
            if (dried.restoreCursor >= dried.list.size()) dried.restoreCursor = 0;
            int i = dried.restoreCursor;
            long l = dried.list.getLong(i);
            checked++;
            p.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            // Cells in unloaded chunks stay recorded and are retried once their chunk is loaded.
            if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) {
                dried.restoreCursor++;
                continue;
            }
            // NaN forces a refill; a NaN from the field is handled the same way.
            double w = all ? Double.NaN : Fields.seaWaterLevel(m, p.getX() + 0.5, p.getZ() + 0.5, sea);
            // Refill once the surface reaches the cell's centre: a cell at y 60 returns when the
            // level is 60.5 or higher.
            if (Double.isNaN(w) || w >= p.getY() + 0.5) {
                BlockState now = level.getBlockState(p);
                // Only air is replaced, so anything now in the emptied space stays, but the entry
                // is dropped either way.
                if (now.isAir()) {
                    level.setBlock(p, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                dried.removeAt(i); // re-examine the swapped-in entry at i
            } else {
                dried.restoreCursor++;
            }
        }
    }

    /** Remove water cells whose column sits above the pulled-down level. */
    private static void dry(ServerLevel level, WeatherManager m, Dried dried) {
        int sea = level.getSeaLevel();
        int side = RANGE * 2;
        int columns = side * side;
        int removed = 0;
        // Two players get 350 columns each; the max avoids dividing by zero when no player is
        // present.
        int per = COLUMNS_PER_TICK / Math.max(1, level.players().size());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (ServerPlayer player : level.players()) {
            // Corner of the player's square; every player uses the same sweep offset, so their
            // squares are walked in step.
            int px = player.getBlockX() - RANGE;
            int pz = player.getBlockZ() - RANGE;
            for (int n = 0; n < per && removed < BLOCKS_PER_TICK; n++) {
                // Row-major walk of the square: idx 200 is column 8 of row 1.
                int idx = (dried.sweep + n) % columns;
                int x = px + idx % side;
                int z = pz + idx / side;
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                double w = Fields.seaWaterLevel(m, x + 0.5, z + 0.5, sea);
                double ref = refLevel(m, sea);
                // Skip columns with no water level or one less than 0.3 below the reference, i.e.
                // not noticeably pulled down.
                if (Double.isNaN(w) || w > ref - 0.3) continue;
                // getChunkNow does not load chunks; a missing one is skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) continue;
                // A ref of 63.0 gives top 62, and so does a ref of 62.4.
                int top = (int) Math.ceil(ref) - 1; // highest y below the reference level
                // Only columns whose block just above the reference level is air.
                if (!chunk.getBlockState(p.set(x, top + 1, z)).isAir()) continue;
                for (int y = top; y >= level.getMinY(); y--) {
                    p.set(x, y, z);
                    BlockState st = chunk.getBlockState(p);
                    // Air gaps are passed over so the scan reaches water below them.
                    if (st.isAir()) continue;
                    // The scan stops at the first non-water block or at water whose centre lies at
                    // or below the lowered surface: with ref 63 and w 58.2 it clears y 62 down to
                    // 58 and stops at 57.
                    if (!st.is(Blocks.WATER)
                            || y + 0.5 <= w || st.getFluidState().isEmpty() || !st.getFluidState().is(FluidTags.WATER)) break;
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // Recorded right after removal so restore puts back exactly these cells.
                    dried.add(p.asLong());
                    removed++;
                }
            }
        }
        // Advances once per tick, not per player, and wraps within the square; one player covers
        // it in about 53 ticks (36864 / 700).
        dried.sweep = (dried.sweep + per) % Math.max(1, columns);
    }

    /**
     * Uses the p4 of the first tsunami system whose p4 is nonzero; otherwise falls back to the
     * level's sea level.
     */
    private static double refLevel(WeatherManager m, int sea) {
        for (SystemState s : m.systems()) {
            if (s.kind == SystemKind.TSUNAMI && s.p4 != 0) return s.p4;
        }
        return sea;
    }
}
