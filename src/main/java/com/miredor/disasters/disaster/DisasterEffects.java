/*
 * Runs every per-level hazard from one server tick and spreads the costlier ones over time by
 * taking the game time modulo a period. Hail, water, quakes and fire whirls run every tick. The
 * others run every 2, 5, 10, 20 or 100 ticks. Wildfires run only when they are enabled in the
 * config.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.WeatherManager;

import net.minecraft.server.level.ServerLevel;

/** Runs the per-level disaster effects on their tick schedules. */
public final class DisasterEffects {

    private DisasterEffects() {}

    public static void tick(ServerLevel level, WeatherManager wm) {
        if (level.players().isEmpty()) return; // nothing to do without players
        long gt = level.getGameTime();
        DDConfig.Server c = DDConfig.SERVER;

        Hazards.hail(level, wm);
        if (gt % 2L == 0L) Hazards.straightLineWinds(level, wm);
        if (gt % 10L == 0L) HurricaneDebris.tick(level, wm);
        if (gt % 5L == 0L) { Hazards.snow(level, wm); Hazards.freezingRain(level, wm); }
        if (gt % 20L == 0L) Hazards.heatAndDrought(level, wm);
        Water.tick(level, wm);
        Hazards.quakes(level, wm);
        if (c.wildfires.enabled.get()) Wildfires.tick(level, wm);
        FireWhirls.tick(level, wm);
        if (gt % 100L == 0L) Triggers.check(level, wm);
    }
}
