package com.miredor.disasters.damage;

import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * How much a position is exposed to the sky.
 *
 * <ul>
 *   <li>A weighted flood fill (radius 16) runs through passable blocks
 *       around the position. Solid blocks stop it; open doors, leaves,
 *       fences and similar let it through.</li>
 *   <li>Every reached block at or above its column's heightmap is a leak,
 *       weighted by how far (in traversal cost) it lies; the summed leak
 *       saturates smoothly into an exposure of 0..1.</li>
 * </ul>
 *
 * Results are cached per block position for 20 ticks and every fill walks
 * at most 3500 blocks.
 */
public final class Shelter {

    private Shelter() {}

    private static final int RADIUS = 16;
    private static final int MAX_CELLS = 3500;
    /** Full shell fills allowed per tick for entity queries; the rest are
     *  served last-known or quick. */
    private static final int FILLS_PER_TICK = 8;
    /** Entity re-tests are rate-limited: */
    private static final int ENTITY_INTERVAL = 20; // ticks
    /** ...and invalidated early once the entity has moved this far. */
    private static final double ENTITY_MOVE_SQ = 4.0; // 2 blocks
    private static final int POSITION_TTL = 20;

    private record Entry(float exposure, long expires, long version,
                         net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {}

    /**
     * Per-entity sticky result: cached exposure, last test tick, last
     * block position and the section versions it was computed against.
     */
    private static final class EntityEntry {
        float exposure; long testedAt = Long.MIN_VALUE; long version; long pos; boolean provisional;
    }

    private static final Long2ObjectOpenHashMap<Entry> CACHE = new Long2ObjectOpenHashMap<>();
    private static final it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<EntityEntry> BY_ENTITY = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();

    /** section → version, bumped by {@link #invalidate} whenever a block in it changes. */
    private static final Long2LongOpenHashMap SECTION_VERSION = new Long2LongOpenHashMap();

    /**
     * Bumps the version of the section containing this position, so cached
     * results around it are recomputed.
     */
    public static void invalidate(BlockPos pos) {
        long key = net.minecraft.core.SectionPos.asLong(
                pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        SECTION_VERSION.addTo(key, 1);
    }

    /**
     * Version of the 3×3×3 section stencil centered on pos (27 reads),
     * each section weighted by its offset.
     */
    private static long version(BlockPos pos) {
        long v = 0;
        int sx = pos.getX() >> 4, sy = pos.getY() >> 4, sz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    // Weights are 31(dx+2)+7(dz+2)+3(dy+2), for example 82 for the centre section.
                    // All weights are positive and versions only grow, so any bump in the stencil
                    // raises the total.
                    v += SECTION_VERSION.get(net.minecraft.core.SectionPos.asLong(sx + dx, sy + dy, sz + dz))
                            * (31L * (dx + 2) + 7L * (dz + 2) + 3L * (dy + 2));
                }
        return v;
    }

    public static void clear() {
        CACHE.clear();
        BY_ENTITY.clear();
        SECTION_VERSION.clear();
    }

    public static float exposure(ServerLevel level, Entity e) {
        long now = level.getGameTime();
        // Sampled at most 1 block above the feet, lower for entities shorter than 2 blocks.
        BlockPos at = BlockPos.containing(e.getX(), e.getY() + Math.min(1.0, e.getBbHeight() * 0.5), e.getZ());
        EntityEntry en = BY_ENTITY.get(e.getId());
        if (en == null) {
            // Ids are never removed individually, so the whole map is dropped past 4,000 entries.
            if (BY_ENTITY.size() > 4000) BY_ENTITY.clear(); // ids never reclaimed otherwise
            en = new EntityEntry();
            BY_ENTITY.put(e.getId(), en);
        }
        // Sticky per-entity: results younger than 4 ticks always hold;
        // across ticks only the age TTL, real movement or a build in a
        // covering section re-tests.
        long age = now - en.testedAt;
        // Provisional (quick) entries retest as soon as budget allows.
        if (en.testedAt == Long.MIN_VALUE || en.provisional) {
            // never tested — no early return
        } else if (age < 4) {
            return en.exposure;
        } else {
            // Moving more than 2 blocks (Euclidean) counts as moved.
            boolean moved = BlockPos.of(en.pos).distSqr(at) > ENTITY_MOVE_SQ;
            boolean changed = en.version != version(at);
            if (age < ENTITY_INTERVAL && !changed && !moved) return en.exposure;
            // Floor spacing of 8 ticks bounds re-tests on movement/builds.
            if (age < ENTITY_INTERVAL && age < 8) return en.exposure;
        }
        // Budgeted fills under load. An entity without a real result gets
        // the cheap column verdict now and is retested promptly.
        if (!takeBudget(now)) {
            // Only entries with no real result take the column verdict; an older full result is
            // kept rather than downgraded.
            if (en.testedAt == Long.MIN_VALUE || en.provisional) {
                en.exposure = quick(level, at);
                en.provisional = true;
                // Sets the recorded age to 18 ticks; the provisional flag already skips the early
                // returns on the next call.
                en.testedAt = now - ENTITY_INTERVAL + 2; // retest in 2 ticks
                en.pos = at.asLong();
            }
            return en.exposure;
        }
        // The position cache may answer without a fill, but the token is spent regardless.
        en.exposure = exposure(level, at);
        en.provisional = false;
        en.testedAt = now;
        en.pos = at.asLong();
        en.version = version(at);
        return en.exposure;
    }

    public static float exposure(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        long ver = version(pos);
        Entry e = CACHE.get(pos.asLong());
        // A hit needs both an unexpired entry and an unchanged stencil version.
        if (e != null && e.expires > now && e.version == ver && e.dim.equals(level.dimension())) return e.exposure;

        float value = fill(level, pos);
        // Past 50,000 positions the whole cache is dropped.
        if (CACHE.size() > 50_000) CACHE.clear();
        CACHE.put(pos.asLong(), new Entry(value, now + POSITION_TTL, ver, level.dimension()));
        return value;
    }

    /** Exposure does not depend on the wind direction; same cache path. */
    public static float exposure(ServerLevel level, BlockPos pos, double windX, double windZ) {
        // The wind arguments are ignored.
        return exposure(level, pos);
    }

    // ---------------------------------------------------------------------
    // Budget & cheap path
    // ---------------------------------------------------------------------

    private static long budgetTick = Long.MIN_VALUE;
    private static int fillsLeft;

    /** Spends one full-fill token for THIS tick; false once spent. */
    private static boolean takeBudget(long now) {
        // Any change of game time refills the budget, backward jumps included.
        if (now != budgetTick) {
            budgetTick = now;
            fillsLeft = FILLS_PER_TICK;
        }
        if (fillsLeft <= 0) return false;
        fillsLeft--;
        return true;
    }

    /** O(1) column verdict: at or above the heightmap = full exposure,
     *  anything else partial. */
    private static float quick(ServerLevel level, BlockPos pos) {
        // Below the heightmap the verdict is 0.5, never 0.
        return pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())
                ? 1f : 0.5f;
    }

    // ---------------------------------------------------------------------
    // Shell fill
    // ---------------------------------------------------------------------

    /** Traversal cost of stepping into a block, or -1 when impassable. */
    private static int passCost(ServerLevel level, BlockPos.MutableBlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.isAir()) return 1;
        // Blocks with an OPEN property pass only when open, whatever their shape.
        if (s.hasProperty(BlockStateProperties.OPEN)) {
            return s.getValue(BlockStateProperties.OPEN) ? 1 : -1;
        }
        // Leaves, fences, walls, bars and chains are passable at a higher cost.
        if (s.is(BlockTags.LEAVES) || s.is(BlockTags.FENCES) || s.is(BlockTags.WALLS)
                || s.is(Blocks.IRON_BARS) || s.is(Blocks.IRON_CHAIN)) return 3;
        // Anything else passes only with an empty collision shape.
        return s.getCollisionShape(level, p).isEmpty() ? 1 : -1;
    }

    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private static float fill(ServerLevel level, BlockPos start) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        var surface = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        // "Not yet looked up"; distinct from the Integer.MIN_VALUE stored for unloaded columns.
        surface.defaultReturnValue(Integer.MIN_VALUE + 1);

        // When the position itself is inside a solid block, start one
        // block up.
        BlockPos.MutableBlockPos from = start.mutable();
        // A start inside solid moves one block up; if that is solid too, the result is full
        // exposure.
        if (passCost(level, from) == -1) {
            from.move(0, 1, 0);
            if (passCost(level, from) == -1) return 1f; // start and the block above are both solid
        }
        // A start already at or above the heightmap returns 1 without filling.
        if (openSky(level, surface, from.getX(), from.getY(), from.getZ())) return 1f;

        // Flood fill, weighted: buckets by traversal cost (levels
        // 0..RADIUS+3) keep it Dijkstra-ordered.
        var buckets = new LongArrayList[RADIUS + 4];
        // Costs reach at most RADIUS+3 (16 plus a cost-3 step), so 20 buckets cover every level.
        for (int i = 0; i < buckets.length; i++) buckets[i] = new LongArrayList();
        var seen = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        long first = from.asLong();
        buckets[0].add(first);
        seen.add(first);
        double leak = 0.0;
        int visited = 0;
        int ox = from.getX(), oy = from.getY(), oz = from.getZ();

        // The fill stops at cost RADIUS or after MAX_CELLS expanded cells, whichever comes first.
        for (int cost = 0; cost <= RADIUS && visited < MAX_CELLS; cost++) {
            LongArrayList bucket = buckets[cost];
            for (int i = 0; i < bucket.size() && visited < MAX_CELLS; i++) {
                long packed = bucket.getLong(i);
                visited++;
                int cx = BlockPos.getX(packed), cy = BlockPos.getY(packed), cz = BlockPos.getZ(packed);
                for (int[] st : STEPS) {
                    int nx = cx + st[0], ny = cy + st[1], nz = cz + st[2];
                    // The fill stays within a cube of half-width RADIUS around the start.
                    if (Math.abs(nx - ox) > RADIUS || Math.abs(ny - oy) > RADIUS || Math.abs(nz - oz) > RADIUS) continue;
                    if (ny < level.getMinY() || ny >= level.getMaxY()) continue;
                    long np = BlockPos.asLong(nx, ny, nz);
                    // Each cell is costed once, at the step that first reaches it.
                    if (!seen.add(np)) continue;
                    m.set(nx, ny, nz);
                    int pass = passCost(level, m);
                    if (pass == -1) continue;
                    int nc = cost + pass;
                    // Sky cells add leak and are not expanded. Costs above RADIUS still count
                    // here, up to 19.
                    if (openSky(level, surface, nx, ny, nz)) {
                        // Sky leak, weighted by how far it lies.
                        leak += gapWeight(nc);
                    } else if (nc <= RADIUS) {
                        buckets[nc].add(np);
                    }
                }
            }
        }
        // Saturation: a leak of 1 gives about 0.33 exposure, and a leak of 5 gives about 0.86.
        return (float) Noise.clamp(1.0 - Math.exp(-0.4 * leak), 0.0, 1.0);
    }

    /**
     * Weight of a single leak reached at traversal {@code cost}: an inverse
     * square falloff, faded out between costs 9 and 14.
     */
    private static double gapWeight(int cost) {
        // Before the fade: cost 1 gives 0.862, cost 5 gives 0.2, and cost 10 gives about 0.059.
        double f = 1.0 / (1.0 + cost / 2.5 * (cost / 2.5));
        return f * Noise.smoothstep(14, 9, cost);
    }

    /** Whether y is at or above the heightmap of column (x, z); heights are
     *  memoised per fill, unloaded columns count as open. */
    private static boolean openSky(ServerLevel level, it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap columns, int x, int y, int z) {
        // Y is fixed at 0 so that one key addresses a whole column.
        long key = BlockPos.asLong(x, 0, z);
        int top = columns.get(key);
        // MIN_VALUE+1 means not yet looked up. An unloaded column stores MIN_VALUE, which makes
        // every y open.
        if (top == Integer.MIN_VALUE + 1) {
            top = level.hasChunk(x >> 4, z >> 4)
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : Integer.MIN_VALUE;
            columns.put(key, top);
        }
        return y >= top;
    }
}
