package com.miredor.disasters.sim;

import com.miredor.disasters.sim.flood.FloodField;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Read-only view of the weather simulation: systems, tornadoes, time,
 * and the background steering field (u, v).
 */
public interface WeatherView {
    java.util.List<SystemState> systems();
    java.util.List<TornadoState> tornadoes();
    /** [ticks] — the same clock system and tornado ages are counted on. */
    double time();
    /** Seed of the simulation's noise fields. */
    long seed();

    /** Background steering wind at a position. */
    double backgroundU(double x, double z);
    double backgroundV(double x, double z);

    /** Standing water, if this simulation tracks it. */
    default com.miredor.disasters.sim.flood.@Nullable FloodField floodField() { return null; }

    /** Drain columns, if this simulation keeps them. */
    default com.miredor.disasters.sim.flood.@Nullable StormDrains stormDrains() { return null; }

    /** True when any FLOOD or TSUNAMI is alive, or a TROPICAL_CYCLONE with p3 above 25. */
    default boolean hasWater() { return anyWater(systems()); }
    /**
     * Static so WeatherManager can run it on its raw list for its per-tick cache.
     */
    static boolean anyWater(java.util.List<SystemState> systems) {
        for (int i = 0, n = systems.size(); i < n; i++) {
            SystemState s = systems.get(i);
            // && binds tighter than ||, so the p3 test applies only to cyclones. A cyclone with p3
            // exactly 25 does not count.
            if (s.kind == SystemKind.FLOOD || s.kind == SystemKind.TSUNAMI
                || s.kind == SystemKind.TROPICAL_CYCLONE && s.p3 > 25f) return true;
        }
        return false;
    }
}
