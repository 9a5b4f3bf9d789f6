/*
 * Builds and advances the state records for each disaster kind. Each builder fills a fresh
 * SystemState from a spawn point, a random source and often the local atmosphere sample. It sets
 * an id from the manager, a random seed, a config-capped severity, radius, lifetime and
 * kind-specific p1..p3 values. evolve then compares age with lifetime to set intensity and stage,
 * reading those same fields per kind. finished decides when a record is done, and world effects
 * are handed to DisasterEffects.tick.
 */
package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.DisasterEffects;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Spawn factories, per-system evolution, and effect dispatch for every kind.
 */
public final class DisasterLogic {
    private DisasterLogic() {}

    // ---------------------------------------------------------------- builders

    private static SystemState base(WeatherManager m, SystemKind kind, double x, double z,
                                    Atmosphere.Sample env, RandomSource r) {
        // Shared start for the kinds that move with the steering wind: it sets identity, seed and
        // position, and turns the steering vector into a heading.
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = kind;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        // Dividing by at least 0.5 avoids blowing up on calm air, so weak winds give a shortened
        // heading. For example, steer (3,4) gives sp 5 and heading (0.6,0.8), while steer (0.1,0)
        // gives heading (0.2,0).
        double sp = Math.max(0.5, Math.hypot(env.steerU, env.steerV));
        s.dirX = (float) (env.steerU / sp);
        s.dirZ = (float) (env.steerV / sp);
        return s;
    }

    public static SystemState newBlizzard(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = base(m, SystemKind.BLIZZARD, x, z, env, r);
        // Severity is a random draw in [0.4,1.0) capped by the config maximum; a draw of 0.5 gives
        // 0.7, a cap of 0.6 lowers that to 0.6, and wind p1 becomes 14+18*0.6 = 24.8.
        double sev = Math.min(DDConfig.SERVER.blizzards.maxSeverity.get(), 0.4 + r.nextDouble() * 0.6);
        s.radius = (float) ((700 + r.nextDouble() * 600) * DDConfig.SERVER.stormSizeScale.get());
        s.p1 = (float) (14 + 18 * sev);      // wind m/s
        s.peak = (float) sev;
        s.lifetime = 18000 + r.nextInt(30000);
        s.cloudBase = 110;
        s.cloudTop = 210;
        s.precip = 0.8f;
        s.set(SystemState.FLAG_SNOW, true);
        // The constants multiply to 0.0144, so a steering magnitude of 10 gives a speed of 0.144
        // along the heading, scaled down further when the heading was shortened by the calm-air
        // clamp.
        double speed = Math.hypot(env.steerU, env.steerV) * 0.05 * 0.32 * 0.9;
        s.vx = s.dirX * speed;
        s.vz = s.dirZ * speed;
        return s;
    }

    public static SystemState newSandstorm(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = base(m, SystemKind.SANDSTORM, x, z, env, r);
        double sev = Math.min(DDConfig.SERVER.sandstorms.maxSeverity.get(), 0.4 + r.nextDouble() * 0.6);
        s.radius = (float) ((400 + r.nextDouble() * 500) * DDConfig.SERVER.stormSizeScale.get());
        s.p1 = (float) (12 + 16 * sev);
        s.p2 = (float) (40 + 80 * sev);      // wall height
        s.peak = (float) sev;
        s.lifetime = 9000 + r.nextInt(15000);
        s.cloudBase = 64;
        // The cloud top sits p2 above 64, so 104 to 184 at spawn; evolve later moves the base to
        // the local elevation.
        s.cloudTop = 64 + s.p2;
        double speed = Math.hypot(env.steerU, env.steerV) * 0.05 * 0.32 * 1.4;
        s.vx = s.dirX * speed;
        s.vz = s.dirZ * speed;
        return s;
    }

    public static SystemState newHeatwave(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = base(m, SystemKind.HEATWAVE, x, z, env, r);
        double sev = Math.min(DDConfig.SERVER.heatwaves.maxSeverity.get(), 0.35 + r.nextDouble() * 0.65);
        s.radius = (float) (2400 + r.nextDouble() * 1800);
        s.p1 = (float) (5 + 8 * sev);        // delta °C
        s.peak = (float) sev;
        s.lifetime = 72000 + r.nextInt(72000);
        // A heatwave drifts at a fixed 0.01 along its heading, whatever the wind strength.
        s.vx = s.dirX * 0.01;
        s.vz = s.dirZ * 0.01;
        return s;
    }

    public static SystemState newDrought(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = base(m, SystemKind.DROUGHT, x, z, env, r);
        double sev = Math.min(DDConfig.SERVER.droughts.maxSeverity.get(), 0.35 + r.nextDouble() * 0.65);
        s.radius = (float) (3000 + r.nextDouble() * 2200);
        s.p1 = (float) sev;                  // drain factor
        s.peak = (float) sev;
        // No velocity is assigned for a drought, so it keeps whatever vx and vz a new SystemState
        // starts with.
        s.lifetime = 144000 + r.nextInt(192000);
        return s;
    }

    public static SystemState newFlood(WeatherManager m, double x, double z, double baseY, boolean flash, RandomSource r) {
        // Floods skip base because they need no steering; their level comes from baseY instead.
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.FLOOD;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        var cfg = flash ? DDConfig.SERVER.flashFloods : DDConfig.SERVER.riverFloods;
        // Until the server config is loaded, the severity cap and flood size fall back to 1.0.
        double sev = Math.min(DDConfig.SERVER_SPEC.isLoaded() ? cfg.maxSeverity.get() : 1.0, 0.3 + r.nextDouble() * 0.7);
        // With size 4, the rise is doubled (sqrt 4) while the spread length is multiplied by 4.
        double size = DDConfig.SERVER_SPEC.isLoaded() ? DDConfig.SERVER.floodSize.get() : 1.0;
        // p1 = max rise (m); flood size multiplies both the rise and how wide it spreads
        s.p1 = (float) ((flash ? 2.2 + 4.0 * sev : 1.8 + 3.4 * sev) * Math.sqrt(size));
        s.p2 = (float) baseY;                // base level the water fills up from
        s.p3 = flash ? 1300 + r.nextInt(1300) : 6000 + r.nextInt(8000);  // ticks to reach crest
        s.length = (float) ((flash ? 60 + 100 * sev : 170 + 300 * sev) * size); // spread radius
        s.radius = s.length;
        s.peak = 1f;
        int recede = flash ? 2400 : 12000;
        // A flash flood cresting at 1300 ticks lives 1300*5+2400 = 8900 ticks; a river flood
        // cresting at 6000 lives 6000*3+12000 = 30000.
        s.lifetime = (int) (s.p3 * (flash ? 5 : 3)) + recede;
        // Bit 0x800 is set only for flash floods, marking which flood type this is.
        if (flash) s.flags |= 0x800;
        return s;
    }

    public static SystemState newWildfire(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = base(m, SystemKind.WILDFIRE, x, z, env, r);
        double sev = Math.min(DDConfig.SERVER.wildfires.maxSeverity.get(), 0.3 + r.nextDouble() * 0.7);
        s.p1 = (float) (0.15 + 0.6 * sev);   // spread rate
        s.peak = (float) sev;
        // A fire starts small; evolve grows this radius each call up to 600.
        s.radius = 4f;
        s.lifetime = 6000 + r.nextInt(12000);  // burns out / rain kills it sooner
        return s;
    }

    public static SystemState newEarthquake(WeatherManager m, double x, double z, double magnitude, RandomSource r) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.EARTHQUAKE;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        s.p1 = (float) magnitude;
        // Each magnitude step doubles the radius: magnitude 3 gives 60, 5 gives 240 and 7 gives
        // 960.
        s.radius = (float) (60 * Math.pow(2, magnitude - 3)); // damage radius
        s.peak = 1f;
        s.intensity = 1f;
        // Magnitude 5 gives 200+320 = 520 ticks, and anything at or below 3 gets the base 200.
        s.lifetime = (int) (200 + 160 * Math.max(0, magnitude - 3)); // duration scales with quake size
        return s;
    }

    public static SystemState newTsunami(WeatherManager m, double x, double z, double magnitude, RandomSource r) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.TSUNAMI;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        // Magnitude maps linearly to severity: 6.5 or less clamps to 0.2 (amplitude 4.0), 8.5 or
        // more reaches 1.0 (amplitude 10.0), and the config cap applies after that.
        double sev = Math.min(DDConfig.SERVER.tsunamis.maxSeverity.get(), Noise.clamp((magnitude - 6.5) / 2.0, 0.2, 1.0));
        s.p1 = (float) (2.5 + 7.5 * sev);    // wave amplitude
        s.p2 = 1.1f;                          // front speed (blocks/tick)
        s.length = 4200f;                     // wave front width
        s.radius = s.length;
        s.peak = 1f;
        s.intensity = 1f;
        // Lifetime covers the front's travel over its width plus the wave's own span.
        s.lifetime = (int) (s.length / s.p2) + 200 + Tsunami.span(s);
        s.flags |= SystemState.FLAG_UNDERSEA;
        return s;
    }

    public static SystemState newLandslide(WeatherManager m, double x, double z, double y, double dirX, double dirZ,
                                           double size, RandomSource r) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.LANDSLIDE;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        // For landslides, cloudBase stores the slide's start height rather than a cloud level.
        s.cloudBase = (float) y;             // y
        // The 1e-3 floor avoids dividing by zero; a zero direction stays (0,0).
        double l = Math.max(1e-3, Math.hypot(dirX, dirZ));
        s.dirX = (float) (dirX / l);
        s.dirZ = (float) (dirZ / l);
        s.peak = (float) size;               // volume
        s.intensity = 1f;
        s.radius = 12f;                      // impact area during the slide
        s.lifetime = 60;                     // ~3s slide
        return s;
    }

    public static SystemState newDownburst(WeatherManager m, double x, double z, double vx, double vz, RandomSource r) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.DOWNBURST;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        s.vx = vx;
        s.vz = vz;
        double sev = Math.min(DDConfig.SERVER.downbursts.maxSeverity.get(), 0.3 + r.nextDouble() * 0.7);
        s.p1 = (float) (24 + 36 * sev);      // outflow speed
        // The affected radius is always twice the random length of 50 to 200.
        s.length = (float) (50 + 150 * r.nextDouble());
        s.radius = s.length * 2;
        s.peak = 1f;
        s.lifetime = 300 + r.nextInt(700);
        return s;
    }

    // --------------------------------------------------------------- evolution

    /** Drive the system itself (ramp + decay + size). */
    public static void evolve(WeatherManager m, SystemState s, Atmosphere.Sample env, RandomSource r) {
        // a is the fraction of life used, and the max guards against a zero lifetime. grow rises
        // from 0 to 1 over the first 15% of life, holds, and falls back to 0 over the last 25%.
        final double a = s.age / (double) Math.max(1, s.lifetime);
        final double grow = Noise.smoothstep(0.0, 0.15, a) * (1 - Noise.smoothstep(0.75, 1.0, a));
        switch (s.kind) {
            case BLIZZARD -> {
                // Without cold context it only reaches 35% of its peak.
                boolean cold = env.cold || s.has(SystemState.FLAG_COMMAND);
                // A peak of 0.7 at full grow yields a target of 0.7 when cold but only 0.245
                // otherwise.
                double target = s.peak * grow * (cold ? 1.0 : 0.35);
                // Intensity closes 10% of the gap each call, so starting at 0 toward 0.8 it goes
                // 0.08, then 0.152, and so on.
                s.intensity += (float) ((target - s.intensity) * 0.1);
                s.precip = (float) Noise.smoothstep(0.05, 0.4, s.intensity);
            }
            case EARTHQUAKE, TSUNAMI, LANDSLIDE -> {
                // full strength throughout; drops out once past its lifetime
                s.intensity = s.age > s.lifetime ? 0 : 1f;
                // These kinds fix stage at 1 and return early, so the age-based stage at the end
                // is never applied to them.
                s.stage = 1;
                return;
            }
            case FLOOD -> {
                // p1 = rise, p2 = base level, p3 = ticks to crest
                double rise = Math.pow(Noise.smoothstep(0, s.p3, s.age), 1.35);
                double fall = 1 - Noise.smoothstep(s.lifetime * 0.55, s.lifetime, s.age);
                s.intensity = (float) (rise * fall);
                // Stage 0 while rising to the crest, 1 while holding, 2 while receding.
                s.stage = (s.age < s.p3) ? 0 : ((s.age < s.lifetime * 0.55) ? 1 : 2);
                return;
            }
            case WILDFIRE -> {
                double rain = Fields.precip(m, s.x, s.z);
                double wind = Math.hypot(env.steerU, env.steerV);
                // Any rain above 0.2 stops growth. With p1 0.45 and wind 12 the radius grows by
                // 0.45*(0.5+1) = 0.675 per call.
                double spread = s.p1 * (0.5 + wind / 12.0) * (rain > 0.2 ? 0 : 1) * 20 / 20.0;
                s.radius = (float) Math.min(600, s.radius + spread);
                double target = (rain > 0.25) ? 0 : (s.peak * (1 - Noise.smoothstep(0.7, 1.0, a)));
                // Rain above 0.25 sets the target to zero and raises the decay rate to 30% per
                // call, so rain puts a fire out faster than old age does.
                s.intensity += (float) ((target - s.intensity) * (rain > 0.25 ? 0.3 : 0.1));
                // The heading follows the current steering wind, using the same 0.5 floor as base.
                double sp = Math.max(0.5, wind);
                s.dirX = (float) (env.steerU / sp);
                s.dirZ = (float) (env.steerV / sp);
                s.stage = a < 0.2 ? 0 : 1;
                // Pushing age past lifetime lets finished report the fire once its intensity,
                // still shrinking 30% per call while the rain lasts, drops below 0.02.
                if (rain > 0.25 && s.intensity < 0.05) s.age = s.lifetime + 1;
                return;
            }
            case DOWNBURST -> {
                s.intensity = (float) (Noise.smoothstep(0, 0.25, a) * (1 - Noise.smoothstep(0.6, 1.0, a)));
                s.stage = 1;
                return;
            }
            default -> {
                double target;
                if (s.kind == SystemKind.SANDSTORM) {
                    // flagged storms count as dry regardless of climate
                    boolean dry = s.has(SystemState.FLAG_COMMAND) || (env.climate != null
                            && (env.climate.desert() || env.climate.badlands() || env.dryness > 0.5));
                    target = s.peak * grow * (dry ? 1.0 : 0.25);
                } else {
                    target = s.peak * grow;
                }
                s.intensity += (float) ((target - s.intensity) * 0.1);
                if (s.kind == SystemKind.SANDSTORM) {
                    // The sand wall rides on the local ground elevation, and its top stays p2
                    // above it.
                    s.cloudBase = (float) env.elevation;
                    s.cloudTop = s.cloudBase + s.p2;
                }
            }
        }
        // Only blizzards and the default kinds reach this line: stage 0 during the first 15% of
        // life, 1 until 75%, and 2 after, matching the ramps in grow.
        s.stage = (a < 0.15) ? 0 : ((a < 0.75) ? 1 : 2);
    }

    /** A system is done once past its lifetime and almost fully faded. */
    public static boolean finished(SystemState s) {
        // Both tests are needed. Past its lifetime a system's target drops to zero, but it stays
        // active while its intensity decays, so a blizzard at 0.1 lingers until it falls below
        // 0.02.
        return s.age > s.lifetime && s.intensity < 0.02;
    }

    // --------------------------------------------------------------- effects

    /** Apply gameplay/world effects. */
    public static void tickEffects(ServerLevel level, WeatherManager m) {
        // World and gameplay effects for all systems are carried out by DisasterEffects.
        DisasterEffects.tick(level, m);
    }
}
