/*
 * Writes four fixed sets of gameplay values into the live server config. `apply` sets each global
 * option for the chosen preset directly, then sets per-disaster damage and frequency through
 * helpers that loop over `disasters()`. Finally it saves the config spec once.
 */
package com.miredor.disasters.config;

/**
 * One-click presets that tune how often disasters happen and how destructive they are.
 *
 * <p>A preset only changes gameplay settings; simulation and performance settings such as the
 * simulation radius are left alone.
 */
public enum GameplayPreset {
    CALM_SURVIVAL,
    BALANCED,
    STORM_CHASER,
    DISASTER_SURVIVAL;

    /** Apply this preset's values to the live config and save it. */
    public void apply() {
        var s = DDConfig.SERVER;
        // The switch has a branch for each of the four constants, so every preset sets the same
        // global options and the result does not depend on earlier config values.
        switch (this) {
            case CALM_SURVIVAL -> {
                s.stormFrequency.set(0.6);
                s.tornadoFrequency.set(0.3);
                s.maxEF.set(2);
                s.terrainDamage.set(false);
                s.groundScouring.set(false);
                s.entityForceScale.set(0.6);
                s.hurricaneFrequency.set(0.4);
                s.maxHurricaneCategory.set(2);
                s.multiVortexChance.set(0.05);
                s.satelliteChance.set(0.01);
                // Containers are protected in every preset.
                s.protectContainers.set(true);
                s.protectBlockEntities.set(true);
                s.debrisImpactDamage.set(0.5);
                // Turns per-disaster damage off for every disaster except the three skipped in
                // `setDisasterDamage`, which keep whatever they had before.
                setDisasterDamage(false);
                // This scales all fourteen disaster sections, including the three whose damage
                // flag the helper leaves untouched.
                setDisasterFrequency(0.4);
            }
            case BALANCED -> {
                s.stormFrequency.set(1.0);
                s.tornadoFrequency.set(1.0);
                s.maxEF.set(5);
                s.terrainDamage.set(true);
                s.groundScouring.set(true);
                s.entityForceScale.set(1.0);
                s.hurricaneFrequency.set(1.0);
                s.maxHurricaneCategory.set(5);
                s.multiVortexChance.set(0.12);
                s.satelliteChance.set(0.04);
                s.protectContainers.set(true);
                s.protectBlockEntities.set(true);
                s.debrisImpactDamage.set(1.0);
                setDisasterDamage(true);
                setDisasterFrequency(1.0);
            }
            case STORM_CHASER -> {
                s.stormFrequency.set(1.8);
                s.tornadoFrequency.set(2.5);
                s.maxEF.set(5);
                s.terrainDamage.set(true);
                s.groundScouring.set(true);
                s.entityForceScale.set(1.0);
                s.hurricaneFrequency.set(1.5);
                s.maxHurricaneCategory.set(5);
                s.multiVortexChance.set(0.20);
                s.satelliteChance.set(0.08);
                s.protectContainers.set(true);
                s.protectBlockEntities.set(true);
                s.debrisImpactDamage.set(1.0);
                setDisasterDamage(true);
                setDisasterFrequency(1.2);
            }
            case DISASTER_SURVIVAL -> {
                // The most frequent and strongest preset; only other block entities lose protection.
                s.stormFrequency.set(2.5);
                s.tornadoFrequency.set(3.0);
                s.maxEF.set(5);
                s.terrainDamage.set(true);
                s.groundScouring.set(true);
                s.entityForceScale.set(1.3);
                s.hurricaneFrequency.set(2.5);
                s.maxHurricaneCategory.set(5);
                s.multiVortexChance.set(0.18);
                s.satelliteChance.set(0.06);
                s.protectContainers.set(true);
                s.protectBlockEntities.set(false);
                s.debrisImpactDamage.set(1.5);
                setDisasterDamage(true);
                setDisasterFrequency(2.5);
            }
        }
        // Writes all the values set above to the config file in a single save, after every option
        // has been changed.
        DDConfig.SERVER_SPEC.save();
    }

    private static void setDisasterDamage(boolean on) {
        // The sections are matched by reference against the live config objects, so only these
        // exact three sections are skipped.
        for (DDConfig.Disaster d : disasters()) {
            // Thunderstorms, sandstorms and heatwaves keep their own damage setting.
            if (d == DDConfig.SERVER.thunderstorms || d == DDConfig.SERVER.sandstorms
                    || d == DDConfig.SERVER.heatwaves) continue;
            d.damage.set(on);
        }
    }

    private static void setDisasterFrequency(double frequency) {
        // Unlike the damage helper, this has no exclusions and sets every disaster section to the
        // same multiplier.
        for (DDConfig.Disaster d : disasters()) d.frequency.set(frequency);
    }

    /** Every disaster config section. */
    public static DDConfig.Disaster[] disasters() {
        var s = DDConfig.SERVER;
        // The array is rebuilt from the live config on every call. A disaster section added here
        // is automatically covered by both preset helpers.
        return new DDConfig.Disaster[] {
                s.thunderstorms, s.hailstorms, s.straightLineWinds, s.downbursts, s.blizzards,
                s.sandstorms, s.heatwaves, s.droughts, s.flashFloods, s.riverFloods, s.wildfires,
                s.earthquakes, s.landslides, s.tsunamis
        };
    }
}
