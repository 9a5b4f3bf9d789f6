package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoOrigin;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;
import com.miredor.disasters.util.Noise;

import net.minecraft.util.RandomSource;

public final class CycloneLogic {

    private CycloneLogic() {
    }

    public static SystemState newDisturbance(WeatherManager mgr, double x, double z, Atmosphere.Sample env, RandomSource rand) {
        SystemState s = new SystemState();
        s.id = mgr.nextId();
        s.kind = SystemKind.TROPICAL_CYCLONE;
        s.seed = rand.nextLong();
        s.x = x;
        s.z = z;
        // Size: compact or broad system, scaled by the storm-size setting
        boolean compact = rand.nextDouble() < 0.35;
        double size = DDConfig.SERVER.stormSizeScale.get();
        // Length is 1100..1600 for a compact system or 1700..2800 for a broad one, times the size
        // scale, and the radius is 80% of that.
        s.length = (float) ((compact ? 1100 + rand.nextDouble() * 500 : 1700 + rand.nextDouble() * 1100) * size);
        s.radius = s.length * 0.8f;
        s.p1 = (float) ((compact ? 45 + rand.nextDouble() * 35 : 80 + rand.nextDouble() * 90) * size);
        s.p2 = s.p1 * 0.5f; // eye radius
        s.p3 = 9 + (float) rand.nextDouble() * 4;  // start weak
        s.p4 = 3;
        s.intensity = 0.3f;
        s.peak = 1f;
        s.lifetime = 72000 + rand.nextInt(120000);  // 3-8 in-game days
        s.cloudBase = 150;
        s.cloudTop = 300;
        s.rotSign = 1;
        s.precip = 0.6f;
        // initial heading along the steering flow
        double su = env.steerU, sv = env.steerV;
        // The 0.5 floor avoids dividing by zero in a calm flow. Below it the heading is not unit
        // length (su 0.3, sv 0 gives dirX 0.6), and evolve renormalizes it.
        double sp = Math.max(0.5, Math.hypot(su, sv));
        s.dirX = (float) (su / sp);
        s.dirZ = (float) (sv / sp);
        if (rand.nextDouble() < DDConfig.SERVER.rapidIntensificationChance.get()) {
            s.set(SystemState.FLAG_RAPID_INTENSIFICATION, true); // rapid intensification
        }
        s.set(SystemState.FLAG_OVER_WATER, true); // over water
        return s;
    }

    /**
     * Maximum potential intensity (wind m/s) for the water beneath, capped by the configured
     * maximum hurricane category.
     */
    public static double potentialIntensity(Atmosphere.Sample env) {
        // Worked potential: SST 30 gives 15 + 4 * 17 = 83 m/s, while anything under 26 stays flat
        // at 15.
        double sst = env.sst;
        // Warm pools ~30C reach Cat 5; cold water cuts the potential sharply
        double pi = sst < 26 ? 15 : 15 + (sst - 26) * 17;
        // cap from the configured maximum category
        int maxCat = DDConfig.SERVER.maxHurricaneCategory.get();
        // Category 0 or less caps at 32 and 5 or more at 95. Anything between caps 0.5 under
        // Units.CAT_MIN for that category.
        double cap = maxCat <= 0 ? 32.0 : maxCat >= 5 ? 95.0 : Units.CAT_MIN[maxCat] - 0.5;
        return Math.min(pi, cap);
    }

    /**
     * One tick of evolution. Over warm water (SST &gt; 20C) and before late life the wind converges
     * toward the potential intensity, slowed and capped by vertical shear; otherwise it decays.
     * Rapid intensification, eyewall replacement cycles, steering, beta drift, recurvature and
     * occasional landfall tornadoes are layered on.
     */
    public static void evolve(WeatherManager mgr, SystemState s, Atmosphere.Sample env, RandomSource rand) {
        DDConfig.Server cfg = DDConfig.SERVER;
        boolean water = env.overWater && env.sst > 20;
        s.set(SystemState.FLAG_OVER_WATER, water); // over water

        double v = s.p3; // maximum wind, m/s

        // Age is taken as a fraction of lifetime, and max(1, ...) guards a zero lifetime.
        if (water && s.age / (double) Math.max(1, s.lifetime) < 0.85) {
            double pi = potentialIntensity(env);
            // Shear above 10 m/s blocks convergence toward PI, down to 20% at 30 m/s
            double shearPenalty = Noise.clamp(1.0 - (env.shear - 10) / 25.0, 0.2, 1.0);
            // Shear 20 gives a penalty of 0.6. The target itself is scaled by the penalty, so with
            // a potential of 80 the wind converges on 48.
            double k = 0.0016 * shearPenalty;
            if (s.has(SystemState.FLAG_RAPID_INTENSIFICATION) && v > 25 && v < pi * 0.85) k *= 3.2;
            v += (pi * shearPenalty - v) * k;
        } else {
            // Over 1200 ticks this keeps about 43% of the wind over water but about 7% over land.
            v *= water ? 0.9993 : 0.9978;  // slow decay over water late in life, faster over land
        }

        if (cfg.eyewallReplacement.get() && v > Units.CAT_MIN[2] && !s.has(SystemState.FLAG_EYEWALL_REPLACEMENT)
                && rand.nextDouble() < 0.0012) {
            s.set(SystemState.FLAG_EYEWALL_REPLACEMENT, true); // eyewall replacement begins
        }
        if (s.has(SystemState.FLAG_EYEWALL_REPLACEMENT)) {
            // dip in intensity while p1 widens, until the cycle ends at random
            v *= 0.9988;
            // p1 grows 0.15% per tick but never past 20% of length.
            s.p1 = Math.min(s.p1 * 1.0015f, s.length * 0.2f);
            if (rand.nextDouble() < 0.004) s.set(SystemState.FLAG_EYEWALL_REPLACEMENT, false);
        } else if (water && v > 30) {
            s.p1 = Math.max(30, s.p1 * 0.9997f); // a steady storm tightens
        }

        s.p3 = (float) Noise.clamp(v, 5, 100);              // 5..100 m/s

        // Example: v 40 gives 0.25 + 0.25 = 0.5 of p1.
        s.p2 = s.p1 * (float) Noise.clamp(0.25 + v / 160.0, 0.3, 0.75);      // eye grows with intensity
        s.p4 = (float) (s.p3 * s.p3 * 0.018 + 2);
        s.intensity = (float) Noise.clamp(0.25 + s.p3 / 70.0, 0.25, 1.2);
        s.precip = (float) Noise.clamp(0.45 + s.p3 / 120.0, 0.4, 1.0);
        s.cloudTop = 240 + s.p3 * 2.2f;
        // Lightning scales with core strength, zero below 25 m/s
        s.lightning = (float) Noise.clamp((s.p3 - 25) / 80.0, 0, 0.5);

        // stage: 0 weak, 1 over water, 2 over land
        s.stage = s.p3 < 17.5 ? 0 : (water ? 1 : 2);

        double su = env.steerU;
        double sv = env.steerV;
        // Beta drift toward -x and -z
        double beta = 2.0;
        // max(1, lifetime) guards a zero lifetime.
        double age = (double) s.age / Math.max(1, s.lifetime);
        // Recurvature: late in life the steering flow takes over and beta drift fades
        double recurve = Noise.smoothstep(0.35, 0.8, age);
        double ux = su * (0.5 + 0.5 * recurve) - beta * (1 - recurve), uz = sv * 0.6 - beta * 0.9;
        double sp = Math.max(0.5, Math.hypot(ux, uz));
        // Modulated pace: slow cycles, faster waver and stalling stretches keyed to seed and age,
        // then a speed-up once recurvature grabs the storm
        double pace = 0.8 + 0.5 * Noise.value2(s.seed + 3, s.age / 5200.0, 0.7) + 0.22 * Noise.value2(s.seed + 9, s.age / 1300.0, 5.1);
        double stall = Noise.smoothstep(0.45, 0.8, Noise.value2(s.seed + 17, s.age / 9000.0, 2.2));
        pace *= (1 - 0.85 * stall) * (1 + 0.7 * recurve);
        // Worked speed: sp 10, pace 1 and scale 1 give 10 * 0.016 = 0.16 blocks per tick.
        double speed = Noise.clamp(sp, 3.0, 14.0) * Math.max(0.1, pace) * 0.05 * 0.32 * cfg.stormSpeedScale.get();
        // the heading drifts toward the flow unless a chase is actively steering
        if (s.chase == null || s.chase.rest > 0) {
            // While a chase steers, the heading is left to Chase. A resting chase lets the flow
            // pull it back.
            s.dirX += (float) ((ux / sp - s.dirX) * 0.01);
            s.dirZ += (float) ((uz / sp - s.dirZ) * 0.01);
        }
        // The 1e-4 floor avoids dividing by zero if the heading has collapsed.
        double dl = Math.max(1e-4, Math.hypot(s.dirX, s.dirZ));
        s.dirX /= (float) dl;
        s.dirZ /= (float) dl;
        // Circular wobble about the forward track, stronger with a larger eye and wind
        double twist = 2400 + (s.seed & 0x3FF); // per-storm period, 2400-3423 ticks
        double wa = s.age * Math.PI * 2.0 / twist * s.rotSign;
        double wm = s.p2 * 0.25 * Noise.clamp((s.p3 - 20) / 30.0, 0, 1) * Math.PI * 2.0 / twist;
        // Velocity eases 5% per tick toward the track plus wobble, so changes blend in over many
        // ticks.
        s.vx += (s.dirX * speed + Math.cos(wa) * wm - s.vx) * 0.05;
        s.vz += (s.dirZ * speed - Math.sin(wa) * wm - s.vz) * 0.05;

        // occasional landfall tornado, placed ahead of the centre
        if (!water && s.p3 > 30 && cfg.tornadoes.get() && mgr.tornadoCount(s.id) == 0
                && rand.nextDouble() < 0.0025 * cfg.tornadoFrequency.get()) {
            // Only fires with no tornado on this system, at 0.0025 per tick times the frequency
            // setting.
            var spec = new TornadoLogic.Spec();
            TornadoState t = TornadoLogic.create(mgr, s, TornadoOrigin.TROPICAL, env, rand, spec);
            double ang = Math.atan2(s.dirZ, s.dirX) + Math.toRadians(-45 + rand.nextDouble() * 60);
            // The tornado lands 2.5..5.5 times p1 out, between 45 degrees on one side of the
            // heading and 15 on the other.
            double d = s.p1 * (2.5 + rand.nextDouble() * 3);
            t.x = s.x + Math.cos(ang) * d;
            t.z = s.z + Math.sin(ang) * d;
        }
    }

    /**
     * True once the system has dissipated: decayed to a mere depression, or worn out by age.
     */
    public static boolean finished(SystemState s) {
        // Ends below 8 at any age, or below 15 once past its lifetime.
        return s.p3 < 8 || (s.age > s.lifetime && s.p3 < 15);
    }

    private static final String[] NAMES = {"Adela", "Bram", "Corin", "Delphine", "Eamon", "Fenna",
            "Gideon", "Halle", "Ivo", "Juniper", "Kasimir", "Lenora", "Milo", "Nerys", "Orrin",
            "Pella", "Quill", "Rosalind", "Silas", "Tamsin", "Ulric", "Vesna", "Wren", "Yara", "Zev"};

    public static String stormName(SystemState s) {
        // floorMod keeps the index in range for negative seeds.
        return NAMES[(int) Math.floorMod(s.seed, (long) NAMES.length)];
    }

    /**
     * Display label: "Category 2 Hurricane Delphine", "Tropical Storm Bram", or "Tropical
     * disturbance" / "Tropical depression" when sub-storm. The word rides the
     * {@code cycloneNames} settings knob.
     */
    public static String describe(SystemState s) {
        int cat = Units.categoryFor(s.p3);
        String name = switch (DDConfig.SERVER.cycloneNames.get()) {
            case HURRICANE -> "hurricane";
            case TYPHOON -> "typhoon";
            case CYCLONE -> "cyclone";
        };
        // Under 12 reads as a disturbance, and from 12 up to the first category as a depression.
        if (cat < 0) return s.p3 < 12 ? "Tropical disturbance" : "Tropical depression";
        String n = stormName(s);
        if (cat == 0) return "Tropical Storm " + n;
        return "Category " + cat + " " + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + n;
    }
}
