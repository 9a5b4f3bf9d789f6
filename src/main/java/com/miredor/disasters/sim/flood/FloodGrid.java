package com.miredor.disasters.sim.flood;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shallow-water flood simulation over the set of tracked tiles. Each timestep runs a flux pass and
 * then a state pass over the awake tiles; sleeping tiles only get a coarse update now and then.
 */
public final class FloodGrid {
    /** Minimum depth considered "wet". */
    public static final float WET = 0.02f;
    static final int SLEEP_AFTER = 12;
    static final float G = 9.8f;
    static final float FRICTION = 0.15f;
    static final float SHALLOW_FRICTION = 0.16f;
    /**
     * Caps the depth used in edge flux so deep water does not drive unbounded flow.
     */
    static final float MAX_EDGE_DEPTH = 6f;

    public final int c;
    public final int n;
    public final float dt;

    final Long2ObjectOpenHashMap<FloodTile> tiles = new Long2ObjectOpenHashMap<>();
    public final LongOpenHashSet wanted = new LongOpenHashSet();

    /** Water surface elevation pinned at source cells; NaN leaves the sources free. */
    public float stage = Float.NaN;
    /** Depth lost per unit time by water above its cell's real level. */
    public float loss;
    /** Horizontal position of the source, used for tile distances and the reach sink. */
    public double midX, midZ;
    /** Distance from the source around which water starts to be drained away. */
    public float reach = Float.MAX_VALUE;
    public float reachSink = 0.6f;

    private final Boundary boundary;
    private final ArrayList<FloodTile> work = new ArrayList<>();
    private int phase;       // 0 idle, 1 flux pass, 2 state pass
    private int cursor;
    private int stepNo;
    public long steps;       // completed simulation timesteps
    public long cellWork;    // cumulative cell updates
    /**
     * The shared source of tile versions; it only increases.
     */
    private int clock;
    private FloodTile cacheTile;
    private long cacheKey = Long.MIN_VALUE;

    public FloodGrid(int cellSize, float dt, Boundary boundary) {
        this.c = cellSize;
        // Cells per tile side, so c has to divide 16. The wet mask keeps one bit per cell in a
        // long, so n * n must stay within 64: c = 2 gives n = 8 and 64 cells.
        this.n = 16 / cellSize;
        this.dt = dt;
        this.boundary = boundary;
    }

    public Collection<FloodTile> tiles() { return tiles.values(); }

    public FloodTile tile(int tx, int tz) { return tiles.get(FloodTile.pack(tx, tz)); }

    public FloodTile tile(long key) { return tiles.get(key); }

    public int tileCount() { return tiles.size(); }

    /** Registers a tile, links it to its neighbors and composes its columns. Neighbors whose columns
     *  were left defaulted are composed again now that this tile is present. */
    public void add(FloodTile t) {
        tiles.put(t.key, t);
        // The query cache may hold a null lookup for this key; resetting it lets the new tile be
        // found.
        cacheKey = Long.MIN_VALUE;
        wanted.remove(t.key);
        t.version = ++clock;
        t.east = tile(t.tx + 1, t.tz);
        t.west = tile(t.tx - 1, t.tz);
        t.south = tile(t.tx, t.tz + 1);
        t.north = tile(t.tx, t.tz - 1);
        if (t.east != null) t.east.west = t;
        if (t.west != null) t.west.east = t;
        if (t.south != null) t.south.north = t;
        if (t.north != null) t.north.south = t;
        distances(t);
        resolve(t);
        rebuild(t);
        // Neighbors that fell back to their first candidate can now seed from this tile, so they
        // are composed again.
        for (FloodTile o : new FloodTile[]{t.east, t.west, t.south, t.north}) {
            if (o != null && o.defaulted) {
                resolve(o);
                rebuild(o);
            }
        }
    }

    /** Composes the columns of a tile again and rebuilds the data derived from them. */
    public void refresh(FloodTile t) {
        resolve(t);
        rebuild(t);
    }

    // ---------- layer composition ----------

    private final int[] pick = new int[256];
    private final LongHeapPriorityQueue heap = new LongHeapPriorityQueue();

    /** Chooses one candidate layer per column. Picks spread from already bound columns, lowest floor
     *  first, so that neighboring columns end up on connected layers. */
    void resolve(FloodTile t) {
        // pick holds, per column, -2 for no candidate, -1 for unresolved, or the chosen candidate
        // index. Candidates sit four per column, starting at col * 4.
        heap.clear();
        for (int col = 0; col < 256; col++) {
            int count = t.candCount[col];
            if (count == 0) {
                pick[col] = -2;
            } else if (count == 1) {
                pick[col] = 0; // nothing to reconcile: the single candidate binds itself
                push(col, t.candFloor[col * 4]);
            } else {
                pick[col] = -1;
                // The column packs z in the high nibble and x in the low one. With c = 4 (n = 4),
                // column 0x5A (x 10, z 5) maps to cell 1 * 4 + 2 = 6.
                int cell = (col >> 4) / c * n + (col & 15) / c;
                // A column with several candidates keeps its previous layer only where its cell
                // holds water above that layer's floor. Otherwise it stays -1 and is claimed by
                // spreading. Only candidates from index 1 up are matched here.
                if (t.h[cell] <= WET || t.floor[cell] + t.h[cell] <= t.colFloor[col] + WET) continue;
                for (int k = 1; k < count; k++) {
                    if (t.candFloor[col * 4 + k] == t.colFloor[col]) {
                        pick[col] = k;
                        push(col, t.candFloor[col * 4 + k]);
                        break;
                    }
                }
            }
        }
        // Border columns that are still unresolved are seeded from the composed column across the
        // edge of each present neighbor, so layers stay connected between tiles.
        for (int a = 0; a < 16; a++) {
            seed(t, a * 16 + 15, t.east, a * 16);
            seed(t, a * 16, t.west, a * 16 + 15);
            seed(t, 240 + a, t.south, a);
            seed(t, a, t.north, 240 + a);
        }
        while (!heap.isEmpty()) {
            long e = heap.dequeueLong();
            int col = (int) (e & 255);
            int i = col * 4 + pick[col];
            int f = t.candFloor[i], cc = t.candCeil[i];
            int x = col & 15, z = col >> 4;
            if (x > 0) claim(t, col - 1, f, cc);
            if (x < 15) claim(t, col + 1, f, cc);
            if (z > 0) claim(t, col - 16, f, cc);
            if (z < 15) claim(t, col + 16, f, cc);
        }
        boolean defaulted = false;
        for (int col = 0; col < 256; col++) {
            int p = pick[col];
            // The defaulted flag makes add compose this tile again once a neighbor arrives to seed
            // from.
            if (p == -1) { p = 0; defaulted = true; } // still unresolved: fall back to the first candidate
            if (p < 0) {
                // no open space: solid floor, no ceiling, no real level
                t.colFloor[col] = 536870911;
                t.colCeil[col] = 1073741823;
                t.colReal[col] = -536870912;
                t.skyAbove[col] = false;
                continue;
            }
            int i = col * 4 + p;
            // skyAbove holds only when the second candidate is picked and the first candidate has
            // the no-ceiling value.
            t.skyAbove[col] = p == 1 && t.candCeil[col * 4] >= 1073741823;
            t.colFloor[col] = t.candFloor[i];
            t.colCeil[col] = t.candCeil[i];
            t.colReal[col] = t.candReal[i];
        }
        t.defaulted = defaulted;
    }

    private void seed(FloodTile t, int col, FloodTile o, int ocol) {
        if (o == null || pick[col] != -1 || o.colFloor[ocol] >= 536870911) return;
        claim(t, col, o.colFloor[ocol], o.colCeil[ocol]);
    }

    /** Picks the highest viable open space overlapping (floor, ceil); walking down until one spans
     *  the interval is what makes a missed highest layer degrade to the layer below instead of a
     *  hole. */
    private void claim(FloodTile t, int col, int f, int c) {
        if (pick[col] != -1) return;
        for (int k = t.candCount[col] - 1; k >= 0; k--) {
            int i = col * 4 + k;
            // The intervals must overlap by at least one unit. For example, floor 64 and ceil 70
            // against a candidate spanning 69 to 80 overlap by 1, so that candidate binds.
            if (Math.min(c, t.candCeil[i]) - Math.max(f, t.candFloor[i]) >= 1) {
                pick[col] = k;
                push(col, t.candFloor[i]);
                return;
            }
        }
    }

    private void push(int col, int floor) {
        // The floor is shifted past an 8-bit column index, so the heap yields the lowest floor
        // first, with ties broken by column. The low 8 bits give the column back.
        heap.enqueue(((long) floor << 8) | col);
    }

    /** Recomputes the cells, edges and outfalls derived from the composed columns, including the
     *  neighbors' edges facing this tile. */
    private void rebuild(FloodTile t) {
        t.cellsFromColumns();
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                edgeE(t, i, j);
                edgeS(t, i, j);
            }
        }
        // Edges are stored on the west or north side of each shared face. The west and north
        // neighbors' border edges into this tile are recomputed here; the east and south ones
        // belong to this tile and were built above.
        if (t.west != null) {
            for (int j = 0; j < n; j++) edgeE(t.west, n - 1, j);
            wake(t.west);
        }
        if (t.north != null) {
            for (int i = 0; i < n; i++) edgeS(t.north, i, n - 1);
            wake(t.north);
        }
        outfalls(t);
        if (t.east != null) { outfalls(t.east); wake(t.east); }
        if (t.south != null) { outfalls(t.south); wake(t.south); }
        if (t.west != null) outfalls(t.west);
        if (t.north != null) outfalls(t.north);
        wake(t);
    }

    /** Removes the tile from the live set, unlinking it from its neighbors. */
    public void remove(FloodTile t) {
        tiles.remove(t.key);
        cacheKey = Long.MIN_VALUE;
        if (t.east != null) { t.east.west = null; wake(t.east); }
        if (t.west != null) {
            t.west.east = null;
            // Each tile owns the edges on its east and south sides, so only the west and north
            // neighbors hold edges into the removed tile. An infinite sill closes them.
            for (int j = 0; j < n; j++) t.west.sillE[j * n + n - 1] = Float.POSITIVE_INFINITY;
            wake(t.west);
        }
        if (t.south != null) { t.south.north = null; wake(t.south); }
        if (t.north != null) {
            t.north.south = null;
            for (int i = 0; i < n; i++) t.north.sillS[(n - 1) * n + i] = Float.POSITIVE_INFINITY;
            wake(t.north);
        }
        for (FloodTile o : new FloodTile[]{t.east, t.west, t.south, t.north}) {
            if (o != null) outfalls(o);
        }
        int at = work.indexOf(t);
        if (at >= 0) {
            work.remove(at);
            // Moving the cursor back keeps the current pass from skipping the tile that shifted
            // into the removed slot.
            if (at < cursor) cursor--;
        }
    }

    /** Nearest and farthest horizontal distances from the tile square to the source position. */
    private void distances(FloodTile t) {
        double x0 = t.tx * 16.0 - midX, z0 = t.tz * 16.0 - midZ;
        // This is the per-axis gap between the source and the tile span [x0, x0 + 16], and it is
        // zero when the source lies inside the span. With midX = 40 and tx = 0, x0 = -40, the near
        // gap is 24 and the far extent is 40.
        double nx = Math.max(0, Math.max(x0, -(x0 + 16))), nz = Math.max(0, Math.max(z0, -(z0 + 16)));
        double fx = Math.max(Math.abs(x0), Math.abs(x0 + 16)), fz = Math.max(Math.abs(z0), Math.abs(z0 + 16));
        t.nearDist = (float) Math.sqrt(nx * nx + nz * nz);
        t.farDist = (float) Math.sqrt(fx * fx + fz * fz);
    }

    /** Marks each side without a neighbor tile as an outfall when the boundary allows it. */
    private void outfalls(FloodTile t) {
        t.outE = t.east == null && boundary.outfall(t.tx + 1, t.tz);
        t.outW = t.west == null && boundary.outfall(t.tx - 1, t.tz);
        t.outS = t.south == null && boundary.outfall(t.tx, t.tz + 1);
        t.outN = t.north == null && boundary.outfall(t.tx, t.tz - 1);
    }

    /** Computes the sill height and open width of a cell's east edge. */
    private void edgeE(FloodTile t, int i, int j) {
        int k = j * n + i;
        FloodTile o;
        int bx;
        if (i < n - 1) { o = t; bx = (i + 1) * c; } else { o = t.east; bx = 0; }
        int ax = i * c + c - 1;
        float best = Float.POSITIVE_INFINITY;
        int count = 0;
        if (o != null) {
            for (int b = 0; b < c; b++) {
                int z = j * c + b;
                int ca = z * 16 + ax, cb = z * 16 + bx;
                int sill = pairSill(t, ca, o, cb);
                if (sill == Integer.MAX_VALUE) continue;
                count++;
                best = Math.min(best, sill);
            }
        }
        t.sillE[k] = count == 0 ? Float.POSITIVE_INFINITY : best;
        // The width is the open fraction of the c block pairs across the edge. With c = 4 and
        // three open pairs, wE = 0.75, and the sill is the lowest floor among them.
        t.wE[k] = (float) count / c;
    }

    private void edgeS(FloodTile t, int i, int j) {
        int k = j * n + i;
        FloodTile o;
        int bz;
        if (j < n - 1) { o = t; bz = (j + 1) * c; } else { o = t.south; bz = 0; }
        int az = j * c + c - 1;
        float best = Float.POSITIVE_INFINITY;
        int count = 0;
        if (o != null) {
            for (int a = 0; a < c; a++) {
                int x = i * c + a;
                int sill = pairSill(t, az * 16 + x, o, bz * 16 + x);
                if (sill == Integer.MAX_VALUE) continue;
                count++;
                best = Math.min(best, sill);
            }
        }
        t.sillS[k] = count == 0 ? Float.POSITIVE_INFINITY : best;
        t.wS[k] = (float) count / c;
    }

    private static int pairSill(FloodTile a, int ca, FloodTile b, int cb) {
        int fa = a.colFloor[ca], fb = b.colFloor[cb];
        if (fa >= 536870911 || fb >= 536870911) return Integer.MAX_VALUE;
        int sill = Math.max(fa, fb);
        int top = Math.min(a.colCeil[ca], b.colCeil[cb]);
        // The pair passes water only if the higher floor lies at least one unit below the lower
        // ceiling.
        return top - sill >= 1 ? sill : Integer.MAX_VALUE;
    }

    // ---------- dynamics ----------

    void wake(FloodTile t) {
        t.calm = 0;
        if (t.asleep) {
            t.asleep = false;
            // listedAt keeps a tile from being listed twice in one timestep. A tile woken mid-step
            // is appended, so the rest of the current pass reaches it.
            if (phase != 0 && t.listedAt != stepNo) {
                t.listedAt = stepNo;
                work.add(t);
            }
        }
    }

    /** Externally wakes a tile. */
    public void touch(FloodTile t) { wake(t); }

    public boolean stepping() { return phase != 0; }

    /** Opens a timestep: collects the awake tiles, and every 16th step gives the sleeping tiles a
     *  light pass. */
    public void begin() {
        stepNo++;
        work.clear();
        boolean light = stepNo % 16 == 0;
        for (FloodTile t : tiles.values()) {
            if (!t.asleep) {
                t.listedAt = stepNo;
                work.add(t);
            } else if (light) {
                // Sleeping tiles are visited only every 16th step, so the light pass covers 16
                // timesteps at once.
                lightPass(t, dt * 16f);
            }
        }
        phase = 1;
        cursor = 0;
    }

    /** Advances the current timestep until the deadline passes, opening one when idle.
     *  Returns true when the timestep completed. */
    public boolean work(long deadlineNanos) {
        if (phase == 0) begin();
        // Every flux pass of a timestep finishes before any state pass starts, because passB reads
        // the outflows that neighbors computed in passA.
        while (phase == 1) {
            if (cursor >= work.size()) { phase = 2; cursor = 0; break; }
            passA(work.get(cursor++));
            // The deadline is checked after each tile, so every call advances at least one tile,
            // and the next call resumes at the cursor.
            if (System.nanoTime() > deadlineNanos) return false;
        }
        while (phase == 2) {
            if (cursor >= work.size()) { phase = 0; steps++; return true; }
            passB(work.get(cursor++));
            if (System.nanoTime() > deadlineNanos) return false;
        }
        return false;
    }

    /** Number of tiles stepped in the current timestep. */
    public int awake() { return work.size(); }

    private static float friction(float dt, float he) {
        // This is implicit damping: the factor stays in (0, 1] for any non-negative dt, and
        // shallow water is slowed more. With dt = 0.1 and he = 0.4 it is 1 / (1 + 0.1 * (0.15 +
        // 0.16 / 0.5)), about 0.955.
        return 1f / (1f + dt * (FRICTION + SHALLOW_FRICTION / (he + 0.1f)));
    }

    private float flux(float f, float s, float eb, float rest, FloodTile o, int ok, float sill, float w,
                       boolean outfall, FloodTile self) {
        if (o == null) {
            if (!outfall) return 0f; // missing edge facing nothing: a closed wall
            // An outfall drains only water standing above the rest level, so a cell at or below
            // its real level loses nothing through it.
            float d = s - rest;
            if (d <= 0f) return 0f;
            float he = Math.min(d, MAX_EDGE_DEPTH);
            float nf = f * friction(dt, he) + dt * G * he * d;
            return nf > 0f ? nf : 0f;
        }
        if (sill == Float.POSITIVE_INFINITY) return 0f; // no open passage
        if (o.floor[ok] >= 5.368709E08f) return 0f; // solid neighbor cell
        float sn = o.floor[ok] + o.h[ok];
        float hi = Math.max(s, sill), hj = Math.max(sn, sill), top = Math.max(hi, hj);
        float rn = o.real[ok];
        // NaN never equals itself, so rn == rn is true only when the neighbor has a real level.
        float ebn = rn == rn ? Math.max(o.floor[ok], rn - 1f) : o.floor[ok];
        float base = Math.max(sill, Math.min(eb, ebn)); // the channel the edge conveys over
        float he = Math.min(top - base, MAX_EDGE_DEPTH);
        float d = hi - hj;
        if (o != self && o.asleep && top > sill + 0.001f && (d > 0.002f || d < -0.002f || f > 1e-5f)) {
            wake(o); // water stands over the edge and would move: the sleeping neighbor must respond
        }
        if (he <= 1e-4f) return 0f;
        float nf = f * friction(dt, he) + dt * G * w * he * d;
        return nf > 0f ? nf : 0f;
    }

    private void passA(FloodTile t) {
        int n = this.n;
        float area = (float) c * c;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                float fl = t.floor[k];
                if (fl >= 5.368709E08f) {
                    t.fE[k] = 0f; t.fW[k] = 0f; t.fS[k] = 0f; t.fN[k] = 0f;
                    continue;
                }
                float h = t.h[k];
                if (h <= 0f) {
                    t.fE[k] = 0f; t.fW[k] = 0f; t.fS[k] = 0f; t.fN[k] = 0f;
                    continue;
                }
                float s = fl + h;
                float r = t.real[k];
                float eb = r == r ? Math.max(fl, r - 1f) : fl;
                float rest = r == r ? Math.max(fl, r) : fl;
                FloodTile o;
                int ok;
                if (i < n - 1) { o = t; ok = k + 1; } else { o = t.east; ok = j * n; }
                float fe = flux(t.fE[k], s, eb, rest, o, ok, t.sillE[k], t.wE[k], t.outE, t);
                float sill, w;
                if (i > 0) { o = t; ok = k - 1; sill = t.sillE[ok]; w = t.wE[ok]; }
                else { o = t.west; ok = j * n + n - 1; sill = o == null ? Float.POSITIVE_INFINITY : o.sillE[ok]; w = o == null ? 0f : o.wE[ok]; }
                float fw = flux(t.fW[k], s, eb, rest, o, ok, sill, w, t.outW, t);
                if (j < n - 1) { o = t; ok = k + n; } else { o = t.south; ok = i; }
                float fs = flux(t.fS[k], s, eb, rest, o, ok, t.sillS[k], t.wS[k], t.outS, t);
                if (j > 0) { o = t; ok = k - n; sill = t.sillS[ok]; w = t.wS[ok]; }
                else { o = t.north; ok = (n - 1) * n + i; sill = o == null ? Float.POSITIVE_INFINITY : o.sillS[ok]; w = o == null ? 0f : o.wS[ok]; }
                float fn = flux(t.fN[k], s, eb, rest, o, ok, sill, w, t.outN, t);
                // Outflow limit: a cell cannot push more water than it holds this timestep.
                float out = (fe + fw + fs + fn) * dt;
                // With h = 0.5, c = 4 and open = 1, the cell holds 8. If the fluxes sum to 100 and
                // dt = 0.1, the outflow of 10 is scaled by 0.8.
                float vol = h * area * t.open[k];
                if (out > vol) {
                    float scale = out > 0f ? vol / out : 0f;
                    fe *= scale; fw *= scale; fs *= scale; fn *= scale;
                }
                t.fE[k] = fe; t.fW[k] = fw; t.fS[k] = fs; t.fN[k] = fn;
            }
        }
        cellWork += (long) n * n;
    }

    private void passB(FloodTile t) {
        int n = this.n;
        float area = (float) c * c;
        float dt = this.dt;
        // farDist checks whether any part of the tile can lie beyond 0.85 * reach before paying
        // for per-cell distances.
        boolean sink = t.farDist > reach * 0.85f;
        boolean hasSource = false;
        float maxChange = 0f, maxFlux = 0f;
        long mask = 0L;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                float fl = t.floor[k];
                if (fl >= 5.368709E08f) {
                    t.u[k] = 0f; t.v[k] = 0f;
                    continue;
                }
                // Inflow is the neighbor's stored outflow across the shared face. Fluxes are kept
                // one-way and never negative, so net flow is this cell's outflow minus what each
                // neighbor pushes back. A sleeping neighbor has zeroed fluxes, so it adds nothing
                // here.
                float fromW = i > 0 ? t.fE[k - 1] : (t.west != null ? t.west.fE[j * n + n - 1] : 0f);
                float fromE = i < n - 1 ? t.fW[k + 1] : (t.east != null ? t.east.fW[j * n] : 0f);
                float fromN = j > 0 ? t.fS[k - n] : (t.north != null ? t.north.fS[(n - 1) * n + i] : 0f);
                float fromS = j < n - 1 ? t.fN[k + n] : (t.south != null ? t.south.fN[i] : 0f);
                float out = t.fE[k] + t.fW[k] + t.fS[k] + t.fN[k];
                float in = fromW + fromE + fromN + fromS;
                float h = t.h[k];
                float r = t.real[k];
                if (h <= 0f && in <= 0f && !t.source[k] && r != r) {
                    t.u[k] = 0f; t.v[k] = 0f; // dry, nothing arriving, no source and no real level: settled
                    continue;
                }
                // The open fraction is floored at 0.2 so a nearly closed cell does not turn a
                // small net inflow into a huge depth change.
                float nh = h + dt * (in - out) / (area * Math.max(t.open[k], 0.2f));
                boolean hasReal = r == r;
                if (nh > 0f) {
                    if (!hasReal) nh -= loss * dt;
                    else if (fl + nh > r) nh = Math.max(r - fl, nh - loss * dt);
                    if (sink) {
                        float cx = t.tx * 16 + i * c + c * 0.5f, cz = t.tz * 16 + j * c + c * 0.5f;
                        float d = (float) Math.sqrt((cx - midX) * (cx - midX) + (cz - midZ) * (cz - midZ));
                        // The drain ramps smoothly from zero at 0.85 * reach to full strength at
                        // 1.2 * reach. At full ramp the fraction removed per step is dt *
                        // reachSink * 4, capped at the whole depth.
                        float ramp = smooth(reach * 0.85f, reach * 1.2f, d);
                        if (ramp > 0f) nh -= nh * Math.min(1f, dt * reachSink * ramp * (1f + 3f * ramp));
                    }
                    if (t.hasSink && t.sink[k] > 0f) nh = Math.max(0f, nh - t.sink[k] * dt);
                }
                if (t.source[k]) {
                    hasSource = true;
                    // A source cell with a set stage is pinned to that surface, overriding the
                    // flux result. When stage is NaN, the computed depth stands.
                    if (stage == stage) nh = Math.max(0f, stage - fl);
                }
                if (hasReal) nh = Math.max(nh, r - fl); // measured water is a floor, never a ceiling
                float room = t.ceil[k] - fl;
                // Depth never exceeds the open space below the ceiling.
                if (nh > room) nh = room;
                if (nh < 1e-4f) nh = 0f;
                float change = Math.abs(nh - h);
                maxChange = Math.max(maxChange, change);
                maxFlux = Math.max(maxFlux, out);
                t.h[k] = nh;
                // This is the net discharge on each axis, averaged over the cell's two faces.
                // Dividing by depth times the cell width c gives velocity, with depth held at 0.1
                // or more so thin water does not blow it up.
                float qx = (t.fE[k] - fromE + fromW - t.fW[k]) * 0.5f;
                float qz = (t.fS[k] - fromS + fromN - t.fN[k]) * 0.5f;
                float depth = Math.max(nh, 0.1f) * c;
                float nu = clamp(qx / depth, -6f, 6f);
                float nv = clamp(qz / depth, -6f, 6f);
                t.changeV = Math.max(t.changeV, Math.abs(nu - t.u[k]) + Math.abs(nv - t.v[k]));
                t.u[k] = nu; t.v[k] = nv;
                if (t.wet(k)) mask |= (1L << k);
            }
        }
        cellWork += (long) n * n;
        t.changeH += maxChange;
        version(t, mask);
        want(t);
        // A tile sleeps only after SLEEP_AFTER consecutive quiet steps with no source. Its fluxes
        // and velocities are then zeroed, so neighbors read no inflow from it.
        if (hasSource || maxChange >= 0.0002f || maxFlux * dt >= 0.0002f * area) {
            t.calm = 0;
        } else if (++t.calm >= SLEEP_AFTER) {
            t.asleep = true;
            int cells = n * n;
            for (int k = 0; k < cells; k++) {
                t.fE[k] = 0f; t.fW[k] = 0f; t.fS[k] = 0f; t.fN[k] = 0f;
                t.u[k] = 0f; t.v[k] = 0f;
            }
        }
    }

    /** Coarse update for sleeping tiles: applies loss, the reach sink and drains over the given time. */
    private void lightPass(FloodTile t, float time) {
        boolean sink = t.farDist > reach * 0.85f;
        long mask = 0L;
        float lightChange = 0f;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                float fl = t.floor[k];
                float h = t.h[k];
                if (fl >= 5.368709E08f || h <= 0f) continue;
                float r = t.real[k];
                float nh = h;
                if (r != r) nh -= loss * time;
                else if (fl + nh > r) nh = Math.max(r - fl, nh - loss * time);
                if (sink) {
                    float cx = t.tx * 16 + i * c + c * 0.5f, cz = t.tz * 16 + j * c + c * 0.5f;
                    float d = (float) Math.sqrt((cx - midX) * (cx - midX) + (cz - midZ) * (cz - midZ));
                    float ramp = smooth(reach * 0.85f, reach * 1.2f, d);
                    nh -= nh * Math.min(1f, time * reachSink * ramp * (1f + 3f * ramp));
                }
                if (t.hasSink && t.sink[k] > 0f) nh = Math.max(r == r ? Math.max(0f, r - fl) : 0f, nh - t.sink[k] * time);
                if (nh < 1e-4f) nh = 0f;
                lightChange = Math.max(lightChange, Math.abs(nh - h));
                t.h[k] = nh;
                if (t.wet(k)) mask |= (1L << k);
            }
        }
        t.changeH += lightChange;
        version(t, mask);
    }

    private void version(FloodTile t, long mask) {
        // Changes accumulate until the wet mask differs or the totals pass 0.03 in depth or 0.15
        // in velocity. This way slow drift is still published without a version bump every step.
        if (mask != t.wetMask || t.changeH > 0.03f || t.changeV > 0.15f) {
            t.wetMask = mask;
            t.version = ++clock;
            t.changeH = 0f;
            t.changeV = 0f;
        }
    }

    /** Records the missing neighbor tiles that wet edge cells would flow into, once per side. */
    private void want(FloodTile t) {
        int n = this.n;
        boolean e = false, w = false, s = false, north = false;
        for (int a = 0; a < n; a++) {
            // Only a side with neither a neighbor tile nor an outfall asks for the missing tile.
            e |= t.east == null && !t.outE && t.h[a * n + n - 1] > WET;
            w |= t.west == null && !t.outW && t.h[a * n] > WET;
            s |= t.south == null && !t.outS && t.h[(n - 1) * n + a] > WET;
            north |= t.north == null && !t.outN && t.h[a] > WET;
        }
        if (e) wanted.add(FloodTile.pack(t.tx + 1, t.tz));
        if (w) wanted.add(FloodTile.pack(t.tx - 1, t.tz));
        if (s) wanted.add(FloodTile.pack(t.tx, t.tz + 1));
        if (north) wanted.add(FloodTile.pack(t.tx, t.tz - 1));
    }

    /** Recomputes the outfall flags of every tile. */
    public void refreshOutfalls() {
        for (FloodTile t : tiles.values()) outfalls(t);
    }

    // ---------- queries (pure readers) ----------

    private FloodTile tileAtCell(int cx, int cz) {
        int tx = Math.floorDiv(cx, n), tz = Math.floorDiv(cz, n);
        long key = FloodTile.pack(tx, tz);
        // This is a one-entry cache. add and remove reset cacheKey, so a tile is never returned
        // after it leaves.
        if (key != cacheKey) {
            cacheKey = key;
            cacheTile = tiles.get(key);
        }
        return cacheTile;
    }

    /** Bilinear world-space water surface over cell centers. NaN off the simulated region or on a
     *  dry cell. */
    public double surface(double x, double z) {
        // floorDiv keeps negative coordinates in the right cell: with c = 4, x = -0.5 lies in cell
        // -1.
        int cx = Math.floorDiv((int) Math.floor(x), c), cz = Math.floorDiv((int) Math.floor(z), c);
        FloodTile t = tileAtCell(cx, cz);
        if (t == null) return Double.NaN;
        int k = (cz - t.tz * n) * n + (cx - t.tx * n);
        if (!t.wet(k)) return Double.NaN;
        float s0 = t.surface(k);
        // Cell k centers sit at ((i+0.5)*c, (j+0.5)*c); bilinear over the four surrounding centers,
        // restricted to cells wet and near s0 so a dry neighbor never biases the interpolation.
        double gx = x / c - 0.5, gz = z / c - 0.5;
        int ci = (int) Math.floor(gx), cj = (int) Math.floor(gz);
        double fx = gx - ci, fz = gz - cj;
        double sum = 0, wsum = 0;
        for (int b = 0; b < 2; b++) {
            for (int a = 0; a < 2; a++) {
                double w = (a == 0 ? 1 - fx : fx) * (b == 0 ? 1 - fz : fz);
                if (w <= 0) continue;
                FloodTile o = tileAtCell(ci + a, cj + b);
                if (o == null) continue;
                int ok = (cj + b - o.tz * n) * n + (ci + a - o.tx * n);
                if (!o.wet(ok)) continue;
                float s = o.surface(ok);
                // Neighbors whose surface differs from s0 by more than 0.6 are taken as separate
                // water and left out.
                if (Math.abs(s - s0) > 0.6f) continue;
                sum += s * w;
                wsum += w;
            }
        }
        // When no neighbor qualifies, the cell's own surface is returned.
        return wsum > 0 ? sum / wsum : s0;
    }

    /** Bilinear horizontal flow velocity written to out, weighted like {@link #surface}. Returns false
     *  off the simulated region or on a dry cell. */
    public boolean flow(double x, double z, double[] out) {
        int cx = Math.floorDiv((int) Math.floor(x), c), cz = Math.floorDiv((int) Math.floor(z), c);
        FloodTile t = tileAtCell(cx, cz);
        if (t == null) return false;
        int k = (cz - t.tz * n) * n + (cx - t.tx * n);
        if (!t.wet(k)) return false;
        float s0 = t.surface(k);
        double gx = x / c - 0.5, gz = z / c - 0.5;
        int ci = (int) Math.floor(gx), cj = (int) Math.floor(gz);
        double fx = gx - ci, fz = gz - cj;
        double su = 0, sv = 0, wsum = 0;
        for (int b = 0; b < 2; b++) {
            for (int a = 0; a < 2; a++) {
                double w = (a == 0 ? 1 - fx : fx) * (b == 0 ? 1 - fz : fz);
                if (w <= 0) continue;
                FloodTile o = tileAtCell(ci + a, cj + b);
                if (o == null) continue;
                int ok = (cj + b - o.tz * n) * n + (ci + a - o.tx * n);
                if (!o.wet(ok) || Math.abs(o.surface(ok) - s0) > 0.6f) continue;
                su += o.u[ok] * w;
                sv += o.v[ok] * w;
                wsum += w;
            }
        }
        if (wsum > 0) {
            out[0] = su / wsum;
            out[1] = sv / wsum;
        } else {
            out[0] = t.u[k];
            out[1] = t.v[k];
        }
        return true;
    }

    /** Floor elevation of the cell containing the point, NaN off the region or on a solid cell. */
    public double floorAt(double x, double z) {
        int cx = Math.floorDiv((int) Math.floor(x), c), cz = Math.floorDiv((int) Math.floor(z), c);
        FloodTile t = tileAtCell(cx, cz);
        if (t == null) return Double.NaN;
        float f = t.floor[(cz - t.tz * n) * n + (cx - t.tx * n)];
        return f >= 5.368709E08f ? Double.NaN : f;
    }

    /** Cell index within a tile for a block position. */
    public int cellIndex(FloodTile t, int bx, int bz) {
        return (bz & 15) / c * n + (bx & 15) / c;
    }

    static float smooth(float a, float b, float x) {
        float t = clamp((x - a) / (b - a), 0f, 1f);
        // Hermite smoothstep, which requires a and b to differ.
        return t * t * (3f - 2f * t);
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public interface Boundary {
        /** Whether water leaving through the given missing tile position drains away. */
        boolean outfall(int tx, int tz);
    }
}
