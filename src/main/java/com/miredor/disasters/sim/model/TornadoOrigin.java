package com.miredor.disasters.sim.model;

/**
 * Where a tornado came from.
 */
public enum TornadoOrigin {
    SUPERCELL,
    QLCS,
    LANDSPOUT,
    WATERSPOUT,
    TROPICAL;

    /**
     * Cached once; callers share this array, so it must not be written to.
     */
    public static final TornadoOrigin[] VALUES = values();
}
