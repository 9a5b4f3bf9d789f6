/*
 * Lists the weather and disaster kinds; hasClouds is true only for the storm cell, rain system,
 * tropical cyclone and blizzard kinds.
 */
package com.miredor.disasters.sim.model;

public enum SystemKind {
    STORM_CELL,
    RAIN_SYSTEM,
    TROPICAL_CYCLONE,
    BLIZZARD,
    SANDSTORM,
    HEATWAVE,
    DROUGHT,
    FLOOD,
    WILDFIRE,
    EARTHQUAKE,
    LANDSLIDE,
    TSUNAMI,
    DOWNBURST;

    /**
     * SystemState.read indexes this array by the ordinal sent over the network.
     */
    public static final SystemKind[] VALUES = values();

    public boolean hasClouds() {
        return this == STORM_CELL || this == RAIN_SYSTEM || this == TROPICAL_CYCLONE || this == BLIZZARD;
    }
}
