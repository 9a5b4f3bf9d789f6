package com.miredor.disasters.sim.model;

/** Cell morphology — vertical development and structure. */
public enum CellType {
    CUMULUS,        // small fair-weather cu
    ORDINARY,       // single pulse storm
    MULTICELL,      // cluster of pulses
    SUPERCELL,      // rotating mesocyclone
    SQUALL_SEGMENT; // linear leading-edge windstorm

    /**
     * Shared by index with SystemState.read(), which turns a network byte into a constant, so keep
     * the constant order fixed.
     */
    public static final CellType[] VALUES = values();
}
