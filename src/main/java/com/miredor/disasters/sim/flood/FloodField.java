package com.miredor.disasters.sim.flood;

/** Flood water queries. */
public interface FloodField {
    double surface(int tx, double x, double z);
    /**
     * Results are written into the caller-supplied out array, not returned.
     */
    boolean flow(int tx, double x, double z, double[] out);
    double floor(int tx, double x, double z);
    /** Tile cell size. */
    int cellSize(int tx);
}
