package com.miredor.disasters.client;

import com.miredor.disasters.net.FloodPayloads;
import com.miredor.disasters.sim.flood.FloodField;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * The client's local copy of the flood fields the server streams.
 *
 * <p>Each tile holds the latest synced state ({@code surface1}/{@code flowU1}/{@code flowV1}/
 * {@code wetTo}) and the state it was in before ({@code surface0}/{@code flowU0}/{@code flowV0}/
 * {@code wetFrom}); queries read a blend of the two. The blend's duration is measured from the
 * client-side arrival times of consecutive syncs, clamped to a fixed range.
 */
public final class ClientFloods implements FloodField {

  public static final ClientFloods INSTANCE = new ClientFloods();

  private final Int2ObjectOpenHashMap<Flood> floods = new Int2ObjectOpenHashMap<>();

  private ClientFloods() {}

  /** Applies one state snapshot for a flood. Tiles not in the snapshot keep their state. */
  public void onSync(FloodPayloads.FloodSync f) {
    double now = ClientWeather.INSTANCE.time();
    Flood flood = floods.get(f.id());
    if (flood == null || flood.cellSize != f.cell()) {
      // A changed cell size invalidates every tile's geometry, so the flood is rebuilt.
      flood = new Flood(f.cell());
      floods.put(f.id(), flood);
    }
    // Tiles may be added or removed below, and the lookup cache also remembers misses, so it is
    // reset before any query can reuse a stale tile or a stale null.
    flood.cacheKey = Long.MIN_VALUE;
    for (FloodPayloads.Tile td : f.tiles()) {
      if (td.removed()) {
        flood.tiles.remove(td.key());
        continue;
      }
      int cells = td.surface().length;
      Tile t = flood.tiles.get(td.key());
      // A tile is rebuilt when it is new or its cell count changed, because every per-cell array
      // is sized to that count.
      boolean fresh = t == null || t.cells != cells;
      if (fresh) {
        t = new Tile(td.key(), cells);
        flood.tiles.put(td.key(), t);
      } else {
        // Start the next interpolation from the current displayed blend, then size the fade
        // window to the measured interval between syncs.
        double a = t.alpha(now);
        long wet = 0L;
        for (int i = 0; i < cells; i++) {
          // Start values are written here, before the loop below overwrites surface1, flowU1 and
          // flowV1, so the order of the two loops matters.
          t.surface0[i] = t.level(i, a);
          t.flowU0[i] = (float) (t.flowU0[i] + (t.flowU1[i] - t.flowU0[i]) * a);
          t.flowV0[i] = (float) (t.flowV0[i] + (t.flowV1[i] - t.flowV0[i]) * a);
          // The wet mask holds one bit per cell, the same layout wet() reads.
          if (t.wet(i, a)) wet |= 1L << i;
        }
        t.wetFrom = wet;
        // A tile's first re-sync has no measured interval and uses 10. Later ones use the gap
        // since the previous sync, clamped to 8..50: a gap of 3 gives 8 and a gap of 30 gives 30.
        t.span = Double.isNaN(t.last) ? 10.0 : Math.max(8.0, Math.min(50.0, now - t.last));
      }
      for (int i = 0; i < cells; i++) {
        short s = td.surface()[i];
        // -32768 marks a cell with no surface. Other values are fixed point in steps of 1/32, so
        // 96 becomes 3.0.
        t.surface1[i] = s == -32768 ? Float.NaN : s / 32f;
        if (Float.isNaN(t.surface0[i])) t.surface0[i] = t.surface1[i];
        // When the floor array is shorter than the surface array, the remaining cells get no
        // floor.
        short fl = i < td.floor().length ? td.floor()[i] : (short) -32768;
        t.floor[i] = fl == -32768 ? Float.NaN : fl / 32f;
        // Flow is fixed point in steps of 1/24, so 48 becomes 2.0.
        t.flowU1[i] = td.u()[i] / 24f;
        t.flowV1[i] = td.v()[i] / 24f;
      }
      t.wetTo = td.wet();
      if (fresh) {
        // A fresh tile has no previous state to fade from.
        System.arraycopy(t.surface1, 0, t.surface0, 0, cells);
        System.arraycopy(t.flowU1, 0, t.flowU0, 0, cells);
        System.arraycopy(t.flowV1, 0, t.flowV0, 0, cells);
        t.wetFrom = t.wetTo;
      }
      // syncTime restarts the fade, and last is kept to measure the next interval.
      t.syncTime = now;
      t.last = now;
    }
  }

  /** Drops every flood whose id is not in the live set. */
  public void retain(IntSet live) {
    if (!floods.isEmpty()) floods.keySet().retainAll(live);
  }

  public void clear() {
    floods.clear();
  }

  /** Total number of tiles held across all floods. */
  public int tiles() {
    int n = 0;
    for (Flood f : floods.values()) n += f.tiles.size();
    return n;
  }

  /** The cell size of flood {@code id}, or {@code 0} if it is unknown. */
  @Override
  public int cellSize(int id) {
    Flood f = floods.get(id);
    return f == null ? 0 : f.cellSize;
  }

  /**
   * The floor height of flood {@code id} at a horizontal position — the terrain the water
   * floats over. {@link Double#NaN} when there is nothing to show.
   */
  @Override
  public double floor(int id, double x, double z) {
    Flood flood = floods.get(id);
    if (flood == null) return Double.NaN;
    // Flooring before floorDiv keeps negative positions in the right cell: with cell size 4, x =
    // -0.5 maps to cell -1, not 0.
    int cx = Math.floorDiv((int) Math.floor(x), flood.cellSize);
    int cz = Math.floorDiv((int) Math.floor(z), flood.cellSize);
    Tile t = flood.tileAtCell(cx, cz);
    if (t == null) return Double.NaN;
    // Row-major index within the tile: local z times side, plus local x.
    int idx = (cz - t.tileZ * flood.side) * flood.side + (cx - t.tileX * flood.side);
    return idx >= 0 && idx < t.cells ? t.floor[idx] : Double.NaN;
  }

  /**
   * Bilinearly-sampled surface height of flood {@code id} at a horizontal position. Values are
   * blended toward the latest sync over each tile's fade window, so the surface rises and falls
   * smoothly; neighbour cells not wet are excluded from the sample, and {@link Double#NaN} comes
   * back when the cell under the position is not wet.
   */
  @Override
  public double surface(int id, double x, double z) {
    Flood flood = floods.get(id);
    if (flood == null) return Double.NaN;
    double now = ClientWeather.INSTANCE.time();
    int c = flood.cellSize;
    int n = flood.side;
    int cx = Math.floorDiv((int) Math.floor(x), c);
    int cz = Math.floorDiv((int) Math.floor(z), c);
    Tile t = flood.tileAtCell(cx, cz);
    if (t == null) return Double.NaN;
    int idx = (cz - t.tileZ * n) * n + (cx - t.tileX * n);
    double a = t.alpha(now);
    if (idx < 0 || idx >= t.cells || !t.wet(idx, a)) return Double.NaN;
    // A cell's value lives at its centre, so sample on cell-centre coordinates.
    float center = t.level(idx, a);
    if (Float.isNaN(center)) return Double.NaN;
    // Cliff gate: a wet neighbour whose level differs from the centre sample by more than 0.6
    // is excluded rather than blended.
    double gx = x / c - 0.5;
    double gz = z / c - 0.5;
    int ci = (int) Math.floor(gx);
    int cj = (int) Math.floor(gz);
    double fx = gx - ci;
    double fz = gz - cj;
    double sum = 0.0, wsum = 0.0;
    for (int dz = 0; dz < 2; dz++) {
      for (int dx = 0; dx < 2; dx++) {
        double w = (dx == 0 ? 1.0 - fx : fx) * (dz == 0 ? 1.0 - fz : fz);
        // A zero weight adds nothing, so its tile lookup is skipped.
        if (w <= 0.0) continue;
        Tile tc = flood.tileAtCell(ci + dx, cj + dz);
        if (tc == null) continue;
        int ix = (cj + dz - tc.tileZ * n) * n + (ci + dx - tc.tileX * n);
        double ac = tc.alpha(now);
        if (ix < 0 || ix >= tc.cells || !tc.wet(ix, ac)) continue;
        float v = tc.level(ix, ac);
        if (Float.isNaN(v) || Math.abs(v - center) > 0.6F) continue;
        sum += v * w;
        wsum += w;
      }
    }
    return wsum > 0 ? sum / wsum : center;
  }

  /**
   * Bilinearly-sampled flow velocity of flood {@code id} at a horizontal position
   * ({@code out[0]} = u, {@code out[1]} = v). Neighbour cells not wet contribute nothing;
   * {@code false} when the flood is unknown or the cell under the position is not wet.
   */
  @Override
  public boolean flow(int id, double x, double z, double[] out) {
    Flood flood = floods.get(id);
    if (flood == null) return false;
    double now = ClientWeather.INSTANCE.time();
    int c = flood.cellSize;
    int n = flood.side;
    int cx = Math.floorDiv((int) Math.floor(x), c);
    int cz = Math.floorDiv((int) Math.floor(z), c);
    Tile t = flood.tileAtCell(cx, cz);
    if (t == null) return false;
    int idx = (cz - t.tileZ * n) * n + (cx - t.tileX * n);
    double a = t.alpha(now);
    if (idx < 0 || idx >= t.cells || !t.wet(idx, a)) return false;
    // Same cliff gate as surface(): no current blended across a level step of more than 0.6.
    float center = t.level(idx, a);
    double gx = x / c - 0.5, gz = z / c - 0.5;
    int ci = (int) Math.floor(gx), cj = (int) Math.floor(gz);
    double fx = gx - ci, fz = gz - cj;
    double su = 0.0, sv = 0.0, wsum = 0.0;
    for (int jz = 0; jz < 2; jz++) {
      for (int jx = 0; jx < 2; jx++) {
        double w = (jx == 0 ? 1.0 - fx : fx) * (jz == 0 ? 1.0 - fz : fz);
        if (w <= 0.0) continue;
        Tile tc = flood.tileAtCell(ci + jx, cj + jz);
        if (tc == null) continue;
        int ix = (cj + jz - tc.tileZ * n) * n + (ci + jx - tc.tileX * n);
        double ac = tc.alpha(now);
        if (ix < 0 || ix >= tc.cells || !tc.wet(ix, ac)) continue;
        if (Math.abs(tc.level(ix, ac) - center) > 0.6F) continue;
        su += (tc.flowU0[ix] + (tc.flowU1[ix] - tc.flowU0[ix]) * ac) * w;
        sv += (tc.flowV0[ix] + (tc.flowV1[ix] - tc.flowV0[ix]) * ac) * w;
        wsum += w;
      }
    }
    if (wsum > 0.0) {
      out[0] = su / wsum;
      out[1] = sv / wsum;
      return true;
    }
    // No usable neighbour sample — use the centre cell's own blended flow.
    out[0] = t.flowU0[idx] + (t.flowU1[idx] - t.flowU0[idx]) * a;
    out[1] = t.flowV0[idx] + (t.flowV1[idx] - t.flowV0[idx]) * a;
    return true;
  }

  /** A flood's resident tiles plus the one-slot lookup cache every in-tile query shares. */
  private static final class Flood {
    final int cellSize;
    final int side;
    final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    private Tile cache;
    private long cacheKey = Long.MIN_VALUE;

    Flood(int cellSize) {
      // Cell size is at least 1. side is the number of cells per tile edge, so cell size 4 gives 4
      // by 4 cells and the tile spans 16 units.
      this.cellSize = Math.max(1, cellSize);
      this.side = 16 / this.cellSize;
    }

    /** The resident tile containing global cell ({@code cx}, {@code cz}), or null. */
    Tile tileAtCell(int cx, int cz) {
      // Tile X goes in the low 32 bits and tile Z in the high 32, matching how Tile unpacks its
      // key.
      long key = (Math.floorDiv(cx, side) & 0xffffffffL)
          | ((Math.floorDiv(cz, side) & 0xffffffffL) << 32);
      // Misses are cached as null too, and stay until the key changes or onSync resets cacheKey.
      if (key != cacheKey) {
        cacheKey = key;
        cache = tiles.get(key);
      }
      return cache;
    }
  }

  /**
   * Per-cell state of one tile, indexed row-major, with start and end values for the fade.
   */
  private static final class Tile {
    final int tileX, tileZ, cells;
    /** Previous synced state (the blend's start) and current synced state (its end). */
    final float[] surface0, surface1, flowU0, flowU1, flowV0, flowV1;
    final float[] floor;
    long wetFrom, wetTo;
    double syncTime, span = 10.0, last = Double.NaN;

    Tile(long key, int cells) {
      this.tileX = (int) key;
      this.tileZ = (int) (key >>> 32);
      this.cells = cells;
      this.surface0 = new float[cells];
      this.surface1 = new float[cells];
      this.flowU0 = new float[cells];
      this.flowU1 = new float[cells];
      this.flowV0 = new float[cells];
      this.flowV1 = new float[cells];
      this.floor = new float[cells];
    }

    double alpha(double now) {
      // Fraction of the fade elapsed, 0 at sync and 1 once span has passed: with span 20, a time
      // of 5 after the sync gives 0.25.
      return Math.max(0.0, Math.min(1.0, (now - syncTime) / span));
    }

    boolean wet(int k, double a) {
      // A cell that dried up in the latest sync stays wet until its fade completes, so the water
      // drains visibly instead of vanishing at once.
      return (((wetTo >>> k) & 1L) != 0) || (((wetFrom >>> k) & 1L) != 0 && a < 1.0);
    }

    float level(int k, double a) {
      return (float) (surface0[k] + (surface1[k] - surface0[k]) * a);
    }
  }
}
