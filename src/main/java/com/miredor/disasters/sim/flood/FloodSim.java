package com.miredor.disasters.sim.flood;

import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chunk-tiled flood simulation for one SystemState: streams tiles from loaded
 * chunks, picks a source cell near the centre and steps the {@link FloodGrid}.
 * Water of tiles whose chunks unload is parked until they load again.
 */
public final class FloodSim {
    /**
     * More than this many solid blocks in a row end a column scan, so a run of 5 stops it.
     */
    private static final int MAX_ROOF = 4;
    /** Ceiling value of a layer open to the sky. */
    private static final int NO_CEIL = 1073741823;
    /** Real water level of a layer without source water. */
    private static final int NO_WATER = -536870912;

    public final int id;
    final FloodGrid grid;
    final int interval;
    final double midX, midZ, domain, length;
    final boolean flash;
    int top, bottom;
    boolean sourceSet;
    float base;
    int srcX, srcZ;
    // Chunks whose tiles must be rescanned.
    final LongOpenHashSet rescan = new LongOpenHashSet();
    final Long2ObjectOpenHashMap<float[]> parked = new Long2ObjectOpenHashMap<>();
    private LongSet poured = LongSets.EMPTY_SET;
    private final Long2IntOpenHashMap retryAt = new Long2IntOpenHashMap();
    private int age;
    private int sinkVersion = -1;
    /** Time spent ticking and number of ticks. */
    long nanos; int ticks;

    FloodSim(SystemState s, int seaLevel, int minY) {
        this.id = s.id;
        this.flash = s.has(2048);
        // Smaller floods use finer 2-block cells and step more often.
        int c = s.length <= 150f ? 2 : 4;
        this.interval = c == 2 ? 2 : 4;
        this.midX = s.x;
        this.midZ = s.z;
        this.length = s.length;
        // For example, a length of 100 gives a domain radius of 146 blocks.
        this.domain = s.length * 1.3 + 16;
        // interval * 0.05 is the step length in seconds at 20 ticks per second: 0.1 for 2-block
        // cells, 0.2 for 4-block cells.
        this.grid = new FloodGrid(c, interval * 0.05f, this::outsideDomain);
        grid.midX = midX;
        grid.midZ = midZ;
        // Three blocks of headroom above the higher of p2 and sea level plus p1; for example, p2
        // 62, sea 63 and p1 5 give ceil(68) + 3 = 71.
        this.top = (int) Math.ceil(Math.max(s.p2, seaLevel) + s.p1) + 3;
        // Scans reach 40 blocks below the lower of p2 and sea level, but never below minY.
        this.bottom = Math.max(minY, (int) Math.floor(Math.min(s.p2, seaLevel)) - 40);
        int r = searchRadius() + 16;
        // Math.floor keeps negative coordinates on the right tile: x -37 gives tile -3, not -2.
        for (int tz = (int) Math.floor((midZ - r) / 16); tz <= (int) Math.floor((midZ + r) / 16); tz++)
            for (int tx = (int) Math.floor((midX - r) / 16); tx <= (int) Math.floor((midX + r) / 16); tx++)
                grid.wanted.add(FloodTile.pack(tx, tz));
    }

    /** Radius around the centre searched for a source cell. */
    private int searchRadius() { return grid.c == 2 ? 16 : 24; }

    /** Whether a tile's centre lies outside the flood's circular domain. */
    private boolean outsideDomain(int tx, int tz) {
        double cx = tx * 16 + 8 - midX;
        double cz = tz * 16 + 8 - midZ;
        // The 11-block margin is close to a tile's half-diagonal (8√2 ≈ 11.3), so a tile whose
        // centre lies just outside the domain is still kept.
        return cx * cx + cz * cz > (domain + 11) * (domain + 11);
    }

    public FloodGrid grid() { return grid; }

    /** Tile cell size. */
    public int cellSize() { return grid.c; }

    /** Advances the flood by one server tick. */
    void tick(ServerLevel level, SystemState s, long deadline) {
        long t0 = System.nanoTime();
        age++;
        if (age % 20 == 0) {
            unloadGone(level);
            grid.refreshOutfalls();
        }
        StormDrains drains = StormDrains.of(level);
        // sinkVersion starts at -1, so the first tick applies sinks to every tile unless version()
        // itself returns -1.
        if (drains.version() != sinkVersion) {
            sinkVersion = drains.version();
            // Drains changed: re-apply sinks to every tile.
            for (FloodTile t : grid.tiles()) {
                t.clearSinks();
                if (drains.addSinks(t)) grid.touch(t);
            }
        }
        // Rescan at most two queued tiles, then build new tiles with the rest.
        int builds = 0;
        LongIterator it1 = rescan.iterator();
        while (it1.hasNext() && builds < 2) {
            long key = it1.nextLong();
            // The key is dropped even when its tile or chunk is missing; it is not queued again.
            it1.remove();
            FloodTile t = grid.tile(key);
            net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkKeys.x(key), ChunkKeys.z(key));
            if (t == null || chunk == null) continue;
            scan(level, chunk, t);
            grid.refresh(t);
            markSources(t);
            builds++;
        }
        // The scan budget is shared, so rescans and builds total at most two per tick.
        build(level, 2 - builds);
        if (!sourceSet) chooseSource(s);
        // Loss ramps up over the last 45% of the lifetime.
        double fall = Noise.clamp((s.age - s.lifetime * 0.55) / Math.max(1, s.lifetime * 0.45), 0, 1);
        // Stage is NaN until a source exists.
        grid.stage = sourceSet ? base + s.p1 * s.intensity : Float.NaN;
        grid.loss = (float) (0.0012 + 0.08 * fall * fall);
        grid.reach = (float) Fields.floodReach(s);
        // Step on the interval, or while the grid is in the middle of a step.
        if (sourceSet && (age % interval == 0 || grid.stepping())) grid.work(deadline);
        nanos += System.nanoTime() - t0;
        ticks++;
    }

    /** Builds up to {@code max} wanted tiles whose chunks are loaded; tiles of
     * unloaded chunks are retried after 40 ticks. */
    private void build(ServerLevel level, int max) {
        if (grid.wanted.isEmpty()) return;
        it.unimi.dsi.fastutil.longs.LongArrayList tried = new it.unimi.dsi.fastutil.longs.LongArrayList();
        int built = 0;
        // Keys are collected first because the second loop removes them from wanted, which must
        // not happen while iterating it; at most 24 are considered per call.
        for (LongIterator it = grid.wanted.iterator(); it.hasNext() && tried.size() < 24; ) {
            long k = it.nextLong();
            // Keys never tried have no retry time and default to 0, so they qualify at once.
            if (retryAt.getOrDefault(k, 0) <= age) tried.add(k);
        }
        for (int i = 0; i < tried.size() && built < max; i++) {
            long k = tried.getLong(i);
            int tx = ChunkKeys.x(k), tz = ChunkKeys.z(k);
            if (outsideDomain(tx, tz)) { grid.wanted.remove(k); continue; }
            net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(tx, tz);
            if (chunk == null) { retryAt.put(k, age + 40); continue; }
            retryAt.remove(k);
            FloodTile t = new FloodTile(tx, tz, grid.c);
            scan(level, chunk, t);
            float[] back = parked.remove(k);
            grid.add(t);
            // Sinks go on here because the drain-version check in tick only covers tiles that
            // already exist.
            StormDrains.of(level).addSinks(t);
            if (back != null) // restore parked water, clamped to the column's room
                for (int j = 0; j < Math.min(back.length, t.cells()); j++)
                    if (t.usable(j)) t.setDepth(j, Math.min(back[j], Math.max(0, t.ceil[j] - t.floor[j])));
            markSources(t);
            built++;
        }
    }

    /** Removes tiles whose chunks unloaded, parking their water until they load
     * again. */
    private void unloadGone(ServerLevel level) {
        List<FloodTile> gone = new ArrayList<>();
        // Tiles are collected first so the grid is not modified while its tiles are being
        // iterated.
        for (FloodTile t : grid.tiles()) if (!level.hasChunk(t.tx, t.tz)) gone.add(t);
        for (FloodTile t : gone) {
            if (t.wetMask != 0L || anyWater(t)) {
                float[] d = new float[t.cells()];
                // Depths are copied because the tile itself is discarded by grid.remove.
                for (int i = 0; i < d.length; i++) d[i] = t.h[i];
                parked.put(t.key, d);
            }
            grid.remove(t);
            grid.wanted.add(t.key); // rebuilt and refilled once loaded again
        }
    }

    private static boolean anyWater(FloodTile t) {
        // Depths of 0.02 or less count as dry.
        for (int i = 0; i < t.cells(); i++) if (t.h[i] > 0.02f) return true;
        return false;
    }

    /** Picks the lowest-scoring usable cell within the search radius as the
     * source. Non-flash floods prefer cells with existing water. */
    private void chooseSource(SystemState s) {
        int r = searchRadius();
        for (int tz = (int) Math.floor((midZ - r) / 16); tz <= (int) Math.floor((midZ + r) / 16); tz++)
            for (int tx = (int) Math.floor((midX - r) / 16); tx <= (int) Math.floor((midX + r) / 16); tx++) {
                long key = FloodTile.pack(tx, tz);
                // Wait for nearby tiles to be built, for at most 200 ticks.
                if (grid.tile(key) == null && grid.wanted.contains(key) && age < 200) return;
            }
        double bestScore = Double.MAX_VALUE;
        float bestLevel = 0;
        double bestX = 0, bestZ = 0;
        int c = grid.c;
        for (FloodTile t : grid.tiles()) {
            if (t.nearDist > r + 16) continue;
            for (int i = 0; i < t.cells(); i++) {
                if (!t.usable(i)) continue;
                double cx = t.tx * 16 + (i % t.n) * c + c * 0.5;
                double cz = t.tz * 16 + (i / t.n) * c + c * 0.5;
                double d = Math.sqrt((cx - midX) * (cx - midX) + (cz - midZ) * (cz - midZ));
                if (d > r) continue;
                // This is false only for NaN, so river means the cell has a real water level.
                boolean river = t.real[i] == t.real[i];
                float level = river ? Math.max(t.real[i], t.floor[i]) : t.floor[i];
                // Lower scores win. Non-flash floods add 60 to dry cells: a dry cell at level 64
                // and distance 10 scores 92.5, a river cell at 70 and distance 20 scores 36.
                double score = flash ? level + d * 0.02 : (river ? 0 : 60) + level * 0.5 + d * 0.05;
                if (score < bestScore) { bestScore = score; bestLevel = level; bestX = cx; bestZ = cz; }
            }
        }
        if (bestScore == Double.MAX_VALUE) return; // retry as chunks load
        sourceSet = true;
        base = bestLevel;
        srcX = (int) Math.floor(bestX);
        srcZ = (int) Math.floor(bestZ);
        // The chosen base is written back into p2 of the state.
        s.p2 = base;
        // Tiles built before the source existed are marked now.
        for (FloodTile t : grid.tiles()) markSources(t);
    }

    /** Marks usable cells near the source, at most slightly above the base
     * level, as source cells. */
    private void markSources(FloodTile t) {
        if (!sourceSet) return;
        int c = grid.c;
        // For example, 2-block cells and length 100 give a radius of 10 blocks.
        double r = c * 2.5 + length * 0.05;
        // Tiles whose centre is farther than 8 + r on either axis cannot hold a cell in range, so
        // they are skipped.
        if (Math.abs(t.tx * 16 + 8 - srcX) > 8 + r || Math.abs(t.tz * 16 + 8 - srcZ) > 8 + r) return;
        for (int i = 0; i < t.cells(); i++) {
            double cx = t.tx * 16 + (i % t.n) * c + c * 0.5;
            double cz = t.tz * 16 + (i / t.n) * c + c * 0.5;
            boolean river = t.real[i] == t.real[i];
            float level = river ? Math.max(t.real[i], t.floor[i]) : t.floor[i];
            // Every cell is rewritten, clearing marks that no longer qualify; the + 0.5 measures
            // from the centre of the source block.
            t.source[i] = t.usable(i) && Math.hypot(cx - srcX - 0.5, cz - srcZ - 0.5) <= r
                    && level <= base + 0.6f;
        }
    }

    /** Scans a loaded chunk's blocks into the tile's column layers. */
    void scan(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk, FloodTile t) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x0 = t.tx * 16, z0 = t.tz * 16;
        int maxY = level.getMaxY();
        // Water poured by floods does not count as real water.
        poured = com.miredor.disasters.disaster.FloodWater.pouredWater(level);
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int col = z * 16 + x;
            int topY = Math.min(maxY, chunk.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            column(chunk, p, x0 + x, z0 + z, topY, t, col);
        }
    }

    /** Walks one column downward and adds a layer for each watertight floor with
     * its ceiling and real water level. Stops at natural ground or after more
     * than MAX_ROOF solid blocks in a row. */
    private void column(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos.MutableBlockPos p,
                        int x, int z, int topY, FloodTile t, int col) {
        t.candCount[col] = 0;
        // The walk starts at the lower of the heightmap top and the flood top.
        int y = Math.min(topY, top);
        // A column that starts below bottom gets a single open layer at bottom.
        if (y < bottom) { t.addLayer(col, bottom, NO_CEIL, NO_WATER); return; }
        BlockState st = chunk.getBlockState(p.set(x, y, z));
        boolean air = !FloodWater.watertight(st, chunk, p);
        int ceil = NO_CEIL;
        int real = air && realWater(st, x, y, z) ? y + 1 : NO_WATER;
        int run = 0; // consecutive solid blocks
        if (!air) {
            // A solid top block at exactly top gets no layer above it.
            if (y < top) t.addLayer(col, y + 1, NO_CEIL, NO_WATER);
            run = 1;
            if (natural(st)) return; // natural ground ends the column
        }
        for (y--; y >= bottom; y--) {
            st = chunk.getBlockState(p.set(x, y, z));
            boolean passable = !FloodWater.watertight(st, chunk, p);
            if (air) {
                if (passable) {
                    // Only the highest source water in an air run sets the real level.
                    if (real == NO_WATER && realWater(st, x, y, z)) real = y + 1;
                    continue;
                }
                // The floor is the top of this solid block; the ceiling is the bottom of the solid
                // run above, or NO_CEIL under open sky.
                t.addLayer(col, y + 1, ceil, real);
                air = false;
                run = 1;
                if (natural(st)) return;
                continue;
            }
            if (passable) {
                // A gap below a solid run starts a new room under that ceiling.
                air = true;
                ceil = y + 1;
                real = realWater(st, x, y, z) ? y + 1 : NO_WATER;
                continue;
            }
            run++;
            if (run > MAX_ROOF || natural(st)) return;
        }
        // An air run that reaches bottom gets a layer floored at bottom.
        if (air) t.addLayer(col, bottom, ceil, real);
    }

    /** Source water that was not poured by a flood. */
    private boolean realWater(BlockState st, int x, int y, int z) {
        return st.getFluidState().is(FluidTags.WATER) && st.getFluidState().isSource()
                && (poured.isEmpty() || !poured.contains(net.minecraft.core.BlockPos.asLong(x, y, z)));
    }

    /** Natural terrain blocks that end a column scan. */
    static boolean natural(BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.DIRT) || s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)
                || s.is(net.minecraft.tags.BlockTags.SAND)
                || s.is(net.minecraft.tags.BlockTags.TERRACOTTA)
                || s.is(net.minecraft.tags.BlockTags.LOGS)
                || s.is(net.minecraft.tags.BlockTags.BASE_STONE_NETHER) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.CLAY) || s.is(Blocks.SANDSTONE)
                || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.ICE)
                || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.BEDROCK)
                || s.is(Blocks.MUD);
    }

    /** Saves the source and the depths of wet loaded tiles and parked tiles. */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putInt("top", top);
        tag.putInt("bottom", bottom);
        tag.putBoolean("sourceSet", sourceSet);
        tag.putFloat("base", base);
        tag.putInt("srcX", srcX);
        tag.putInt("srcZ", srcZ);
        ListTag tiles = new ListTag();
        for (FloodTile t : grid.tiles()) {
            // Unlike unloadGone, wetMask is not checked here; only depths above 0.02 are saved.
            if (!anyWater(t)) continue;
            float[] d = new float[t.cells()];
            for (int i = 0; i < d.length; i++) d[i] = t.h[i];
            tiles.add(tileTag(t.key, d));
        }
        for (var e : parked.long2ObjectEntrySet()) tiles.add(tileTag(e.getLongKey(), e.getValue()));
        tag.put("tiles", tiles);
        return tag;
    }

    /** Packs depths as 16-bit values in 1/256 blocks, two per int. */
    private static CompoundTag tileTag(long key, float[] d) {
        CompoundTag t = new CompoundTag();
        t.putLong("k", key);
        int[] p = new int[(d.length + 1) / 2];
        for (int i = 0; i < d.length; i++) {
            // Depths are clamped to 0..65535 steps of 1/256 block, about 256 blocks at most; a
            // depth of 1.5 stores 384.
            int v = Math.max(0, Math.min(65535, Math.round(d[i] * 256)));
            // Even indices use the low 16 bits and odd indices the high 16 bits, so 5 depths take
            // 3 ints.
            p[i / 2] |= i % 2 == 0 ? v : v << 16;
        }
        t.putIntArray("d", p);
        // The count is stored because an odd count leaves the last int half used.
        t.putInt("n", d.length);
        return t;
    }

    /**
     * All saved tiles are parked and queued, not built, so their water returns once their chunks
     * load; id is not read back.
     */
    void load(CompoundTag tag) {
        top = tag.getIntOr("top", top);
        bottom = tag.getIntOr("bottom", bottom);
        sourceSet = tag.getBooleanOr("sourceSet", false);
        base = tag.getFloatOr("base", 0);
        srcX = tag.getIntOr("srcX", 0);
        srcZ = tag.getIntOr("srcZ", 0);
        for (net.minecraft.nbt.Tag e : tag.getListOrEmpty("tiles")) {
            if (!(e instanceof CompoundTag t)) continue;
            int n = t.getIntOr("n", 0);
            int[] p = t.getIntArray("d").orElse(new int[0]);
            float[] d = new float[n];
            // Depths missing from a shorter array stay 0.
            for (int i = 0; i < n && i / 2 < p.length; i++)
                d[i] = ((i % 2 == 0 ? p[i / 2] : p[i / 2] >>> 16) & 0xFFFF) / 256f;
            long key = t.getLongOr("k", 0L);
            parked.put(key, d);
            grid.wanted.add(key); // rebuilt and refilled when the chunk loads
        }
    }

    /** Decodes packed tile coordinates. */
    static final class ChunkKeys {
        private ChunkKeys() { }

        /**
         * The low 32 bits hold x and the high 32 bits hold z.
         */
        static int x(long k) { return (int) k; }

        static int z(long k) { return (int) (k >>> 32); }
    }

}
