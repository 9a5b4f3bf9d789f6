package com.miredor.disasters.config;

/** Where new storms appear (the {@code stormSpawnMode} gameplay setting):
 *  <ul>
 *    <li>{@link #NATURAL} — storms form far away and travel with the wind.</li>
 *    <li>{@link #AROUND_PLAYERS} — storms form all around the player.</li>
 *    <li>{@link #CHASE_PLAYERS} — storms chase the nearest player.</li>
 *  </ul> */
public enum StormSpawnMode {
    /**
     * GameplaySettings reads and writes this setting by ordinal, so the order of these constants
     * is the panel's numbering.
     */
    NATURAL("Natural", "form far away and travel with the wind"),
    AROUND_PLAYERS("Around you", "form all around you"),
    CHASE_PLAYERS("Chase you", "chase the nearest player");

    private final String label, what;

    StormSpawnMode(String label, String what) {
        this.label = label;
        this.what = what;
    }

    /**
     * Shown after "New storms:" in the change message.
     */
    public String label() {
        return label;
    }

    /**
     * Completes the message "(they ...)", so it must read on from "they".
     */
    public String what() {
        return what;
    }
}
