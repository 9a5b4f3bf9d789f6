package com.miredor.disasters.sim.flood;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Storm drain blocks of a level, stored by the chunk they are in so the grid can ask about
 * a chunk in one lookup. The client keeps a single shared set.
 */
public final class StormDrains {
    /** Blocks. The sink pass reaches this far from the drain's column. */
    public static final double RADIUS = 7.0;
    public static final double RATE = 8.0;

    /** Depth per second removed at the drain column, falling off linearly to RADIUS. */
    public static final double PEAK = 0.15590688302879543;

    private static final StormDrains CLIENT = new StormDrains();
    /**
     * Weak keys, so the map keeps no discarded level alive.
     */
    private static final java.util.Map<Level, StormDrains> SERVER = new WeakHashMap<>();

    private final Long2ObjectOpenHashMap<LongArrayList> byChunk = new Long2ObjectOpenHashMap<>();
    /** Changes whenever the set does. */
    private int version;
    private int count;

    private StormDrains() {}

    public static StormDrains of(Level level) {
        if (level.isClientSide()) return CLIENT;
        // Access to the shared server map is synchronized.
        synchronized (SERVER) {
            return SERVER.computeIfAbsent(level, l -> new StormDrains());
        }
    }

    /** Forgets every client-side drain. */
    public static void clearClient() {
        CLIENT.clear();
    }

    public int version() {
        return version;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }

    public void add(BlockPos pos) {
        long key = FloodTile.pack(pos.getX() >> 4, pos.getZ() >> 4);
        LongArrayList list = byChunk.computeIfAbsent(key, k -> new LongArrayList());
        long p = pos.asLong();
        // Duplicates are ignored, so count and version move only on a real addition.
        if (!list.contains(p)) {
            list.add(p);
            count++;
            version++;
        }
    }

    public void remove(BlockPos pos) {
        long key = FloodTile.pack(pos.getX() >> 4, pos.getZ() >> 4);
        LongArrayList list = byChunk.get(key);
        if (list == null) return;
        // rem drops one occurrence; emptied chunk lists are removed so byChunk holds only chunks
        // with drains.
        if (list.rem(pos.asLong())) {
            count--;
            version++;
            if (list.isEmpty()) byChunk.remove(key);
        }
    }

    public void clear() {
        byChunk.clear();
        count = 0;
        // version changes even when nothing was stored.
        version++;
    }

    public interface DrainVisitor {
        void visit(int x, int y, int z);
    }

    /** Visits every drain in the chunks overlapping the square around x, z. */
    public void forEachNear(double x, double z, double range, DrainVisitor visitor) {
        if (count == 0) return;
        // Floor division keeps negative coordinates in the right chunk: x = 5 with range 15 scans
        // chunks -1 to 1. Whole chunks in a square are visited, so callers filter by distance.
        int x0 = (int) Math.floor((x - range) / 16), x1 = (int) Math.floor((x + range) / 16);
        int z0 = (int) Math.floor((z - range) / 16), z1 = (int) Math.floor((z + range) / 16);
        for (int cz = z0; cz <= z1; cz++)
            for (int cx = x0; cx <= x1; cx++) {
                LongArrayList list = byChunk.get(FloodTile.pack(cx, cz));
                if (list == null) continue;
                for (int i = 0; i < list.size(); i++) {
                    long p = list.getLong(i);
                    visitor.visit(BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p));
                }
            }
    }

    /**
     * Adds the sink of every drain near this tile to each cell whose center lies within
     * RADIUS of the drain, falling off linearly with distance.
     *
     * Returns whether any cell of the tile got a sink.
     */
    public boolean addSinks(FloodTile t) {
        if (count == 0) return false;
        // Array holder because the lambda can only write through an effectively final local.
        boolean[] any = { false };
        double mx = t.tx * 16 + 8, mz = t.tz * 16 + 8;
        int c = t.cellSize(), n = t.perSide();
        // RADIUS plus half a tile around the tile center reaches every drain within RADIUS of any
        // cell center in it.
        forEachNear(mx, mz, RADIUS + 8, (x, y, z) -> {
            double px = x + 0.5, pz = z + 0.5;
            for (int j = 0; j < n; j++)
                for (int i = 0; i < n; i++) {
                    double cx = t.tx * 16 + i * c + c * 0.5, cz = t.tz * 16 + j * c + c * 0.5;
                    double d = Math.sqrt((cx - px) * (cx - px) + (cz - pz) * (cz - pz));
                    if (d >= RADIUS) continue;
                    // skip cells whose floor lies more than four blocks above the drain
                    if (t.floorOf(j * n + i) > y + 4) continue;
                    // Linear falloff: a cell at d = 0 gets PEAK, at d = 3.5 half of it.
                    t.sinkAt(j * n + i, (float) (PEAK * (1 - d / RADIUS)));
                    any[0] = true;
                }
        });
        return any[0];
    }

    /**
     * Caps a water level near drains: at most 0.2 above a drain, rising by 0.5 per block of
     * distance from it.
     */
    public double limit(double x, double z, double level) {
        // NaN levels pass through unchanged.
        if (count == 0 || Double.isNaN(level)) return level;
        double[] best = { level };
        forEachNear(x, z, RADIUS, (dx, dy, dz) -> {
            double d = Math.sqrt((x - dx - 0.5) * (x - dx - 0.5) + (z - dz - 0.5) * (z - dz - 0.5));
            // A drain at y = 62 with d = 4 caps the level at 64.2; the lowest cap of all drains
            // wins.
            if (d < RADIUS) best[0] = Math.min(best[0], dy + 0.2 + 0.5 * d);
        });
        return best[0];
    }
}
