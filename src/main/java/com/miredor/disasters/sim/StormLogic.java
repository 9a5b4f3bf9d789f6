/*
 * Creates and advances weather systems stored in SystemState. Storm cells always start as CUMULUS
 * and keep their destined type's ordinal in p2, while rain systems get a RainStyle whose ordinal
 * also goes in p2. Each evolve call is one update: it eases intensity, heading and velocity toward
 * targets taken from the sampled atmosphere, then either finishes a rain system early or develops
 * a cell's structure. Creation and evolve use the same steering-speed formula and supercell
 * rotation, so a change to one should be made in the other. finished reports when a system past
 * its lifetime has faded away.
 */
package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.RainStyle;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import net.minecraft.util.RandomSource;

/**
 * Pure update logic for weather systems: spawning, lifecycle and motion of storm cells and rain systems.
 */
public final class StormLogic {
    /**
     * Speed is steering magnitude × 0.05 × STORM_SPEED × the config scale; for example, a steering
     * magnitude of 10 at scale 1 gives 10 × 0.05 × 0.32 = 0.16 per update.
     */
    public static final double STORM_SPEED = 0.32;

    private StormLogic() {}

    /**
     * The cell always starts as CUMULUS, and become is only the type it is promoted to once evolve
     * sees age ≥ p1 and intensity > 0.18; radius and lifetime ranges are chosen by become.
     */
    public static SystemState newCell(WeatherManager m, CellType become, double x, double z, Atmosphere.Sample env, RandomSource r) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.STORM_CELL;
        s.cellType = CellType.CUMULUS;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        double size = DDConfig.SERVER.stormSizeScale.get();
        double baseRadius = switch (become) {
            case CUMULUS -> 110 + r.nextDouble() * 90;
            case ORDINARY -> 220 + r.nextDouble() * 160;
            case MULTICELL -> 380 + r.nextDouble() * 220;
            case SUPERCELL -> 480 + r.nextDouble() * 320;
            case SQUALL_SEGMENT -> 260 + r.nextDouble() * 140;
        };
        s.radius = (float) (size * baseRadius);
        int life = switch (become) {
            case CUMULUS -> 3600 + r.nextInt(4800);
            case ORDINARY -> 6000 + r.nextInt(4000);
            case MULTICELL -> 12000 + r.nextInt(12000);
            case SUPERCELL -> 16000 + r.nextInt(20000);
            case SQUALL_SEGMENT -> 18000 + r.nextInt(18000);
        };
        s.lifetime = life;
        // For CUMULUS, Integer.MAX_VALUE keeps evolve's age check from ever passing, so the cell
        // never promotes.
        s.p1 = become == CellType.CUMULUS ? Integer.MAX_VALUE : 900 + r.nextInt(1500); // p1 = maturity age
        // evolve reads this back and clamps it into the CellType.VALUES range before indexing.
        s.p2 = become.ordinal();
        double capeFactor = Noise.clamp(env.cape / 3200.0, 0.15, 1.15);
        // Example: cape 1600 gives capeFactor 0.5, so peak lands in 0.375–0.625.
        s.peak = (float) Noise.clamp(capeFactor * (0.75 + r.nextDouble() * 0.5), 0.12, 1.0);
        if (become == CellType.CUMULUS) s.peak = (float) Math.min(s.peak, 0.30);
        double baseLift = become == CellType.SUPERCELL ? 150.0 : become == CellType.CUMULUS ? 95.0 : 125.0;
        // Example: sea level 63, supercell lift 150 and lclHeight 1000 give 63 + 150 + 40 = 253,
        // which is inside the 150–260 clamp.
        s.cloudBase = (float) Noise.clamp(m.level().getSeaLevel() + baseLift + env.lclHeight * 0.04, 150, 260);
        // This 25-block top is only a starting value; evolve grows it toward maxTop.
        s.cloudTop = s.cloudBase + 25;
        // The 0.5 floor prevents division by zero in calm air, but it leaves the heading shorter
        // than unit length; steering (0.1, 0) gives (0.2, 0). evolve renormalizes the heading on
        // each call.
        double sp = Math.max(0.5, Math.sqrt(env.steerU * env.steerU + env.steerV * env.steerV));
        double dx = env.steerU / sp;
        double dz = env.steerV / sp;
        if (become == CellType.SUPERCELL) {
            // Applies a standard 25° rotation from the x axis toward z, the same turn evolve
            // applies to supercells.
            double ang = Math.toRadians(25);
            double rx = dx * Math.cos(ang) - dz * Math.sin(ang);
            double rz = dx * Math.sin(ang) + dz * Math.cos(ang);
            dx = rx;
            dz = rz;
        }
        s.dirX = (float) dx;
        s.dirZ = (float) dz;
        double speed = sp * 0.05 * STORM_SPEED * DDConfig.SERVER.stormSpeedScale.get();
        // evolve uses the same 1.5 factor for squall segments, so the initial and steady speeds
        // agree.
        if (become == CellType.SQUALL_SEGMENT) speed *= 1.5;
        s.vx = dx * speed;
        s.vz = dz * speed;
        if (become == CellType.SUPERCELL) {
            s.rotSign = 1;
            // Hail is zero at cape ≤ 1200; cape 2800 gives 0.5 × (0.6–1.4), which is 0.3–0.7.
            s.hail = (float) Noise.clamp((env.cape - 1200) / 3200.0 * (0.6 + r.nextDouble() * 0.8), 0, 1);
            // Evolve reads these flags. FLAG_HIGH_PRECIP raises precipitation by 1.15,
            // FLAG_LOW_PRECIP halves it, and the two are exclusive here. FLAG_CYCLIC makes rotation
            // cyclic.
            if (env.humidity > 0.74) s.set(SystemState.FLAG_HIGH_PRECIP, true);
            else if (env.humidity < 0.46) s.set(SystemState.FLAG_LOW_PRECIP, true);
            if (r.nextDouble() < DDConfig.SERVER.cyclicSupercellChance.get()) s.set(SystemState.FLAG_CYCLIC, true);
            // p4 holds a pre-rolled tornado potential (0 = none).
            double tornadic = Noise.clamp(0.12 + env.helicity / 700.0 - Math.max(0.0, env.lclHeight - 120) / 800.0, 0.02, 0.65);
            // Example: helicity 210 with lclHeight ≤ 120 gives 0.12 + 0.3 = 0.42; at
            // tornadoFrequency 1 there is a 42% chance of a potential in 0.4–1.0.
            s.p4 = r.nextDouble() < tornadic * Math.min(3.0, DDConfig.SERVER.tornadoFrequency.get()) ? (float) (0.4 + r.nextDouble() * 0.6) : 0f;
        } else if (become == CellType.MULTICELL) {
            // Multicell hail stays zero at cape ≤ 1800 and is capped at 0.6.
            s.hail = (float) Noise.clamp((env.cape - 1800) / 4000.0 * r.nextDouble(), 0, 0.6);
        } else if (become == CellType.ORDINARY) {
            // Ordinary cells need cape above 2500 for any hail and are capped at 0.35.
            s.hail = (float) Noise.clamp((env.cape - 2500) / 5000.0 * r.nextDouble(), 0, 0.35);
        }
        // FLAG_OVER_WATER is rewritten by evolve on every update, so it only seeds the first state.
        if (s.hail > 0.05) s.set(SystemState.FLAG_HAIL, true);
        if (env.overWater) s.set(SystemState.FLAG_OVER_WATER, true);
        if (env.cold) s.set(SystemState.FLAG_SNOW, true);
        s.p3 = 0f;
        return s;
    }

    public static SystemState newRainSystem(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        return newRainSystem(m, x, z, env, r, rollRainStyle(env, r));
    }

    /** Light rain system: drizzle or light rain, with drizzle more likely in humid air. */
    public static SystemState newLightRain(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r) {
        // Drizzle probability is 0.5 + (humidity − 0.6); humidity 0.8 gives 70%, and humidity ≥
        // 1.1 always gives drizzle.
        RainStyle light = r.nextDouble() < 0.5 + (env.humidity - 0.6) ? RainStyle.DRIZZLE : RainStyle.LIGHT;
        return newRainSystem(m, x, z, env, r, light);
    }

    static RainStyle rollRainStyle(Atmosphere.Sample env, RandomSource r) {
        // Climate-aware mix: humid or marine air favors drizzle, low pressure soaking rain, unstable air showers.
        double drizzle = 0.20 + (env.humidity > 0.78 ? 0.14 : 0) + (env.overWater ? 0.08 : 0);
        double light = 0.27;
        double steady = 0.27;
        double soaking = 0.09 + (env.pressure < 1004.0 ? 0.12 : 0);
        double showers = 0.12 + (env.cape > 400.0 ? 0.18 : 0);
        // This is a weighted pick: each weight is subtracted in turn, and showers takes whatever
        // remains. With no modifiers the weights sum to 0.95; in humid, marine, low-pressure,
        // unstable air drizzle rises to 0.42, soaking to 0.21 and showers to 0.30.
        double pick = r.nextDouble() * (drizzle + light + steady + soaking + showers);
        if ((pick -= drizzle) < 0) return RainStyle.DRIZZLE;
        if ((pick -= light) < 0) return RainStyle.LIGHT;
        if ((pick -= steady) < 0) return RainStyle.STEADY;
        return (pick -= soaking) < 0 ? RainStyle.SOAKING : RainStyle.SHOWERS;
    }

    public static SystemState newRainSystem(WeatherManager m, double x, double z, Atmosphere.Sample env, RandomSource r, RainStyle style) {
        SystemState s = new SystemState();
        s.id = m.nextId();
        s.kind = SystemKind.RAIN_SYSTEM;
        s.seed = r.nextLong();
        s.x = x;
        s.z = z;
        s.radius = (float) ((600 + r.nextDouble() * 700) * style.radiusScale * DDConfig.SERVER.stormSizeScale.get());
        s.lifetime = (int) ((24000 + r.nextInt(36000)) * style.lifetimeScale);
        s.peak = (float) (0.4 + r.nextDouble() * 0.5);
        // The clamp to 105–180 is applied before style.baseOffset is added, so the offset can move
        // the base outside that range.
        s.cloudBase = (float) Noise.clamp(m.level().getSeaLevel() + 60 + env.lclHeight * 0.03, 105, 180) + style.baseOffset;
        s.cloudTop = s.cloudBase + style.thickness;
        s.p2 = style.ordinal(); // persisted precipitation style
        s.p4 = style.strengthLo + (style.strengthHi - style.strengthLo) * r.nextFloat(); // precipitation strength multiplier
        double sp = Math.max(0.5, Math.hypot(env.steerU, env.steerV));
        s.dirX = (float) (env.steerU / sp);
        s.dirZ = (float) (env.steerV / sp);
        // A new rain system starts at 0.8 of the cell speed formula.
        double speed = sp * 0.05 * STORM_SPEED * 0.8 * DDConfig.SERVER.stormSpeedScale.get();
        s.vx = s.dirX * speed;
        s.vz = s.dirZ * speed;
        s.p1 = 600f;
        if (env.cold) {
            s.set(SystemState.FLAG_SNOW, true);
            double w = r.nextDouble();
            // Cold rain systems get p3 = 0 with 60% probability, 1 with 14%, 2 with 13% and 3 with
            // 13%.
            s.p3 = w < 0.60 ? 0f : w < 0.74 ? 1f : w < 0.87 ? 2f : 3f;
        }
        return s;
    }

    public static void evolve(WeatherManager m, SystemState s, Atmosphere.Sample env, RandomSource r) {
        // dt is used only to scale the multicell regeneration chance.
        final int dt = 20;
        double lifeFrac = s.age / (double) Math.max(1, s.lifetime);
        // The envelope rises from 0 to 1 over the first quarter of life and falls back to 0 from
        // 72% to 100%, so it is 0 past the lifetime.
        double grow = Noise.smoothstep(0.0, 0.25, lifeFrac) * (1 - Noise.smoothstep(0.72, 1.0, lifeFrac));
        double envFactor = Noise.clamp(env.cape / 1400.0, 0.25, 1.2);
        if (s.kind == SystemKind.RAIN_SYSTEM) envFactor = Noise.clamp(env.humidity * 1.6, 0.3, 1.1);
        if (env.overWater && s.kind == SystemKind.STORM_CELL) envFactor *= env.sst > 24 ? 0.9 : 0.6; // marine cells are weaker, less so over warm water
        // Commanded systems never have their environment factor below 1.0.
        if (s.has(SystemState.FLAG_COMMAND)) envFactor = Math.max(envFactor, 1.0);
        double target = s.peak * grow * envFactor;
        // Intensity closes 12% of the gap to the target on each call, rather than jumping straight
        // to it.
        s.intensity += (float) ((target - s.intensity) * 0.12);

        // The stage boundaries match the grow envelope's ramp edges at 0.25 and 0.72.
        s.stage = lifeFrac < 0.25 ? 0 : lifeFrac < 0.72 ? 1 : 2;
        s.set(SystemState.FLAG_OVER_WATER, env.overWater);

        // — Motion: steers toward the (slowly varying) wind, with speed fluctuating organically.
        double sp = Math.max(0.5, Math.hypot(env.steerU, env.steerV));
        double dx = env.steerU / sp;
        double dz = env.steerV / sp;
        if (s.cellType == CellType.SUPERCELL) {
            double ang = Math.toRadians(25);
            double rx = dx * Math.cos(ang) - dz * Math.sin(ang);
            double rz = dx * Math.sin(ang) + dz * Math.cos(ang);
            dx = rx;
            dz = rz;
        }
        double speed = sp * 0.05 * STORM_SPEED * DDConfig.SERVER.stormSpeedScale.get()
                * (s.cellType == CellType.SQUALL_SEGMENT ? 1.5 : 1);
        if (s.chase == null || s.chase.rest > 0) { // chase owns the direction while engaged
            s.dirX += (float) ((dx - s.dirX) * 0.03);
            s.dirZ += (float) ((dz - s.dirZ) * 0.03);
        }
        // Renormalizing here also fixes the shortened headings produced by the 0.5 speed floor;
        // the 1e-4 floor prevents division by zero.
        double dl = Math.max(1e-4, Math.hypot(s.dirX, s.dirZ));
        s.dirX /= (float) dl;
        s.dirZ /= (float) dl;
        // Two noise terms on the seed, one slow (age/1200) and one faster (age/340), scale speed
        // by (1 + wobble), so each system's speed varies in its own way.
        double wobble = 0.22 * Noise.value2(s.seed, s.age / 1200.0, 0.5) + 0.12 * Noise.value2(s.seed + 5, s.age / 340.0, 7.5);
        s.vx += (s.dirX * speed * (1 + wobble) - s.vx) * 0.10;
        s.vz += (s.dirZ * speed * (1 + wobble) - s.vz) * 0.10;

        if (s.kind == SystemKind.RAIN_SYSTEM) {
            RainStyle style = RainStyle.of(s);
            // A non-positive p4 falls back to a strength of 1.
            float strength = s.p4 > 0 ? s.p4 : 1f;
            s.precip = (float) (Noise.smoothstep(0.10, 0.50, s.intensity) * strength);
            s.cloudTop = s.cloudBase + style.thickness + style.thicknessGain * s.intensity;
            s.lightning = 0;
            return;
        }

        // — Cell structure / development.
        CellType become = CellType.VALUES[(int) Noise.clamp(s.p2, 0, CellType.VALUES.length - 1)];
        if (s.cellType == CellType.CUMULUS && s.age >= s.p1 && s.intensity > 0.18) s.cellType = become;

        // Example: base 200, peak 0.8 and envFactor 1 give maxTop 466; a cumulus with the same
        // base and peak is limited to 321.
        double maxTop = s.cloudBase + 50 + 270 * s.peak * envFactor;
        if (s.cellType == CellType.CUMULUS) maxTop = s.cloudBase + 25 + 120 * s.peak;
        // The top eases 8% per call toward base + 20 plus a smoothstep share of the rest, and
        // reaches maxTop once intensity is ≥ 0.8 × peak.
        s.cloudTop += (float) ((s.cloudBase + 20 + (maxTop - s.cloudBase - 20) * Noise.smoothstep(0, 0.8, s.intensity / Math.max(0.05, s.peak)) - s.cloudTop) * 0.08);

        if (s.cellType != CellType.CUMULUS) {
            double hp = s.has(SystemState.FLAG_HIGH_PRECIP) ? 1.15 : s.has(SystemState.FLAG_LOW_PRECIP) ? 0.5 : 1;
            s.precip = (float) (Noise.smoothstep(0.15, 0.55, s.intensity) * hp);
            // Lightning needs intensity above 0.3 and is scaled by cape/2200, clamped to 0.2–1.2.
            s.lightning = (float) (Noise.smoothstep(0.3, 0.85, s.intensity) * Noise.clamp(env.cape / 2200.0, 0.2, 1.2));
        } else {
            s.precip = 0; s.lightning = 0;
        }
        if (s.cellType == CellType.SUPERCELL) {
            double rotTarget = Noise.clamp(env.helicity / 280.0, 0.25, 1.0) * grow;
            if (s.has(SystemState.FLAG_CYCLIC)) {
                // The cycle period is 6000 plus the seed's low 11 bits (0–2047), and it modulates
                // the rotation target between 0.45 and 1.0 of its value.
                double cyc = 0.5 + 0.5 * Math.cos(s.age / (6000.0 + (s.seed & 0x7FF)) * Math.PI * 2);
                rotTarget *= 0.45 + 0.55 * cyc;
            }
            s.rotation += (float) ((rotTarget - s.rotation) * 0.08);
        } else if (s.cellType == CellType.SQUALL_SEGMENT) {
            s.rotation += (float) ((0.15 * grow - s.rotation) * 0.05);
        } else s.rotation *= 0.95f;

        if (s.has(SystemState.FLAG_HAIL)) s.hail = Math.max(0, s.hail);
        // Multicell: a decaying cell occasionally regenerates, rewinding its age and jumping ahead along its track.
        if (s.cellType == CellType.MULTICELL && s.stage == 2 && env.cape > 1200 && r.nextDouble() < 0.02 * dt / 20) {
            // Rewinding age to 45% of lifetime returns the cell to stage 1 and full growth. The
            // cell also jumps 0.3 radius ahead along its heading.
            s.age = (int) (s.lifetime * 0.45);
            s.x += s.dirX * s.radius * 0.3;
            s.z += s.dirZ * s.radius * 0.3;
        }
    }

    public static boolean finished(SystemState s) {
        // Past the lifetime the target is 0, so intensity shrinks by 12% per call; starting from
        // 0.5 it takes about 23 calls to fall below 0.03.
        return s.age > s.lifetime && s.intensity < 0.03;
    }
}
