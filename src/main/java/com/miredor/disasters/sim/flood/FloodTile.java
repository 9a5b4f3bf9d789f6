package com.miredor.disasters.sim.flood;

import java.util.Arrays;

/**
 * One chunk of water, a plain cell grid.
 */
public final class FloodTile {
    public final int tx, tz; // chunk coordinates
    public final long key;
    /**
     * c must divide 16 for the n by n cells to cover all 16 by 16 columns; c = 4 gives n = 4.
     */
    final int c, n; // cell size in blocks, cells per side (16/c)
    /** Maximum candidate layers stored per column. */
    public static final int MAXC = 4;
    public final int[] candCount = new int[256];   // layers in use
    /**
     * Column col uses slots col * MAXC to col * MAXC + MAXC - 1 in these arrays.
     */
    public final int[] candFloor = new int[256 * MAXC];   // floor of each layer
    public final int[] candCeil = new int[256 * MAXC];   // ceiling of each layer
    public final int[] candReal = new int[256 * MAXC];   // water surface of the layer
    boolean defaulted;

    // per-column scan, a CLOSED floor marks an unusable column
    public final int[] colFloor = new int[256];
    public final int[] colCeil = new int[256]; // OPEN_TOP when nothing is above
    public final int[] colReal = new int[256]; // water surface, NO_WATER for none
    final boolean[] skyAbove = new boolean[256]; // column open to the sky

    final float[] floor, ceil, real, open, h, fE, fW, fS, fN, u, v;
    // openings towards the east and south neighbours, +inf where closed
    final float[] sillE, wE, sillS, wS;
    final boolean[] source; final float[] sink; // source cells, drain sinks per cell
    boolean hasSink; // skip clearing when no sink is set
    FloodTile east, west, south, north; // neighbouring tiles (null = none)
    boolean outE, outW, outS, outN; // open boundaries
    int calm; // consecutive still steps
    boolean asleep;
    int listedAt = -1;
    float owedLoss;
    float nearDist, farDist;
    public int version; // sync resends a tile when this changes
    float changeH, changeV;
    long wetMask; // one bit per wet cell

    public static final int CLOSED = 536870911; // column floor marking an unusable column
    public static final int OPEN_TOP = 1073741823; // column ceiling open to the sky
    public static final int NO_WATER = -536870912; // column without water

    public FloodTile(int tx, int tz, int c) {
        this.tx = tx;
        this.tz = tz;
        this.key = pack(tx, tz);
        this.c = c;
        this.n = 16 / c;
        int cells = n * n;
        floor = new float[cells];
        ceil = new float[cells];
        real = new float[cells];
        open = new float[cells];
        h = new float[cells];
        fE = new float[cells];
        fW = new float[cells];
        fS = new float[cells];
        fN = new float[cells];
        u = new float[cells];
        v = new float[cells];
        sillE = new float[cells];
        wE = new float[cells];
        sillS = new float[cells];
        wS = new float[cells];
        source = new boolean[cells];
        sink = new float[cells];
        // Openings start closed (+inf), and columns start unusable, without ceiling or water,
        // until a scan fills them in.
        java.util.Arrays.fill(sillE, Float.POSITIVE_INFINITY);
        java.util.Arrays.fill(sillS, Float.POSITIVE_INFINITY);
        java.util.Arrays.fill(colFloor, CLOSED);
        java.util.Arrays.fill(colCeil, OPEN_TOP);
        java.util.Arrays.fill(colReal, NO_WATER);
        nearDist = 0f;
        farDist = java.lang.Float.MAX_VALUE;
    }

    public static long pack(int tx, int tz) {
        // Masking stops a negative tx from sign-extending into the tz half: pack(-1, 2) is
        // 0x00000002FFFFFFFF.
        return tx & 0xFFFFFFFFL | (tz & 0xFFFFFFFFL) << 32;
    }

    public int cells() {
        return n * n;
    }

    public int cellSize() {
        return c;
    }

    public int perSide() {
        return n;
    }

    boolean usable(int k) {
        // Unusable cells are set to the same float cast of CLOSED, so they fail this test even
        // though the cast rounds.
        return floor[k] < (float) CLOSED;
    }

    public boolean wet(int k) {
        float d = h[k];
        // Depth under 0.02 never counts as wet.
        if (d < 0.02f) return false;
        float r = real[k];
        // Without a real surface (NaN) any such depth is wet; otherwise water must stand more than
        // 0.04 above it, so floor 60, depth 1 and real 60.5 is wet.
        return r != r || floor[k] + d > r + 0.04f;
    }

    public float depth(int k) {
        return h[k];
    }

    public float surface(int k) {
        return floor[k] + h[k];
    }

    public float floorOf(int k) {
        return floor[k];
    }

    public float flowX(int k) {
        return u[k];
    }

    public float flowZ(int k) {
        return v[k];
    }

    /** Adds a candidate layer to a column, ignored once MAXC layers are stored. */
    public void addLayer(int col, int floor, int ceil, int real) {
        int n = candCount[col];
        // Layers beyond MAXC are dropped without notice.
        if (n >= MAXC) return;
        int i = col * MAXC + n;
        candFloor[i] = floor;
        candCeil[i] = ceil;
        candReal[i] = real;
        candCount[col] = n + 1;
    }

    /** Adds drain depth per second to a cell. */
    void sinkAt(int k, float depthPerSecond) {
        // Sinks add up, so overlapping drains sum on a cell.
        sink[k] += depthPerSecond;
        hasSink = true;
    }

    void clearSinks() {
        // hasSink lets tiles no drain reached skip the fill.
        if (hasSink) {
            java.util.Arrays.fill(sink, 0f);
            hasSink = false;
        }
    }

    public void setDepth(int k, float d) {
        h[k] = d;
    }

    // scan, block columns to cell grid
    void cellsFromColumns() {
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                int lo = CLOSED, hi = Integer.MIN_VALUE, r = NO_WATER, count = 0;
                for (int b = 0; b < c; b++)
                    for (int a = 0; a < c; a++) {
                        // Columns are indexed z * 16 + x within the chunk; with c = 4, cell i = 1,
                        // j = 2 covers x 4 to 7 and z 8 to 11.
                        int col = (j * c + b) * 16 + i * c + a;
                        int f = colFloor[col];
                        if (f >= CLOSED) continue;
                        count++;
                        // The cell takes the lowest floor, highest ceiling (sky counts as
                        // OPEN_TOP) and highest water surface among its usable columns.
                        lo = Math.min(lo, f);
                        hi = Math.max(hi, skyAbove[col] ? OPEN_TOP : colCeil[col]);
                        r = Math.max(r, colReal[col]);
                    }
                if (count == 0) {
                    // no usable column, the cell is unusable
                    floor[k] = ceil[k] = (float) CLOSED;
                    real[k] = Float.NaN;
                    open[k] = 0;
                    h[k] = 0;
                } else {
                    floor[k] = lo;
                    // an open ceiling becomes +inf
                    ceil[k] = hi >= OPEN_TOP ? Float.POSITIVE_INFINITY : hi;
                    // NaN when no column has water
                    real[k] = r == NO_WATER ? Float.NaN : r;
                    // open is the usable share of the cell: 3 usable columns of 4 give 0.75 for c
                    // = 2.
                    open[k] = (float) count / (c * c);
                    // Depth is cut to fit between floor and ceiling, never below zero.
                    if (h[k] > ceil[k] - floor[k]) h[k] = Math.max(0, ceil[k] - floor[k]);
                }
            }
    }

}
