package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoOrigin;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;
import com.miredor.disasters.util.Noise;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.border.WorldBorder;

import org.jspecify.annotations.Nullable;

/**
 * The life cycle of a tornado: genesis from a parent storm, its shape and intensity, the per-tick
 * phases (forming, mature, rope-out, dissipation) and its movement.
 *
 * <p>Tornado kinds: 1 firenado (see {@link #createFirenado}), 2 El Reno, 3 Moore, 4 Jarrell, 5 Joplin,
 * 6 Pilger (twin pair), 7 Tri-State. Kinds 2–7 are legendary patterns applied on top of an ordinary
 * supercell tornado via {@link #makeLegend}; each overrides shape, lifetime, growth and movement.</p>
 *
 * <p>Phases: 0 forming, 1 mature, 2 rope-out, 3 dissipating; {@link #tick} returns false once a
 * dissipating tornado should be removed.</p>
 */
public final class TornadoLogic {
    /** Lifetime of the second Pilger twin relative to the first. */
    static final double PILGER_SECOND_LIFE = 0.8;

    private TornadoLogic() {}

    /** Optional overrides for a spawned tornado. */
    public static final class Spec {
        /**
         * A null field lets create roll that value; a set field replaces the roll.
         */
        public @Nullable Integer ef;
        public @Nullable Float coreRadius;
        public @Nullable Float condensation;
        public @Nullable Float rainWrap;
        public @Nullable Integer subvortices;
        public @Nullable Boolean anticyclonic;
        public @Nullable Float tiltFraction;
        public @Nullable Float topRatio;
        /**
         * True stops create from rolling a satellite for the new tornado.
         */
        public boolean satellite;
        public @Nullable Integer lifetime;
        /** Force the form window length (ticks) — 0 for an already-formed twister. */
        public @Nullable Integer formTicks;
    }

    // ================================================================== spawning

    /**
     * Genesis roll — called for a storm cell. Decides whether this cell throws a twister, and of what
     * kind; {@link #create} rolls the intensity itself.
     */
    public static void genesisCheck(WeatherManager m, SystemState s, Atmosphere.Sample env, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        if (!cfg.tornadoes.get() || cfg.tornadoFrequency.get() <= 0.0) return;
        // p3 is the earliest game time for the next roll; every successful spawn below pushes it
        // forward.
        if (m.level().getGameTime() < s.p3) return;
        // global cap on simultaneous tornadoes
        if (m.tornadoes().size() >= cfg.maxSimultaneousTornadoes.get()) return;
        // Counts the tornadoes already attached to this cell, separate from the global count
        // above.
        int active = m.tornadoCount(s.id);

        double freq = cfg.tornadoFrequency.get();
        // Only storm cells roll. The config checks above run first for every caller.
        if (s.kind != SystemKind.STORM_CELL) return;
        switch (s.cellType) {
            case SUPERCELL -> {
                // A supercell needs a positive p4, rotation of at least 0.55, precipitation of at
                // least 0.15 and a nonzero stage.
                if (s.p4 <= 0.0f || s.rotation < 0.55 || s.precip < 0.15 || s.stage == 0) return;
                // simultaneous twins / a second twister on a still-spinning tornadic supercell
                boolean simultaneous = active > 0
                        && r.nextDouble() < cfg.simultaneousChance.get() * 0.1;
                // A cell that already has a tornado spawns again only as a simultaneous twin, at
                // one tenth of the configured chance.
                if (active > 0 && !simultaneous) return;
                // Worked example: frequency 1, p4 1 and rotation 0.8 give 0.06 * 0.3 * 2 = 0.036
                // per check. Rotation 0.55 gives only 0.006.
                double chance = 0.06 * freq * s.p4 * (s.rotation - 0.5) * 2.0;
                if (r.nextDouble() < chance) {
                    Spec sp = new Spec();
                    sp.satellite = true; // satellites are decided below, after the legend roll
                    TornadoState t = create(m, s, TornadoOrigin.SUPERCELL, env, r, sp);
                    // a violent first tornado may become a legendary pattern
                    int legend = -1;
                    // Only a first, non-twin tornado whose rolled wind reaches the EF4 floor can
                    // become a legend. The room-for-twin test already counts the tornado that
                    // create just registered.
                    if (!simultaneous && t.peakWind >= Units.EF_MIN[4]) {
                        legend = naturalLegend(env, s, m.tornadoes().size() < cfg.maxSimultaneousTornadoes.get(), r);
                    }
                    // Here a legend and a satellite exclude each other; El Reno adds its own
                    // satellites as it widens.
                    if (legend >= 0) makeLegend(m, t, s, legend, r);
                    else if (Units.efFor(t.peakWind) >= 3 && r.nextDouble() < cfg.satelliteChance.get()) {
                        spawnSatellite(m, t, s, r);
                    }
                    // The twin sits 18% of the cell radius ahead along the facing and 10% to the
                    // side, so a 500-block cell puts it 90 blocks ahead and 50 across.
                    // Simultaneous twins never become legends, so this never moves a Pilger pair.
                    if (simultaneous) {
                        // offset the second twister from the first
                        t.x += s.dirX * s.radius * 0.18 - s.dirZ * s.radius * 0.1;
                        t.z += s.dirZ * s.radius * 0.18 + s.dirX * s.radius * 0.1;
                    }
                    // next roll after the mother has moved on a while
                    s.p3 = Math.max(s.p3, m.level().getGameTime()
                            + (s.has(SystemState.FLAG_CYCLIC) ? 3000 + r.nextInt(3000) : 20000 + r.nextInt(20000)));
                }
            }
            case SQUALL_SEGMENT -> {
                if (active > 0 || s.stage != 1) return; // one at a time, stage-1 segments only
                // The per-check chance scales inversely with the segment's lifetime, and the max
                // guards against a zero lifetime. Chance 0.5, frequency 1 and lifetime 20000 give
                // 0.0005 before the 2.5 factor.
                double perCheck = cfg.qlcsTornadoChance.get() * freq * 20.0 / Math.max(1, s.lifetime);
                if (r.nextDouble() < perCheck * 2.5) {
                    create(m, s, TornadoOrigin.QLCS, env, r, null);
                    s.p3 = m.level().getGameTime() + 12_000; // ~10 minutes of game time
                }
            }
            // Cumulus and ordinary cells spawn only while no tornado is attached.
            case CUMULUS, ORDINARY -> {
                if (active > 0) return;
                if (s.has(SystemState.FLAG_OVER_WATER)) { // over water: waterspout
                    // The same lifetime-spread chance as the squall case, but only cells above
                    // 0.15 intensity can spawn.
                    double perCheck = cfg.waterspoutChance.get() * freq * 20.0 / Math.max(1, s.lifetime);
                    if (s.intensity > 0.15 && r.nextDouble() < perCheck * 3.0) {
                        create(m, s, TornadoOrigin.WATERSPOUT, env, r, null);
                        s.p3 = m.level().getGameTime() + 999_999; // one spout per cloud
                    }
                } else if (env.dryness > 0.25 && env.climate != null && !env.climate.mountain() && !env.climate.forest()) {
                    // over dry land: landspout
                    double perCheck = cfg.landspoutChance.get() * freq * 20.0 / Math.max(1, s.lifetime);
                    if (s.intensity > 0.2 && r.nextDouble() < perCheck * 3.0) {
                        create(m, s, TornadoOrigin.LANDSPOUT, env, r, null);
                        s.p3 = m.level().getGameTime() + 999_999;
                    }
                }
            }
            default -> {}
        }
    }

    /** EF roll honoring origin caps, the configured weights and environment fuel. */
    public static int rollEF(RandomSource r, Atmosphere.@Nullable Sample env, TornadoOrigin origin) {
        DDConfig.Server cfg = DDConfig.SERVER;
        List<? extends Double> w = cfg.efWeights.get();
        int maxEF = cfg.maxEF.get();
        // spout caps
        if (origin == TornadoOrigin.LANDSPOUT || origin == TornadoOrigin.WATERSPOUT) {
            maxEF = Math.min(maxEF, r.nextDouble() < 0.06 ? 2 : 1);
        } else if (origin == TornadoOrigin.QLCS || origin == TornadoOrigin.TROPICAL) {
            maxEF = Math.min(maxEF, r.nextDouble() < 0.1 ? 3 : 2);
        }
        // environment fuel: helicity and CAPE nudge the upper grades up, clamped so the tails stay tails
        double boost = 1.0;
        if (env != null) {
            // Worked example: helicity 250 and CAPE 2000 give 0.7 + 0.5 + 0.25 = 1.45. That
            // multiplies the EF3 weight by 1.45^3, about 3.05, and leaves EF0 unchanged.
            boost = Noise.clamp(0.7 + env.helicity / 500.0 + env.cape / 8000.0, 0.6, 2.0);
        }
        double[] cumulative = new double[6];
        double total = 0.0;
        // Despite the array's name, each slot holds one grade's weight, not a running total. Slots
        // above maxEF stay zero. A negative maxEF skips the loop and returns EF0 through the
        // zero-total check.
        for (int i = 0; i <= maxEF && i < 6; i++) {
            // Missing or negative configured weights count as zero.
            double base = i < w.size() ? Math.max(0.0, w.get(i)) : 0.0;
            cumulative[i] = base * Math.pow(boost, i);
            total += cumulative[i];
        }
        if (total <= 0) return 0;
        double pick = r.nextDouble() * total;
        for (int i = 0; i <= maxEF && i < 6; i++) {
            pick -= cumulative[i];
            if (pick <= 0) return i;
        }
        // Reached only if floating-point rounding leaves pick slightly above zero after the last
        // grade.
        return Math.max(0, maxEF);
    }

    /** Create a tornado attached to a parent system, positioned according to its mother cloud. */
    public static TornadoState create(WeatherManager m, SystemState parent, TornadoOrigin origin,
                                        Atmosphere.@Nullable Sample env, RandomSource r, @Nullable Spec spec) {
        DDConfig.Server cfg = DDConfig.SERVER;
        TornadoState t = new TornadoState();
        t.id = m.nextId();
        t.parent = parent.id;
        t.seed = r.nextLong();
        t.origin = origin;

        // A spec EF is used as given and must lie in 0..5, since EF_MIN is indexed at ef and ef +
        // 1.
        int ef = spec != null && spec.ef != null ? spec.ef : rollEF(r, env, origin);
        double wLo = ef <= 0 ? 29 : Units.EF_MIN[ef];
        double wHi = ef >= 5 ? 128 : Units.EF_MIN[ef + 1];
        // The 1.3 exponent skews the draw toward the grade's lower bound: a uniform 0.5 lands
        // 0.5^1.3, about 0.41, of the way up the band.
        t.peakWind = (float) (wLo + (wHi - wLo) * Math.pow(r.nextDouble(), 1.3));

        // width: origin-dependent median, lognormal spread, growing with EF
        double median;
        switch (origin) {
            case WATERSPOUT -> median = 4.5;
            case LANDSPOUT -> median = 4.5;
            case QLCS -> median = 11.0;
            case TROPICAL -> median = 8.0;
            default -> median = 13.0;
        }
        // Lognormal around the origin's median, widened 18% per grade above EF1. A supercell EF3
        // with a zero Gaussian draw gets 13 * 1.36 = 17.7 blocks.
        double width = median * Math.exp(r.nextGaussian() * 0.72) * (1.0 + 0.18 * Math.max(0, ef - 1));
        // The clamp runs before the size scale, so the scaled width can exceed 110.
        width = Noise.clamp(width, 2.5, 110.0) * cfg.tornadoSizeScale.get();
        // A spec radius replaces the width outright and skips both the clamp and the size scale.
        if (spec != null && spec.coreRadius != null) width = spec.coreRadius;
        t.targetRadius = (float) width;
        // The core starts at 14% of the target width, never below 1.5; tick ramps it toward the
        // target.
        t.coreRadius = (float) Math.max(1.5, width * 0.14);

        // funnel cone: base radius vs top radius
        double topRatio = spec != null && spec.topRatio != null ? spec.topRatio : 1.15 + r.nextDouble() * 2.4;
        // This cap also applies to a spec value, so no tube wider than 45 gets a top ratio above
        // 1.5.
        if (width > 45) topRatio = Math.min(topRatio, 1.5); // huge tubes cap the top ratio
        t.topRadius = (float) (width * topRatio);

        // lifetimes: big/violent tornadoes live longer; spouts are short; supercell twisters longest
        int baseLife;
        switch (origin) {
            case WATERSPOUT, LANDSPOUT -> baseLife = 700 + r.nextInt(1800);
            case QLCS, TROPICAL -> baseLife = 500 + r.nextInt(1600);
            default -> baseLife = 1800 + r.nextInt(4200) + ef * 900;
        }
        t.lifetime = (int) (baseLife * cfg.tornadoLifetimeScale.get());
        // Set after the lifetime scale, so a spec lifetime is used unscaled.
        if (spec != null && spec.lifetime != null) t.lifetime = spec.lifetime;
        if (spec != null && spec.formTicks != null) t.formTicks = spec.formTicks;

        // condensation target: a lower LCL gives a fuller condensation funnel
        double lcl = env != null ? env.lclHeight : 80;
        // The default LCL of 80 gives about 1.01 before noise, so the target usually ends at 1.0.
        // An LCL of 260 gives about 0.94, which clamps up to 0.95 unless the noise lifts it.
        double condTarget = Noise.clamp(1.04 - lcl / 2600.0 + (r.nextDouble() - 0.5) * 0.04, 0.95, 1.0);
        t.condensation = 0.0f;
        t.p_condTarget = (float) (spec != null && spec.condensation != null ? spec.condensation : condTarget);

        // rain-wrap: how heavy the rain curtain hugging the funnel looks
        double wrap = parent.has(SystemState.FLAG_HIGH_PRECIP) ? 0.5 + r.nextDouble() * 0.45 : // rain-wrapped parent
                parent.has(SystemState.FLAG_LOW_PRECIP) ? 0.0 : r.nextDouble() * 0.35;
        // QLCS and tropical tornadoes get 0.55..0.95 whatever the parent; the next line forces
        // spouts to zero.
        if (origin == TornadoOrigin.QLCS || origin == TornadoOrigin.TROPICAL) wrap = 0.55 + r.nextDouble() * 0.4;
        if (origin == TornadoOrigin.LANDSPOUT || origin == TornadoOrigin.WATERSPOUT) wrap = 0.0;
        t.rainWrap = (float) (spec != null && spec.rainWrap != null ? spec.rainWrap : wrap);

        // anticyclonic roll; spouts are four times as likely to spin backwards
        boolean anti = spec != null && spec.anticyclonic != null ? spec.anticyclonic
                : r.nextDouble() < cfg.anticyclonicChance.get()
                * (origin == TornadoOrigin.LANDSPOUT || origin == TornadoOrigin.WATERSPOUT ? 4 : 1);
        // With a configured chance of 0.05, a spout spins backwards with probability 0.2. A chance
        // of 0.25 or more makes every spout anticyclonic.
        t.rotSign = anti ? -1 : 1;

        // multivortex: rolled for the strong ends of the dial, grown big enough to show it
        if (spec != null && spec.subvortices != null) {
            t.subvortices = spec.subvortices;
        } else if (ef >= 2 && width > 14 && r.nextDouble() < cfg.multiVortexChance.get() * (1.0 + 0.3 * (ef - 2))) {
            // Three to six subvortices. The roll needs EF2 or above and a width over 14, and its
            // chance grows 30% per grade above EF2, so EF4 gets 1.6 times the configured chance.
            t.subvortices = 3 + r.nextInt(4);
        }

        // tilt amount and lean direction
        t.tiltFraction = (float) (spec != null && spec.tiltFraction != null ? spec.tiltFraction
                : r.nextDouble() * 0.25);
        double ang = r.nextDouble() * Math.PI * 2.0;
        t.leanX = (float) Math.cos(ang);
        t.leanZ = (float) Math.sin(ang);

        t.cloudBaseY = parent.cloudBase;
        // Placement needs the seed and origin set above. It must also run before the ground and
        // water samples, which read t.x and t.z.
        placeAtParent(m, t, parent);
        t.groundY = (float) m.groundHeight(t.x, t.z);
        t.overWater = m.isWater(t.x, t.z);
        t.onshoreAllowed = origin != TornadoOrigin.WATERSPOUT
                || r.nextDouble() < cfg.waterspoutOnshoreChance.get();
        // Wind starts at 30% of peak and the tick phases ramp it, so peakWind is the ceiling, not
        // the current wind.
        t.maxWind = (float) (t.peakWind * 0.3);
        // Registered before the satellite roll, so the satellite can find its main by id.
        m.addTornado(t);

        // satellite sibling for strong supercell tornadoes, unless the spec suppresses it
        if ((spec == null || !spec.satellite) && ef >= 3
                && origin == TornadoOrigin.SUPERCELL
                && r.nextDouble() < cfg.satelliteChance.get()) {
            // The satellite's own create call passes a spec with satellite set, so satellites
            // never chain.
            spawnSatellite(m, t, parent, r);
        }
        return t;
    }

    /** A smaller satellite-vortex sibling circling the main tornado. */
    public static TornadoState spawnSatellite(WeatherManager m, TornadoState main, SystemState parent,
                                               RandomSource r) {
        Spec spec = new Spec();
        // EF0 to EF2 with equal odds.
        spec.ef = Math.min(2, r.nextInt(3));
        // Passed as a spec radius, so it skips the size scale and the clamp in create.
        spec.coreRadius = (float) (2.5 + r.nextDouble() * 4.0);
        spec.subvortices = 0;
        spec.satellite = true; // no chains
        // 15 to 40% of the main's lifetime, at least 400 ticks: a 6000-tick main gives 900 to
        // 2400.
        spec.lifetime = Math.max(400, (int) (main.lifetime * (0.15 + r.nextDouble() * 0.25)));
        spec.anticyclonic = r.nextDouble() < 0.35;
        // Called without an environment sample: the EF comes from the spec, and the condensation
        // target falls back to the default LCL.
        TornadoState sat = create(m, parent, main.origin, null, r, spec);
        // Set after create has placed it at the parent; tick snaps it onto the orbit while the
        // main is forming.
        sat.satelliteOf = main.id;
        sat.orbitAngle = (float) (r.nextDouble() * Math.PI * 2.0);
        // orbit well outside the main tornado; around El Reno, just outside its full width
        sat.orbitRadius = (float) (main.targetRadius * (2.2 + r.nextDouble() * 1.8) + 15);
        if (main.isElReno()) {
            // With a full radius of 250, the orbit lies 300 to 387 blocks out.
            sat.orbitRadius = (float) (main.p_fullRadius * (1.12 + r.nextDouble() * 0.35) + 20);
            sat.rainWrap = Math.max(sat.rainWrap, 0.5f); // the gust front wraps them
        }
        return sat;
    }

    // ================================================================== El Reno pattern

    static boolean plains(Atmosphere.@Nullable Sample env) {
        // Plains means a climate with none of the listed flags; a missing sample or climate never
        // counts as plains.
        if (env == null || env.climate == null) return false;
        Atmosphere.Climate c = env.climate;
        return !c.ocean() && !c.river() && !c.beach() && !c.mountain() && !c.forest()
                && !c.jungle() && !c.swamp() && !c.snowy() && !c.desert() && !c.badlands();
    }

    /**
     * Promote a tornado to the El Reno pattern: a very strong wind, an enormous full width reached in
     * stages, six subvortices, heavy rain-wrap, a long lifetime and a scripted track; the parent is kept
     * alive for the whole run.
     */
    public static void makeElReno(WeatherManager m, TornadoState t, SystemState parent, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        t.kind = 2;                            // El Reno kind
        t.origin = TornadoOrigin.SUPERCELL;
        // Keeps the current maxWind / peakWind ratio, so a tornado that is still ramping does not
        // jump when its peak is replaced.
        float windFrac = t.peakWind > 0 ? t.maxWind / t.peakWind : 0.3f;
        t.peakWind = (float) (63 + r.nextDouble() * 9);
        t.maxWind = t.peakWind * windFrac;
        double widest = 110 * cfg.tornadoSizeScale.get();
        // At size scale 1 the full radius is 231 to 270 blocks, well past the 110-block clamp in
        // create.
        t.p_fullRadius = (float) (widest * (2.1 + r.nextDouble() * 0.35));
        t.targetRadius = t.p_fullRadius / 2.6f; // opens as a narrower pipe, widens mid-life
        // The core can only shrink here, to at most 30% of the pipe radius.
        t.coreRadius = Math.min(t.coreRadius, t.targetRadius * 0.3f);
        t.topRadius = t.p_fullRadius * (float) (1.08 + r.nextDouble() * 0.14);
        t.widening = 0.0f;
        t.subvortices = 6;
        t.rotSign = +1;                        // always cyclonic
        t.rainWrap = (float) (0.78 + r.nextDouble() * 0.14);
        t.p_condTarget = (float) (0.96 + r.nextDouble() * 0.04);
        t.tiltFraction = (float) (0.04 + r.nextDouble() * 0.05);
        // 13000 to 16999 ticks before the lifetime scale.
        t.lifetime = (int) ((13000 + r.nextInt(4000)) * cfg.tornadoLifetimeScale.get());
        // base heading follows the mother's motion, or her facing when she isn't moving yet
        double sp = Math.hypot(parent.vx, parent.vz);
        // Below 1e-4 blocks per tick the velocity gives no usable direction, so the facing is used
        // instead.
        t.p_baseHeading = (float) (sp > 1e-4 ? Math.atan2(parent.vz, parent.vx)
                : Math.atan2(parent.dirZ, parent.dirX));
        // Starting at the base speed spares the slow ramp from zero in driveAlong.
        t.p_speed = (float) elRenoBaseSpeed();
        // keep the mother alive for the whole tornado and hold off new genesis
        parent.lifetime = Math.max(parent.lifetime, parent.age + t.lifetime + 2400);
        parent.p3 = m.level().getGameTime() + t.lifetime + 6000;
        // The same rain-wrap flag that bindStorm sets for the other legends.
        parent.set(SystemState.FLAG_HIGH_PRECIP, true);
        t.p_satellites = 0;                    // satellites are added as it widens
    }

    /**
     * El Reno's mature growth: a narrow pipe until a seeded age fraction, then widening toward the full
     * radius while satellites are added. Returns the core-radius approach rate.
     */
    static double elRenoWiden(WeatherManager m, TornadoState t, @Nullable SystemState parent,
                               double ageFrac, RandomSource r) {
        // Seeded per tornado, so the opening point stays the same every tick: 22 to 28% of life.
        double openStart = 0.22 + 0.06 * Noise.hash01(t.seed, 83, 1);
        double pipeRadius = t.p_fullRadius / 2.6;
        if (ageFrac < openStart) {
            t.targetRadius = (float) pipeRadius;
            return 0.01;
        }
        t.targetRadius = t.p_fullRadius;
        t.topRadius += (t.p_fullRadius * 1.15f - t.topRadius) * 0.01f;
        // Openness measures how far the core has actually grown from the pipe toward the full
        // radius. With a full radius of 250 (pipe about 96), a core of 173 is 0.5 open.
        float openness = (float) Noise.clamp((t.coreRadius - pipeRadius)
                / Math.max(1.0, t.p_fullRadius - pipeRadius), 0.0, 1.0);
        // Widening never decreases, so a core that wobbles back neither removes satellites nor
        // reopens the pipe stage.
        t.widening = Math.max(t.widening, openness);
        // One satellite while under 25% open, then two or three depending on the seed.
        int want = t.widening > 0.25f ? 2 + (Noise.hash01(t.seed, 83, 2) < 0.5 ? 1 : 0) : 1;
        // At most one satellite is added per tick, and only while mature with a parent to attach
        // it to.
        if (parent != null && t.p_satellites < want && t.phase == 1) {
            spawnSatellite(m, t, parent, r);
            t.p_satellites++;
        }
        return t.widening < 0.95f ? 0.0032 : 0.006; // widens slowly, then settles faster once nearly open
    }

    /** El Reno's base ground speed in blocks per tick. */
    static double elRenoBaseSpeed() { return 0.20800000000000002 * DDConfig.SERVER.tornadoSpeedScale.get(); }

    // ================================================================== legendary vortices

    /** Spawn a supercell tornado promoted to the El Reno pattern. */
    public static TornadoState createElReno(WeatherManager m, SystemState parent, Atmosphere.@Nullable Sample env,
                                              RandomSource r, @Nullable Spec spec) {
        return createLegend(m, parent, 2, env, r, spec);
    }

    /**
     * Spawn a supercell tornado and promote it to the given legend kind. A spec lifetime overrides the
     * legend's own, and scales the Pilger twin's along with it.
     */
    public static TornadoState createLegend(WeatherManager m, SystemState parent, int kind,
                                             Atmosphere.@Nullable Sample env, RandomSource r, @Nullable Spec spec) {
        // A caller's spec is reused as is, so its ef and satellite fields are overwritten.
        Spec s = spec != null ? spec : new Spec();
        // The EF only seeds create's roll; makeLegend then replaces the wind and the shape.
        s.ef = switch (kind) {
            case 2 -> 3;
            case 5 -> 2;
            case 4, 6 -> 4;
            default -> 5;
        };
        s.satellite = true;
        TornadoState t = create(m, parent, TornadoOrigin.SUPERCELL, env, r, s);
        makeLegend(m, t, parent, kind, r);
        // Applied after makeLegend, because makeLegend sets each legend's own lifetime.
        if (spec != null && spec.lifetime != null) {
            t.lifetime = spec.lifetime;
            TornadoState twin = m.tornado(t.p_twin);
            if (twin != null) twin.lifetime = (int) (spec.lifetime * PILGER_SECOND_LIFE);
        }
        return t;
    }

    /** The legend kind for a name, or -1 when the name isn't a legend. */
    public static int legendKind(String name) {
        // Names are matched exactly: Java's string switch is case-sensitive, and a null name
        // throws.
        return switch (name) {
            case "elreno", "el_reno" -> 2;
            case "moore" -> 3;
            case "jarrell" -> 4;
            case "joplin" -> 5;
            case "pilger" -> 6;
            case "tristate", "tri_state" -> 7;
            default -> -1;
        };
    }

    // -- El Reno's scripted track by age fraction: a right turn, then turning back through a loop,
    // while the ground speed slows, surges and fades between seeded breakpoints

    static void elRenoTrack(TornadoState t, double ageFrac, double[] out) {
        // Each breakpoint is jittered by +-0.02 around 0.18, 0.31, 0.40, 0.50 and 0.65. The gaps
        // exceed the jitter, so the breakpoints stay in order and all fall before 0.9.
        double a23 = 0.18 + 0.04 * (Noise.hash01(t.seed, 81, 1) - 0.5);
        double a45 = 0.31 + 0.04 * (Noise.hash01(t.seed, 81, 2) - 0.5);
        double a56 = 0.40 + 0.04 * (Noise.hash01(t.seed, 81, 3) - 0.5);
        double a67 = 0.50 + 0.04 * (Noise.hash01(t.seed, 81, 4) - 0.5);
        double a78 = 0.65 + 0.04 * (Noise.hash01(t.seed, 81, 5) - 0.5);
        double j45 = Math.toRadians(52 + 20 * Noise.hash01(t.seed, 82, 1));   // first turn
        double j56 = Math.toRadians(95 + 25 * Noise.hash01(t.seed, 82, 2));   // turning back
        double j67 = Math.toRadians(185 + 50 * Noise.hash01(t.seed, 82, 3));  // the loop
        double j78 = Math.toRadians(25 + 20 * Noise.hash01(t.seed, 82, 4));   // final drift

        // Heading offset in radians: +52..72 degrees from the first turn, then -95..120, -185..235
        // and -25..45. With mid values the net turn at the end is about 290 degrees the other way.
        double d = j45 * Noise.smoothstep(a45, a56, ageFrac)
                - j56 * Noise.smoothstep(a56, a67, ageFrac)
                - j67 * Noise.smoothstep(a67, a78, ageFrac)
                - j78 * Noise.smoothstep(a78, 0.9, ageFrac);
        // Speed multiplier: 1.0, then a drop to 0.28 just after a23, a climb to 0.63 by a56, a
        // surge to 2.0 just before a67, a fall to 0.85, and a fade to 0.45 by 0.95. Each branch
        // starts where the previous one ends, so the speed never jumps.
        double s = ageFrac < a23 ? 1.0
                : ageFrac < a45 ? 1.0 - 0.72 * Noise.smoothstep(a23, a23 + 0.04, ageFrac)
                : ageFrac < a56 ? 0.28 + 0.35 * Noise.smoothstep(a45, a56, ageFrac)
                : ageFrac < a67 ? 0.63 + 1.37 * Noise.smoothstep(a56, a67 - 0.02, ageFrac)
                : ageFrac < a78 ? 2.0 - 1.15 * Noise.smoothstep(a67, a67 + 0.05, ageFrac)
                : 0.85 - 0.4 * Noise.smoothstep(a78, 0.95, ageFrac);
        // out[0] is the heading offset and out[1] the speed multiplier; the caller supplies the
        // array.
        out[0] = d;
        out[1] = s;
    }

    private static void elRenoMove(WeatherManager m, TornadoState t, @Nullable SystemState parent, double time) {
        // Clamped, so negative ages and ages past the lifetime hold the track's end values.
        double ageFrac = Noise.clamp((double) t.age / Math.max(1, t.lifetime), 0.0, 1.0);
        double[] track = new double[2];
        elRenoTrack(t, ageFrac, track);
        double heading = t.p_baseHeading + track[0]
                + 0.14 * Noise.value2(t.seed + 87L, time / 500.0, 2.1); // lane wander
        double want = elRenoBaseSpeed() * track[1]
                * (1.0 + 0.12 * Noise.value2(t.seed + 89L, time / 300.0, 0.7));
        driveAlong(m, t, parent, heading, want, 0.01);
    }

    /**
     * Common movement for self-steering legendary vortices: drive the tornado along a heading and pull
     * the parent's mesocyclone toward it.
     */
    private static void driveAlong(WeatherManager m, TornadoState t, @Nullable SystemState parent,
                                   double heading, double want, double pull) {
        // within 700 blocks of the world border, turn the heading toward the world's center
        // (fully at 150 blocks) so the tornado never leaves the world
        WorldBorder border = m.level().getWorldBorder();
        // Distance to the nearest border side.
        double edge = Math.min(Math.min(t.x - border.getMinX(), border.getMaxX() - t.x),
                Math.min(t.z - border.getMinZ(), border.getMaxZ() - t.z));
        if (edge < 700) {
            double cx = (border.getMinX() + border.getMaxX()) * 0.5;
            double cz = (border.getMinZ() + border.getMaxZ()) * 0.5;
            double toward = Math.atan2(cz - t.z, cx - t.x);
            // The edges are reversed: the weight is 0 at 700 blocks and 1 at 150. At 425 blocks
            // the heading turns halfway toward the center.
            double w = Noise.smoothstep(700, 150, edge);
            // The angle difference is wrapped to -pi..pi, so the turn always takes the short way
            // round.
            double diff = Math.atan2(Math.sin(toward - heading), Math.cos(toward - heading));
            heading += diff * w;
        }
        if (t.phase >= 2) want *= 0.6; // ropes drift slow
        // Speed closes 2% of its gap per tick, so surges in the track arrive gradually.
        t.p_speed += (float) ((want - t.p_speed) * 0.02);
        t.x += Math.cos(heading) * t.p_speed;
        t.z += Math.sin(heading) * t.p_speed;
        // pull the mother's mesocyclone toward the tornado
        if (parent != null) {
            double mx = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent));
            double mz = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent));
            // The parent closes the given fraction of its mesocyclone's gap each tick. With pull
            // 0.01 and a 100-block gap, it moves 1 block.
            parent.x += (t.x - mx) * pull;
            parent.z += (t.z - mz) * pull;
        }
    }

    // ================================================================== Moore / Jarrell / Joplin / Pilger / Tri-State

    /** Forward ground speed for a legendary tornado, converted from a real-world speed to blocks per tick. */
    static double legendSpeed(double ms) {
        // Worked example: 26 m/s gives 0.416 blocks per tick at speed scale 1, and 3.5 m/s gives
        // 0.056.
        return ms * 0.05 * 0.32 * DDConfig.SERVER.tornadoSpeedScale.get();
    }

    /** The parent's direction of motion, falling back to its facing when it isn't moving yet. */
    static double stormHeading(SystemState parent) {
        return Math.hypot(parent.vx, parent.vz) > 1e-4 ? Math.atan2(parent.vz, parent.vx)
                : Math.atan2(parent.dirZ, parent.dirX);
    }

    /**
     * Relative weights of each legend kind (indexed by kind) for the given environment. Nothing over
     * the ocean or without climate data; El Reno, Moore, Jarrell and Pilger need plains; Pilger also
     * needs room for its twin.
     */
    public static double[] legendWeights(Atmosphere.@Nullable Sample env, @Nullable SystemState parent,
                                         boolean roomForTwin) {
        // Slots 0 and 1 always stay zero, so the roll only yields kinds 2 to 7.
        double[] w = new double[8];
        if (env == null || env.climate == null || env.climate.ocean()) return w;
        double steer = Math.hypot(env.steerU, env.steerV);
        boolean flatInterior = plains(env);
        boolean warm = flatInterior && env.climate.temperature() >= 1.2f;
        boolean rfdWrap = parent != null && parent.has(SystemState.FLAG_HIGH_PRECIP);
        // On warm plains under steering slower than 9, Jarrell weighs 2.8 against 1.0 each for El
        // Reno and Moore.
        if (flatInterior) {
            w[2] = 1.0;
            w[3] = 1.0;
            // Pilger needs a free slot for its second twin.
            w[6] = roomForTwin ? 0.8 : 0.0;
            // Jarrell favors warm plains and slow storms
            w[4] = (warm ? 1.4 : 0.7) * (steer < 9 ? 2.0 : 1.0);
        }
        // Joplin and Tri-State are the only kinds possible off the plains.
        w[5] = rfdWrap ? 1.6 : 0.25; // Joplin favors rain-wrapped parents
        w[7] = steer > 16 ? 1.75 : 0.7; // Tri-State favors fast steering flow
        return w;
    }

    /** Pick a legend kind by {@link #legendWeights}, or -1 when none is eligible. */
    public static int rollLegend(Atmosphere.@Nullable Sample env, @Nullable SystemState parent,
                                 boolean roomForTwin, RandomSource r) {
        double[] w = legendWeights(env, parent, roomForTwin);
        double total = 0.0;
        for (double v : w) total += v;
        if (total <= 0.0) return -1;
        double d = r.nextDouble() * total;
        for (int i = 0; i < w.length; i++) {
            d -= w[i];
            // The positive-weight check stops an exact zero from landing on an ineligible kind. If
            // rounding leaves d above zero, the roll returns -1.
            if (d <= 0.0 && w[i] > 0.0) return i;
        }
        return -1;
    }

    /** The natural legend roll: gated by the config switch and chance, then {@link #rollLegend}. */
    public static int naturalLegend(Atmosphere.@Nullable Sample env, @Nullable SystemState parent,
                                    boolean roomForTwin, RandomSource r) {
        if (!DDConfig.SERVER.legendaryTornadoes.get()) return -1;
        // A chance of 1 or more always passes.
        if (r.nextDouble() >= DDConfig.SERVER.legendaryChance.get()) return -1;
        return rollLegend(env, parent, roomForTwin, r);
    }

    /** Promote an already-spawned tornado into the given legend kind; unknown kinds are ignored. */
    public static void makeLegend(WeatherManager m, TornadoState t, SystemState parent,
                                  int kind, RandomSource r) {
        switch (kind) {
            case 2 -> makeElReno(m, t, parent, r);
            case 3 -> makeMoore(m, t, parent, r);
            case 4 -> makeJarrell(m, t, parent, r);
            case 5 -> makeJoplin(m, t, parent, r);
            case 6 -> makePilger(m, t, parent, r);
            case 7 -> makeTriState(m, t, parent, r);
            default -> {}
        }
    }

    /** The shared base every legend sets before its own signature fields. */
    private static void legendBase(TornadoState t, int kind) {
        t.kind = kind;
        t.origin = TornadoOrigin.SUPERCELL;
        t.rotSign = +1;
        t.subvortices = 0;                  // signature shape rather than generic multi-vortex noise
        t.widening = 0.0f;
        // Clears any satellite link, so a promoted tornado moves on its own.
        t.satelliteOf = -1;
        t.p_satellites = 0;
    }

    private static void legendShape(TornadoState t, double peak, double width, double topRatio) {
        t.peakWind = (float) peak;
        // maxWind restarts at 30% of the new peak and ramps up in tick.
        t.maxWind = t.peakWind * 0.3f;
        t.targetRadius = (float) width;
        t.coreRadius = (float) Math.max(1.5, width * 0.14);
        t.topRadius = (float) (width * topRatio);
    }

    private static void bindStorm(WeatherManager m, TornadoState t, SystemState parent, boolean rainWrap) {
        // Worked example: parent age 1000 and tornado lifetime 6000 keep the parent alive to at
        // least age 9400.
        parent.lifetime = Math.max(parent.lifetime, parent.age + t.lifetime + 2400);
        // Sets the next genesis time to 6000 ticks past the tornado's planned end.
        parent.p3 = m.level().getGameTime() + t.lifetime + 6000;
        if (rainWrap) {
            // mark the parent as rain-wrapped
            parent.set(SystemState.FLAG_HIGH_PRECIP, true);
        }
    }

    // -- Moore -------------------------------------------------------------------------------------

    /** Moore pattern: a wide, violent tornado with a heavy debris cloud that rides the storm. */
    static void makeMoore(WeatherManager m, TornadoState t, SystemState parent, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        legendBase(t, 3);
        // Width 46..60 and peak 125..135 bypass create's clamp and top-ratio cap.
        legendShape(t, 125 + r.nextDouble() * 10, (46 + r.nextDouble() * 14) * cfg.tornadoSizeScale.get(),
                1.25 + 0.2 * r.nextDouble());
        t.rainWrap = (float) (0.10 + 0.15 * r.nextDouble());
        t.p_condTarget = (float) (0.97 + 0.03 * r.nextDouble());
        t.tiltFraction = (float) (0.04 + 0.04 * r.nextDouble());
        t.lifetime = (int) ((6500 + r.nextInt(2500)) * cfg.tornadoLifetimeScale.get());
        t.debris = 0.5f; // heavy visible debris curtain from frame one
        bindStorm(m, t, parent, false);
    }

    /**
     * Jarrell pattern: a narrow multi-vortex tube that later consolidates into a wide one, creeping
     * slowly on a heading nearly opposite the storm's motion.
     */
    static void makeJarrell(WeatherManager m, TornadoState t, SystemState parent, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        legendBase(t, 4);
        t.p_fullRadius = (float) ((50 + r.nextDouble() * 14) * cfg.tornadoSizeScale.get());
        // Starts as a tube at 20% of the full radius, which jarrellConsolidate widens later.
        legendShape(t, 86 + r.nextDouble() * 10, t.p_fullRadius * 0.2, 1.5);
        t.subvortices = 4 + r.nextInt(2); // violent suction-vortex family
        t.rainWrap = (float) (0.04 + 0.08 * r.nextDouble());
        t.p_condTarget = (float) (0.96 + 0.04 * r.nextDouble());
        t.tiltFraction = (float) (0.10 + 0.1 * r.nextDouble());
        t.lifetime = (int) ((9000 + r.nextInt(3000)) * cfg.tornadoLifetimeScale.get());
        // The side is seeded, so the creep runs 160 to 180 degrees off the storm heading, to one
        // side or the other.
        double side = Noise.hash01(t.seed, 84, 1) < 0.5 ? -1.0 : 1.0;
        t.p_baseHeading = (float) (stormHeading(parent) + side * Math.toRadians(160 + 20 * Noise.hash01(t.seed, 84, 2)));
        t.p_speed = (float) legendSpeed(3.5);
        bindStorm(m, t, parent, false);
    }

    /**
     * Joplin pattern: a heavily rain-wrapped multi-vortex tornado at half its full width that later
     * widens to full size and intensifies (see {@link #joplinIntensify}).
     */
    static void makeJoplin(WeatherManager m, TornadoState t, SystemState parent, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        legendBase(t, 5);
        t.p_fullRadius = (float) ((72 + r.nextDouble() * 18) * cfg.tornadoSizeScale.get());
        t.p_finalWind = (float) (98 + r.nextDouble() * 14); // the wind it intensifies toward
        // opens at half of the full width
        legendShape(t, 52 + r.nextDouble() * 6, t.p_fullRadius * 0.5, 1.25);
        t.subvortices = 4; // multiple vortices until it consolidates
        t.rainWrap = (float) (0.93 + 0.04 * r.nextDouble());
        t.p_condTarget = (float) (0.95 + 0.05 * r.nextDouble());
        t.tiltFraction = (float) (0.03 + 0.05 * r.nextDouble());
        t.lifetime = (int) ((7500 + r.nextInt(2500)) * cfg.tornadoLifetimeScale.get());
        bindStorm(m, t, parent, true);
    }

    // -- Pilger (twin tornadoes) -------------------------------------------------------------------

    /**
     * Pilger pattern: twin violent tornadoes side by side under the same storm. The second twin is a
     * little weaker, lives shorter and starts a little later.
     */
    static void makePilger(WeatherManager m,
                           TornadoState t,
                           SystemState parent,
                           RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        legendBase(t, 6);
        shapePilgerTwin(t, r, 76, 24);
        t.lifetime = (int) ((5000 + r.nextInt(1500)) * cfg.tornadoLifetimeScale.get());
        // the second twin
        Spec spec = new Spec();
        spec.ef = 4;
        spec.satellite = true;
        // create registers the second twin with its own rolled shape, which the two calls below
        // overwrite.
        TornadoState b = create(m, parent, TornadoOrigin.SUPERCELL, null, r, spec);

        // legendBase resets satelliteOf to -1, so tick never holds this twin as a satellite.
        legendBase(b, 6);
        shapePilgerTwin(b, r, 75, 20);
        b.lifetime = (int) (t.lifetime * PILGER_SECOND_LIFE);
        // A negative age delays the twin: it reaches age 0 300 to 799 ticks after the first.
        b.age = -(300 + r.nextInt(500));
        // The twins link each other by id. pilgerOffsets and createLegend find the other one
        // through p_twin.
        b.p_twin = t.id;
        t.p_twin = b.id;

        // The parent is bound to the first twin's lifetime, which is the longer of the two.
        bindStorm(m, t, parent, false);
        // Placement runs last, once both ids are linked, so both twins get their offsets.
        placePilgerPair(m, t, parent);
    }

    private static void shapePilgerTwin(TornadoState t, RandomSource r, double peak, double radius) {
        legendShape(t, peak + r.nextDouble() * 10, (radius + r.nextDouble() * 10) * DDConfig.SERVER.tornadoSizeScale.get(), 1.3 + 0.2 * r.nextDouble());
        t.rainWrap = (float) (0.08 + 0.1 * r.nextDouble());
        t.p_condTarget = (float) (0.97 + 0.03 * r.nextDouble());
        t.tiltFraction = (float) (0.05 + 0.1 * r.nextDouble());
    }

    // -- Tri-State ---------------------------------------------------------------------------------

    /**
     * Tri-State pattern: a wide, rain-wrapped, very long-lived tornado moving fast on a heading 22°
     * off the storm's.
     */
    static void makeTriState(WeatherManager m, TornadoState t, SystemState parent, RandomSource r) {
        DDConfig.Server cfg = DDConfig.SERVER;
        legendBase(t, 7);
        legendShape(t, 92 + r.nextDouble() * 14,
                (54 + r.nextDouble() * 14) * cfg.tornadoSizeScale.get(), 1.3 + 0.1 * r.nextDouble());
        t.rainWrap = (float) (0.85 + 0.1 * r.nextDouble());
        t.p_condTarget = (float) (0.95 + 0.05 * r.nextDouble());
        t.tiltFraction = (float) (0.05 + 0.04 * r.nextDouble());
        // 24000 to 32999 ticks before scaling, the longest of the legends.
        t.lifetime = (int) ((24000 + r.nextInt(9000)) * cfg.tornadoLifetimeScale.get());
        t.p_baseHeading = (float) (stormHeading(parent) + Math.toRadians(22));
        t.p_speed = (float) legendSpeed(26.0);
        bindStorm(m, t, parent, true);
    }

    // -- shaped life stages --------------------------------------------------------------------

    /** Rope-out onset as a fraction of lifetime. */
    private static double ropeAt(TornadoState t) {
        return t.kind == 7 ? 0.92 : 0.80; // Tri-State holds on longer
    }

    /**
     * Mature-phase growth for legendary vortices, consulted by {@link #tick}; returns the core-radius
     * approach rate.
     */
    static double legendMature(WeatherManager m, TornadoState t, @Nullable SystemState parent,
                               double ageFrac, RandomSource r) {
        double growth = 0.01;
        switch (t.kind) {
            case 2 -> growth = elRenoWiden(m, t, parent, ageFrac, r);
            case 4 -> growth = jarrellConsolidate(t, ageFrac);
            case 5 -> growth = joplinIntensify(t, ageFrac);
            default -> {}
        }
        return growth;
    }

    /**
     * Jarrell's consolidation: from a seeded age fraction, the narrow tube widens to the full radius,
     * the top following it, and the subvortices merge once it is more than halfway there.
     */
    private static double jarrellConsolidate(TornadoState t, double ageFrac) {
        // Widening runs from 20 to 24% of life and lasts another 14% of life.
        double openStart = 0.20 + 0.04 * Noise.hash01(t.seed, 85, 1);
        double widen = Noise.smoothstep(openStart, openStart + 0.14, ageFrac);
        double stove = t.p_fullRadius * 0.2;
        t.widening = Math.max(t.widening, (float) widen);
        // Worked example: full radius 60 and widen 0.5 give 12 + 48 * 0.5 = 36.
        t.targetRadius = (float) (stove + (t.p_fullRadius - stove) * widen);
        // narrow top while still a tube, then close over the widening core
        double topWant = stove * 1.6 * (1.0 - widen) + Math.max(t.coreRadius, stove) * 1.08 * widen;
        t.topRadius += (float) ((topWant - t.topRadius) * 0.01);
        // Nothing in this method restores the subvortices once they are cleared.
        if (widen > 0.55) t.subvortices = 0;
        return 0.008;
    }

    /**
     * Joplin's late jump: half width until a seeded age fraction, then over ~600 ticks it widens to the
     * full radius and its wind climbs toward the final wind; the subvortices merge along the way.
     */
    private static double joplinIntensify(TornadoState t, double ageFrac) {
        double jump = 0.30 + 0.04 * Noise.hash01(t.seed, 86, 1);
        if (ageFrac < jump) {
            t.targetRadius = t.p_fullRadius * 0.5f;
            return 0.01;
        }
        // (ageFrac - jump) * lifetime is the number of ticks since the jump, so full growth always
        // takes 600 ticks. At 300 ticks past the jump, grown is 0.5.
        double grown = Noise.clamp((ageFrac - jump) * t.lifetime / 600.0, 0.0, 1.0);
        t.widening = Math.max(t.widening, (float) grown);
        t.targetRadius = t.p_fullRadius;
        // The peak itself closes 1% of its gap per tick, and maxWind in tick follows the moving
        // peak.
        t.peakWind += (t.p_finalWind - t.peakWind) * 0.01f;
        t.topRadius += (t.p_fullRadius * 1.2f - t.topRadius) * 0.01f;
        if (grown > 0.6) t.subvortices = 0;
        return 0.008;
    }

    // -- movement ------------------------------------------------------------------------------

    /** Movement for each legend kind. */
    private static void legendMove(WeatherManager m, TornadoState t, @Nullable SystemState parent,
                                   double time) {
        switch (t.kind) {
            case 2 -> elRenoMove(m, t, parent, time);
            case 3 -> mooreMove(t, parent, time);
            case 4 -> jarrellMove(m, t, parent, time);
            case 5 -> joplinMove(t, parent, time);
            case 6 -> pilgerMove(m, t, parent, time);
            case 7 -> triStateMove(m, t, parent, time);
            default -> {}
        }
    }

    /** A point offset from the mesocyclone across and along the storm's facing. */
    private static void stormPoint(SystemState parent, double cross, double along,
                                   double[] out) {
        double mx = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent));
        double mz = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent));
        out[0] = mx - parent.dirZ * cross + parent.dirX * along;
        out[1] = mz + parent.dirX * cross + parent.dirZ * along;
    }

    private static void rideStorm(TornadoState t, @Nullable SystemState parent, double cross,
                                  double along, double jitterRadius, double time) {
        if (parent == null) return;
        double[] fix = new double[2];
        stormPoint(parent, cross, along, fix);
        double tx = fix[0] + Noise.value2(t.seed + 61L, time / 900.0, 0.2) * jitterRadius;
        double tz = fix[1] + Noise.value2(t.seed + 67L, time / 900.0, 9.4) * jitterRadius;
        // ropes fall behind the storm's motion
        double occl = 1.0;
        if (t.phase >= 2) {
            // While roping, the share of storm motion drops linearly to half over 220 ticks, so
            // the rope falls behind.
            occl = 1.0 - 0.5 * Noise.clamp((t.age - t.ropeStart) / 220.0, 0.0, 1.0);
        }
        double dpmul = DDConfig.SERVER.tornadoSpeedScale.get();
        double follow = 0.02;
        // Closes 2% of the gap to the anchor and carries 80% of the parent's velocity, scaled by
        // the speed setting and the rope lag.
        t.x += (tx - t.x) * follow + parent.vx * (1 - follow * 10) * dpmul * occl;
        t.z += (tz - t.z) * follow + parent.vz * (1 - follow * 10) * dpmul * occl;
    }

    /** Moore rides the mesocyclone, surging back and forth along the track. */
    private static void mooreMove(TornadoState t, @Nullable SystemState parent, double time) {
        // Along-track surge of up to 30 blocks plus half the core radius, ahead of or behind the
        // mesocyclone.
        double pace = Noise.value2(t.seed + 71L, time / 520.0, 3.7) * (30 + t.coreRadius * 0.5);
        rideStorm(t, parent, 0.0, pace, 12 + t.coreRadius * 0.4, time);
    }

    /** Joplin stays right under the mesocyclone. */
    private static void joplinMove(TornadoState t, @Nullable SystemState parent, double time) {
        rideStorm(t, parent, 0.0, 0.0, 6, time);
    }

    /** Jarrell creeps slowly along its own heading. */
    private static void jarrellMove(WeatherManager m, TornadoState t, @Nullable SystemState parent, double time) {
        double heading = t.p_baseHeading + 0.08 * Noise.value2(t.seed + 87L, time / 600.0, 2.1);
        double want = legendSpeed(3.5 + 0.5 * Noise.value2(t.seed + 89L, time / 400.0, 0.7));
        driveAlong(m, t, parent, heading, want, 0.04);
    }

    /** Tri-State drives fast along its preset heading. */
    private static void triStateMove(WeatherManager m, TornadoState t, @Nullable SystemState parent, double time) {
        double heading = t.p_baseHeading + 0.05 * Noise.value2(t.seed + 87L, time / 600.0, 2.1);
        double want = legendSpeed(26.0 * (0.95 + 0.06 * Noise.value2(t.seed + 89L, time / 400.0, 0.7)));
        driveAlong(m, t, parent, heading, want, 0.03);
    }

    /**
     * Cross-track and along-track offset of a Pilger twin from the mesocyclone. The twins sit on
     * opposite sides, and share one seeded spacing so both agree on the gap; used both for spawn
     * placement and per-tick movement.
     */
    private static void pilgerOffsets(WeatherManager m, TornadoState t, double time, double[] out) {
        TornadoState twin = m.tornado(t.p_twin);
        // The lower id takes the +1 side. Without a twin, the id's parity picks the side.
        double side = twin == null ? (t.id % 2 == 0 ? 1 : -1) : (t.id < twin.id ? 1.0 : -1.0);
        // Both twins use the lower-id twin's seed, so they compute the same separation on the same
        // tick.
        long pair = twin != null && t.id >= twin.id ? twin.seed : t.seed;
        // ~200 blocks apart, breathing by ±50
        double sep = 200 + 50 * Noise.clamp(Noise.value2(pair, time / 700.0, 4.1), -1.0, 1.0);
        // Each twin sits half the separation from the mesocyclone, 75 to 125 blocks out.
        out[0] = side * sep * 0.5;   // cross-track
        // Along-track drift uses each twin's own seed, so the two drift independently along the
        // track.
        out[1] = 35 * Noise.value2(t.seed + 97L, time / 800.0, 1.7); // along-track breathing
    }

    /** Each Pilger twin rides its own side of the storm. */
    private static void pilgerMove(WeatherManager m, TornadoState t, @Nullable SystemState parent, double time) {
        double[] off = new double[2];
        pilgerOffsets(m, t, time, off);
        rideStorm(t, parent, off[0], off[1], 8, time);
    }

    /** Place both Pilger twins at their offsets beside the storm. */
    public static void placePilgerPair(WeatherManager m, TornadoState a, @Nullable SystemState parent) {
        if (parent == null) return;
        double[] off = new double[2];
        double[] fix = new double[2];
        // A missing twin is skipped, so this still works after one twin is gone.
        for (TornadoState t : new TornadoState[] { a, m.tornado(a.p_twin) }) {
            if (t == null) continue;
            // Uses m.time(), the same clock that tick passes to pilgerMove, so spawn positions
            // match the first movement step.
            pilgerOffsets(m, t, m.time(), off);
            stormPoint(parent, off[0], off[1], fix);
            t.x = fix[0];
            t.z = fix[1];
            t.groundY = (float) m.groundHeight(t.x, t.z);
        }
    }

    // ================================================================== firenados

    /**
     * Create a fire tornado at the given position, optionally tied to a fire system. Its burn and fuel
     * fields couple it to the fire (see {@link TornadoState#burn}).
     */
    public static TornadoState createFirenado(WeatherManager m, double x, double z,
                                               @Nullable SystemState fire, RandomSource r,
                                               @Nullable Spec spec) {
        DDConfig.Server cfg = DDConfig.SERVER;
        TornadoState t = new TornadoState();
        t.id = m.nextId();
        t.parent = fire != null ? fire.id : -1;
        t.seed = r.nextLong();
        t.kind = 1;
        t.origin = TornadoOrigin.LANDSPOUT;

        // intensity: mostly EF0–1; EF3 only from large, intense fires
        boolean strong = fire != null && fire.radius > 150 && fire.intensity > 0.7f;
        int ef;
        if (spec != null && spec.ef != null) {
            // A spec EF is clamped to 0..5 but not to the configured maximum.
            ef = Math.max(0, Math.min(5, spec.ef));
        } else {
            double u = r.nextDouble();
            // Odds: 55% EF0, 31% EF1 and 11% EF2. The last 3% gives EF3 only for a strong fire,
            // otherwise EF2.
            ef = u < 0.55 ? 0 : u < 0.86 ? 1 : u < 0.97 ? 2 : strong ? 3 : 2;
            ef = Math.min(ef, cfg.maxEF.get());
        }
        // The same wind band as create, but with an EF0 floor of 26 instead of 29.
        double wLo = ef <= 0 ? 26 : Units.EF_MIN[ef];
        double wHi = ef >= 5 ? 128 : Units.EF_MIN[ef + 1];
        t.peakWind = (float) (wLo + (wHi - wLo) * Math.pow(r.nextDouble(), 1.3));

        // wide for their wind: fire tornadoes are broad, shallow vorticity columns
        double width = (2.5 + r.nextDouble() * 5.5) * (1.0 + 0.3 * ef) * cfg.tornadoSizeScale.get();
        if (spec != null && spec.coreRadius != null) width = spec.coreRadius;
        // Unlike in create, the clamp runs after the spec override, so a spec radius is bounded
        // too.
        t.targetRadius = (float) Noise.clamp(width, 1.5, 30.0);
        t.coreRadius = Math.max(1.0f, t.targetRadius * 0.3f);
        t.topRadius = t.targetRadius * 2.2f;

        // fire tornadoes are short-lived
        t.lifetime = (int) ((1000 + r.nextInt(2600) + ef * 500) * cfg.tornadoLifetimeScale.get());
        if (spec != null && spec.lifetime != null) t.lifetime = spec.lifetime;
        t.formTicks = spec != null && spec.formTicks != null ? spec.formTicks : 140;

        t.rotSign = r.nextBoolean() ? 1 : -1; // no environmental helicity to inherit
        t.condensation = 0.0f;
        t.p_condTarget = 0.0f; // no condensation funnel
        t.rainWrap = 0.0f;
        t.subvortices = 0;
        t.x = x;
        t.z = z;
        t.groundY = (float) m.groundHeight(x, z);
        // With no parent cloud, the column top starts 30 blocks up and tickFirenado lifts it with
        // the burn.
        t.cloudBaseY = t.groundY + 30.0f;
        t.overWater = m.isWater(x, z);
        // p_fuel is only read in tickFirenado, so the fuel has to be lowered elsewhere for
        // starvation to end a firenado.
        t.burn = 0.3f;
        t.p_fuel = 1.0f;

        double ang = r.nextDouble() * Math.PI * 2.0;
        t.leanX = (float) Math.cos(ang);
        t.leanZ = (float) Math.sin(ang);
        t.maxWind = t.peakWind * 0.3f;
        m.addTornado(t);
        return t;
    }

    /**
     * Firenado tick — same phase machine as {@link #tick}, but driven by the fire: it ropes out when
     * starved of fuel or over rain or water, drifts with the background wind and is pulled toward the
     * fire's leading edge.
     *
     * @return false when it should be reaped
     */
    private static boolean tickFirenado(WeatherManager m, TornadoState t, @Nullable SystemState fire) {
        t.age++;
        double ageFrac = (double) t.age / Math.max(1, t.lifetime);
        int formEnd = t.formEnd();
        double time = m.time();
        boolean wet = m.isWater(t.x, t.z);
        t.overWater = wet;
        double localRain = Fields.precip(m, t.x, t.z);

        // Starvation counts only from 60 ticks after forming ends, so low starting fuel cannot end
        // a fresh firenado.
        boolean cracking = t.age > formEnd + 60 && t.p_fuel < 0.12f;
        if (t.phase == 0 && t.age > formEnd) t.phase = 1;
        // Any of these ends forming or maturity at once.
        if (t.phase <= 1 && (ageFrac > 0.80 || cracking || wet || localRain > 0.3)) {
            t.phase = 2;
            t.ropeStart = t.age;
        }
        // Wet ropes last 40 ticks and dry ones 160; reaching 96% of life cuts either short.
        if (t.phase == 2 && (ageFrac > 0.96 || t.age - t.ropeStart > (wet || localRain > 0.3 ? 40 : 160))) {
            t.phase = 3;
            t.dissipateStart = t.age;
        }
        if (t.phase == 3 && t.age - t.dissipateStart > 90) return false; // ~4.5s

        // follow the terrain
        if (t.age % 10 == 0) {
            t.groundY += (m.groundHeight(t.x, t.z) - t.groundY) * 0.5;
        }
        double fuel = Noise.clamp(t.p_fuel, 0.0, 1.0);
        double form = t.formFrac();
        double pulse = 1.0 + 0.15 * Noise.value2(t.seed, time / 70.0, 1.3); // leans, gusts

        // ---- life stages: form → full burn → rope-out → dissipation; fuel drives the burn
        double burnTarget;
        switch (t.phase) {
            case 0 -> {
                burnTarget = (0.3 + 0.5 * form) * fuel;
                t.coreRadius += ((t.targetRadius * (0.3 + 0.7 * form)) - t.coreRadius) * 0.05;
                t.maxWind += ((t.peakWind * (0.3 + 0.5 * form)) - t.maxWind) * 0.05;
                t.rope = 0.0f;
                t.breakup = 0.0f;
            }
            case 1 -> {
                burnTarget = Math.min(1.0, 0.25 + 0.90 * fuel);
                t.coreRadius += (t.targetRadius * pulse * (0.65 + 0.35 * t.burn) - t.coreRadius) * 0.03;
                t.maxWind += ((t.peakWind * (0.55 + 0.45 * t.burn)) * (0.95 + 0.05 * pulse) - t.maxWind) * 0.04;
                t.rope *= 0.97;
                t.breakup = 0.0f;
            }
            case 2 -> {
                // rope-out: rain or water smothers the burn
                burnTarget = 0.6 * fuel * (localRain > 0.3 || wet ? 0.2 : 1.0);
                t.coreRadius += (t.targetRadius * 0.45 - t.coreRadius) * 0.02;
                t.maxWind += (t.peakWind * 0.55 - t.maxWind) * 0.02;
                t.rope = (float) Noise.smoothstep(0.0, 160.0, t.age - t.ropeStart) * 0.6f;
            }
            default -> {
                burnTarget = 0.0;
                t.coreRadius += (0.8 - t.coreRadius) * 0.04;
                t.maxWind += (t.peakWind * 0.15 - t.maxWind) * 0.06;
                t.rope = Math.max(t.rope, 0.6f);
                t.breakup = (float) Noise.clamp((t.age - t.dissipateStart) / 90.0, 0.0, 1.0);
            }
        }
        t.burn += (burnTarget - t.burn) * 0.05;
        t.burn = (float) Noise.clamp(t.burn, 0.0, 1.0);

        // fire tornadoes: dust and ash, no condensation, no rain
        t.condensation = 0.0f;
        t.rainWrap = 0.0f;
        t.dust += ((0.3 + 0.45 * t.burn) - t.dust) * 0.05;
        if (t.phase == 3) t.dust *= 0.97;
        // Plume height grows with width up to a 16-block radius. Radius 8 at full burn gives a
        // fling of 98 blocks above ground.
        double plume = 0.7 + 0.3 * Math.min(2.0, t.targetRadius / 8.0);
        double fling = Math.min(150.0, (28.0f + 70.0f * t.burn) * plume);
        t.cloudBaseY += ((t.groundY + fling) - t.cloudBaseY) * 0.03;
        t.topRadius = Math.max(t.coreRadius * 2.4f, 4.0f); // standing ash column, not a funnel

        // lean with the background wind
        double u = m.backgroundU(t.x, t.z);
        double v = m.backgroundV(t.x, t.z);
        double agl = Math.max(10.0f, t.cloudBaseY - t.groundY);
        // The lean deepens with wind speed and stops at 0.45 once the wind reaches 13.5.
        double depth = Math.min(0.45, Math.hypot(u, v) / 30.0);
        // Keeps the unit vector finite in calm air.
        double nU = Math.max(0.001, Math.hypot(u, v));
        t.tiltX += ((u / nU * agl * depth) - t.tiltX) * 0.02;
        t.tiltZ += ((v / nU * agl * depth) - t.tiltZ) * 0.02;

        // ---- position: drifts with the background wind, pulled toward the fire
        double pxp = t.x;
        double pzp = t.z;
        double dpmul = DDConfig.SERVER.tornadoSpeedScale.get();
        double pace = 1.0 + 0.6 * Noise.value2(t.seed + 71L, time / 260.0, 3.7);
        // A wind of 10 moves the firenado 0.11 blocks per tick at speed scale 1 and pace 1.
        t.x += u * 0.05 * 0.22 * dpmul * pace;
        t.z += v * 0.05 * 0.22 * dpmul * pace;
        // Only a wildfire parent pulls; any other parent kind lets the firenado drift.
        if (fire != null && fire.kind == SystemKind.WILDFIRE) {
            // pull toward the fire's leading edge, not its center
            double fx = fire.x + fire.dirX * fire.radius * 0.9;
            double fz = fire.z + fire.dirZ * fire.radius * 0.9;
            // Closes 0.3% of the gap to the leading edge per tick.
            t.x += (fx - t.x) * 0.003;
            t.z += (fz - t.z) * 0.003;
        }
        // small jitter, growing with core size
        double jitter = 0.12 + 0.01 * t.coreRadius;
        t.x += Noise.value2(t.seed + 11L, time / 40.0, 0.0) * jitter;
        t.z += Noise.value2(t.seed + 13L, time / 40.0, 0.0) * jitter;

        // Velocity is this tick's full displacement, jitter included.
        t.vx = t.x - pxp;
        t.vz = t.z - pzp;
        return true;
    }

    // ================================================================== per-tick

    /**
     * Attach position relative to the mother cloud, by origin:
     * <ul>
     *   <li>SUPERCELL → at the mesocyclone;</li>
     *   <li>QLCS → at a seeded point along the segment, slightly ahead;</li>
     *   <li>others → near the cloud's center.</li>
     * </ul>
     */
    static void placeAtParent(WeatherManager m, TornadoState t, SystemState parent) {
        switch (t.origin) {
            case QLCS -> {
                // A seeded spot anywhere along the segment's full length, 10% of the radius ahead.
                double along = (Noise.hash01(t.seed, 1, 1) - 0.5) * parent.length;
                t.x = Fields.worldX(parent, 0.10 * parent.radius, along);
                t.z = Fields.worldZ(parent, 0.10 * parent.radius, along);
            }
            case SUPERCELL -> {
                t.x = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent));
                t.z = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent));
            }
            default -> {
                t.x = parent.x + (Noise.hash01(t.seed, 2, 2) - 0.5) * parent.radius * 0.5;
                t.z = parent.z + (Noise.hash01(t.seed, 3, 3) - 0.5) * parent.radius * 0.5;
            }
        }
    }

    /**
     * Advance one tick: phase machine, shape and wind ramps, tilt and movement. The ground height is
     * refreshed every 10 ticks.
     *
     * @return false when the tornado should be reaped
     */
    public static boolean tick(WeatherManager m, TornadoState t, @Nullable SystemState parent,
                               RandomSource r) {
        // Firenados run their own phase machine and never reach the satellite hold or legend
        // movement below.
        if (t.isFirenado()) return tickFirenado(m, t, parent);

        // a satellite holds its orbit position without aging while its main is still forming
        if (t.satelliteOf >= 0 && t.age <= 0) {
            // The hold applies only while the main is still forming. A missing main, or one past
            // forming, lets the satellite start aging normally. Ages below zero are reset to 0
            // here as well.
            TornadoState main = m.tornado(t.satelliteOf);
            if (main != null && main.phase == 0) {
                t.x = main.x + Math.cos(t.orbitAngle) * t.orbitRadius;
                t.z = main.z + Math.sin(t.orbitAngle) * t.orbitRadius;
                t.age = 0;
                return true;
            }
        }

        t.age++;
        double ageFrac = (double) t.age / Math.max(1, t.lifetime);
        int formEnd = t.formEnd();

        // The transitions are checked in sequence, so a single tick can take a tornado from
        // forming straight into rope-out when its parent is gone.
        if (t.phase == 0 && t.age > formEnd) t.phase = 1;
        // Rope-out starts at the kind's age fraction. It starts at once when the parent is missing
        // or has weakened below 0.08 intensity.
        if (t.phase == 1 && (ageFrac > ropeAt(t) || parent == null || parent.intensity < 0.08)) {
            t.phase = 2;
            t.ropeStart = t.age;
        }
        // The rope stage lasts at most max(300, lifetime / 6) ticks and is cut short at 96% of
        // life. A 6000-tick tornado ropes for up to 1000 ticks.
        if (t.phase == 2 && (ageFrac > 0.96 || t.age - t.ropeStart > Math.max(300, t.lifetime / 6))) {
            t.phase = 3;
            t.dissipateStart = t.age;
        }
        // The breakup and condensation ramps in dissipation use the same 230-tick window, so
        // change them together.
        if (t.phase == 3 && t.age - t.dissipateStart > 230) return false; // full break-up ~11.5s

        // a waterspout not allowed onshore ropes out as it reaches land
        boolean wet = m.isWater(t.x, t.z);
        // overWater is read before the next lines refresh it, so it holds last tick's value. The
        // check fires only on the tick a spout crosses from water onto land, and swapping the
        // order would stop it from ever firing.
        if (t.overWater && !wet && !t.onshoreAllowed && t.phase < 2) {
            t.phase = 2;
            t.ropeStart = t.age;
        }
        t.overWater = wet;
        if (t.age % 10 == 0) {
            // Every 10 ticks the ground estimate closes half its gap, so a cliff settles over a
            // few refreshes.
            t.groundY += (m.groundHeight(t.x, t.z) - t.groundY) * 0.5;
        }
        if (parent != null) {
            t.cloudBaseY += (parent.cloudBase - t.cloudBaseY) * 0.02f;
        }

        // ---- activation ramps ----
        double time = m.time();
        double pulse = 1.0 + 0.12 * Noise.value2(t.seed, time / 160.0, 1.3)
                + 0.20 * Noise.value2(t.seed + 5L, time / 1100.0, 4.4); // slow grow-and-ebb envelope
        double form = t.formFrac();

        // phases: form → mature → rope → dissipation
        switch (t.phase) {
            // The core target climbs from 14% to 75% of the target radius with the square of form:
            // form 0.5 gives 29%.
            case 0 -> {
                // form: the core grows while the condensation funnel descends
                approach(t, "radius", Math.max(1.5, t.targetRadius * (0.14 + 0.61 * form * form)), 0.03);
                t.maxWind += ((t.peakWind * (0.35 + 0.45 * form)) - t.maxWind) * 0.05;
                t.dust += ((Math.min(1.0, 0.4 + t.peakWind / 120.0) * Noise.smoothstep(0.3, 0.9, form)) - t.dust) * 0.05;
                // descent sets how far the funnel reaches; the condensation closes 7% of its gap
                // per tick.
                t.condensation += ((t.p_condTarget * descent(t, form, time)) - t.condensation) * 0.07;
                t.rope = 0.0f;
                t.breakup = 0.0f;
            }
            case 1 -> {
                // mature: full width and condensation
                double growth = 0.01;
                // Legends may change targetRadius, topRadius, subvortices and peakWind before the
                // core ramps.
                if (t.isLegendary()) growth = legendMature(m, t, parent, ageFrac, r);
                approach(t, "radius", t.targetRadius * pulse, growth);
                // wind peaks at a seeded point in the mature life, not at touchdown
                double peakAt = 0.30 + 0.30 * Noise.hash01(t.seed, 5, 5);
                // A Gaussian bump: 0.86 away from the peak and 1.0 at peakAt. At 0.2 of life past
                // the peak it gives 0.86 + 0.14 * e^-1, about 0.91.
                double env = 0.86 + 0.14 * Math.exp(-sq((ageFrac - peakAt) / 0.20));
                t.maxWind += ((t.peakWind * env) * (0.94 + 0.06 * pulse) - t.maxWind) * 0.04;
                t.dust += ((Math.min(1.0, 0.45 + t.peakWind / 110.0)) - t.dust) * 0.02;
                t.condensation += ((Math.min(1.0, t.p_condTarget * (0.975 + 0.035 * pulse))) - t.condensation) * 0.02;
                t.rope *= 0.97;
                t.breakup = 0.0f;
            }
            case 2 -> {
                // rope: the core shrinks, the top narrows, the dust settles
                approach(t, "radius", Math.max(1.8, t.targetRadius * 0.12), 0.012);
                t.topRadius += (Math.max(t.coreRadius * 1.6, 6.0f) - t.topRadius) * 0.01;
                t.maxWind += (t.peakWind * 0.7 - t.maxWind) * 0.01;
                t.dust += (0.35 - t.dust) * 0.01;
                // Fraction of the rope window, using the same max(300, lifetime / 6) that ends the
                // stage.
                double rgrow = Noise.clamp((double) (t.age - t.ropeStart) / Math.max(300, t.lifetime / 6), 0.0, 1.0);
                double targetC = Math.max(t.p_condTarget, 0.85);
                t.condensation += ((targetC) - t.condensation) * 0.03;
                // The rope is full at 45% of the window, and breakup rises to 0.22 over the last
                // 28%.
                t.rope = (float) Noise.smoothstep(0.0, 0.45, rgrow);
                // late in the rope stage it starts to break up
                t.breakup = (float) (0.22 * Noise.smoothstep(0.72, 1.0, rgrow));
                // Past 30% of the window the subvortices are dropped and never restored.
                t.subvortices = rgrow > 0.3 ? 0 : t.subvortices; // rope is single-stream
            }
            default -> {
                // dissipation: the condensation fades and the rope breaks up
                approach(t, "radius", 1.0, 0.03);
                t.maxWind += (t.peakWind * 0.25 - t.maxWind) * 0.04;
                t.dust *= 0.97;
                double collapse = Noise.clamp((t.age - t.dissipateStart) / 230.0, 0.0, 1.0);
                double targetC = Math.max(t.p_condTarget, 0.85) * (1.0 - Noise.smoothstep(0.15, 0.95, collapse));
                // Taking the min keeps the condensation from rising during dissipation; it can
                // only fade.
                t.condensation += ((Math.min(t.condensation, targetC)) - t.condensation) * 0.08;
                t.rope = Math.max(t.rope, 0.6f);
                // Breakup starts at 0.22, the rope stage's maximum, and reaches 1 at reap time.
                t.breakup = (float) Math.max(t.breakup, 0.22 + 0.78 * Noise.clamp((t.age - t.dissipateStart) / 230.0, 0.0, 1.0));
            }
        }

        // tilt: a steady lean while forming and mature; once roping, the funnel stretches out
        double agl = Math.max(20.0f, t.cloudBaseY - t.groundY);
        // The tilt is a horizontal offset in blocks; agl is floored at 20 so that low bases still
        // lean.
        double downUx = t.leanX * agl * t.tiltFraction;
        double downUz = t.leanZ * agl * t.tiltFraction;
        double rampRate = 0.01;
        if (t.phase >= 2) {
            // The stretch length is a seeded 75 to 135% of the cloud-base height.
            double down = agl * (0.75 + 0.6 * Noise.hash01(t.seed, 9, 9));
            if (parent != null && t.origin == TornadoOrigin.SUPERCELL && t.satelliteOf < 0) {
                // the main supercell tornado's rope trails toward the mesocyclone, up to the stretch length
                double toMx = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent)) - t.x;
                double toMz = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent)) - t.z;
                double toMag = Math.max(0.001, Math.hypot(toMx, toMz));
                // The rope points at the mesocyclone but never grows longer than the stretch
                // length. It breaks only when the mesocyclone is more than 1.25 stretch lengths
                // away.
                double lenTarget = Math.min(toMag, down);
                double coil = 0.08;
                downUx = (toMx / toMag) * lenTarget + t.leanX * agl * coil;
                downUz = (toMz / toMag) * lenTarget + t.leanZ * agl * coil;
                rampRate = 0.03;
                // stretched too far from the mesocyclone: the rope breaks apart
                if (toMag > lenTarget * 1.25 && t.phase == 2 && t.rope > 0.9f) {
                    t.phase = 3;
                    t.dissipateStart = t.age;
                }
            } else {
                // other ropes lean their own way plus a lag behind the parent's facing
                double lag = parent != null ? parent.dirX * 0.6 + parent.dirZ * 0.5 : 0.0;
                double lagZ = parent != null ? parent.dirZ * 0.6 - parent.dirX * 0.5 : 0.0;
                double tx1 = t.leanX + lag;
                double tz1 = t.leanZ + lagZ;
                double nn = Math.max(0.001, Math.hypot(tx1, tz1));
                // Scaled by rope, so the lean grows in as the rope forms.
                downUx = (tx1 / nn) * down * t.rope;
                downUz = (tz1 / nn) * down * t.rope;
                rampRate = 0.015;
            }
        }

        // The tilt closes its gap at 1% per tick, or faster once roping.
        t.tiltX += ((downUx) - t.tiltX) * rampRate;
        t.tiltZ += ((downUz) - t.tiltZ) * rampRate;

        // position
        double px = t.x;
        double pz = t.z;
        double dpmul = DDConfig.SERVER.tornadoSpeedScale.get();
        if (t.satelliteOf >= 0) {
            TornadoState main = m.tornado(t.satelliteOf);
            if (main != null) {
                // orbit the main's live position; slower around El Reno
                t.orbitAngle -= main.rotSign * (main.isElReno() ? 0.0035 : 0.0120);
                // A step of 0.012 radians per tick makes one orbit in about 524 ticks; around El
                // Reno, 0.0035 takes about 1795. The orbit runs against the main's rotSign.
                double tx = main.x + Math.cos(t.orbitAngle) * t.orbitRadius;
                double tz = main.z + Math.sin(t.orbitAngle) * t.orbitRadius;
                // Eases 8% per tick, so the satellite lags a moving main.
                t.x += (tx - t.x) * 0.08;
                t.z += (tz - t.z) * 0.08;
            } else {
                // main gone — continue as an independent tornado
                t.satelliteOf = -1;
            }
        } else if (t.isLegendary()) {
            // Legends steer themselves; a legend's satellites still orbit through the branch
            // above.
            legendMove(m, t, parent, time);
        } else if (parent != null && (t.origin == TornadoOrigin.SUPERCELL || t.origin == TornadoOrigin.QLCS)) {
            double gx;
            double gz;
            if (t.origin == TornadoOrigin.SUPERCELL) {
                gx = Fields.worldX(parent, Fields.mesoF(parent), Fields.mesoS(parent));
                gz = Fields.worldZ(parent, Fields.mesoF(parent), Fields.mesoS(parent));
            } else {
                // The QLCS target is just ahead of its own position, so the tornado follows the
                // segment's motion rather than a fixed point on it.
                gx = t.x + parent.vx; // ride the segment's own motion
                gz = t.z + parent.vz;
            }
            // wander around the target
            double maxR = 14.0 + t.coreRadius * 1.1;
            gx += Noise.value2(t.seed + 61L, time / 700.0, 0.2) * maxR;
            gz += Noise.value2(t.seed + 67L, time / 700.0, 9.4) * maxR;
            // along-track pacing
            double pace = Noise.value2(t.seed + 71L, time / 520.0, 3.7) * (38 + t.coreRadius * 0.8);
            gx += parent.dirX * pace;
            gz += parent.dirZ * pace;
            // roping tornadoes fall behind and to the side of the storm and slow down
            double keep = 1.0;
            if (t.phase >= 2) {
                double occl = Noise.clamp((t.age - t.ropeStart) / 220.0, 0.0, 1.0);
                // Over 220 ticks of rope, the target falls back up to 15% of the parent radius and
                // shifts 12% to the side.
                gx -= (parent.dirX * 0.15 + parent.dirZ * 0.12) * parent.radius * occl;
                gz -= (parent.dirZ * 0.15 - parent.dirX * 0.12) * parent.radius * occl;
                keep = 1.0 - 0.75 * occl;
            }
            // Mature tornadoes close 2% of the gap and carry 80% of the parent's velocity. Ropes
            // close 0.4% and carry 96% times keep, which drops to 0.25.
            double follow = t.phase >= 2 ? 0.004 : 0.02;
            t.x += (gx - t.x) * follow + parent.vx * (1 - follow * 10) * dpmul * keep;
            t.z += (gz - t.z) * follow + parent.vz * (1 - follow * 10) * dpmul * keep;
        } else {
            // drift with the background wind, loosely tied to the parent
            double ground = 1.0 + 0.7 * Noise.value2(t.seed + 71L, time / 420.0, 3.7);
            double uU = m.backgroundU(t.x, t.z);
            double vV = m.backgroundV(t.x, t.z);
            // A wind of 10 moves the tornado 0.09 blocks per tick at speed scale 1 and ground 1.
            double moveU = uU * 0.05 * 0.18 * dpmul * ground;
            double moveV = vV * 0.05 * 0.18 * dpmul * ground;
            t.x += moveU;
            t.z += moveV;
            if (parent != null) {
                // Closes 0.15% of the gap to the parent's center per tick.
                t.x += (parent.x - t.x) * 0.0015;
                t.z += (parent.z - t.z) * 0.0015;
            }
        }
        // player chase steering
        Chase.steerTornado(m, t, parent, px, pz);
        // core wobble: stronger with subvortices and larger cores (capped for legendaries),
        // damped for Jarrell and Tri-State
        double wob = (t.subvortices > 0 ? 0.25 : 0.08) * Math.max(1.0, (t.isLegendary() ? Math.min(t.coreRadius, 30) : t.coreRadius) * 0.05);
        // Worked example: a non-legend core of 40 without subvortices wobbles by 0.08 * 2 = 0.16,
        // while a legend's size factor stops at 1.5.
        double wobbleBreathing = t.kind == 4 ? 0.3 : t.kind == 7 ? 0.4 : 1.0;
        wob *= wobbleBreathing;
        double jitter = wob;
        t.x += Noise.value2(t.seed + 11L, time / 90.0, 0.0) * jitter;
        t.z += Noise.value2(t.seed + 13L, time / 90.0, 0.0) * jitter;

        // Velocity is the full step, including chase steering and wobble.
        t.vx = t.x - px;
        t.vz = t.z - pz;
        return true;
    }

    /**
     * How far the condensation funnel has descended during formation (0–1): most tornadoes descend
     * partway, pull back, then reach the ground; the rest descend smoothly. A small bob rides on top.
     */
    static double descent(TornadoState t, double form, double time) {
        double plateau;
        // 65% of tornadoes, chosen by seed, take the stepped path; the rest descend smoothly.
        if (Noise.hash01(t.seed, 21, 4) < 0.65) {
            plateau = 0.5 + 0.20 * Noise.hash01(t.seed, 22, 4);
            // The funnel rises to a plateau of 0.5..0.7 by form 0.5 and pulls back 0.22 by 0.66.
            // It then climbs to plateau - 0.22 + (1.22 - plateau) = 1.0 by 0.96.
            plateau = form < 0.50 ? plateau * Noise.smoothstep(0.12, 0.50, form)
                    : form < 0.66 ? plateau - 0.22 * Noise.smoothstep(0.50, 0.66, form)
                    : plateau - 0.22 + (1.22 - plateau) * Noise.smoothstep(0.66, 0.96, form);
        } else {
            plateau = Noise.smoothstep(0.15, 0.95, form);
        }
        // bob, faded in and out over the formation
        double bobble = 0.05 * Noise.value2(t.seed + 7L, time / 13.0, 0.3)
                * Noise.smoothstep(0.10, 0.30, form) * (1.0 - Noise.smoothstep(0.90, 1.0, form));
        return Noise.clamp(plateau + bobble, 0.0, 1.0);
    }

    /**
     * Each call closes `rate` of the remaining gap: with a target of 20, a core of 10 and a rate
     * of 0.03, the core becomes 10.3.
     */
    private static void approach(TornadoState t, String field, double target, double rate) {
        t.coreRadius += (target - t.coreRadius) * rate; // only the core radius is ramped
    }

    private static double sq(double v) {
        return v * v;
    }

    // ================================================================== damage registry

    /**
     * Called when a tornado destroys blocks: raises the indicated-wind and EF estimates and adds debris.
     */
    public static void recordDamage(TornadoState t, double indicatedGust, int blocksDestroyed) {
        // The indicated wind and the EF estimate only ever rise.
        if (indicatedGust > t.indicatedWind) {
            t.indicatedWind = (float) indicatedGust;
            t.efEstimate = Math.max(t.efEstimate, Units.efFor(indicatedGust));
        }
        // At 0.004 per block, 250 destroyed blocks saturate debris from zero.
        t.debris = (float) Math.min(1.0, t.debris + blocksDestroyed * 0.004);
    }

    /** Whether the system is a supercell or squall-segment storm cell. */
    public static boolean canBeTornadic(SystemState s) {
        return s.kind == SystemKind.STORM_CELL
                && (s.cellType == CellType.SUPERCELL || s.cellType == CellType.SQUALL_SEGMENT);
    }
}
