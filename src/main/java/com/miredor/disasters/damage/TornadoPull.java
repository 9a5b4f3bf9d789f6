package com.miredor.disasters.damage;

import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import net.minecraft.world.phys.Vec3;

/**
 * The server-side "catch" model for entities under a tornado.
 *
 * Unlike {@link WindEffects#tick}'s straight-wind push, which gently steers loose
 * props toward the wind velocity, this models the tornado's grab: anything a
 * sufficiently strong column reaches gets drawn into its inflow, spun around the
 * eye, lifted up through the funnel, and then flung out along the vortex, after
 * which there's a short cooldown before it can grab again.
 *
 * Tornado strength and position are read off {@link Fields}; {@link #apply} turns
 * the result into a velocity nudge using ground/air friction and a hard speed clamp.
 *
 * Per-entity grab state is kept in {@code WindEffects}; this only computes.
 */
public final class TornadoPull {
    private TornadoPull() {}

    /** Effective tornado wind at which catch strength starts above zero. */
    private static final double WEAK = 18.0;
    /** Effective tornado wind at which catch strength reaches one. */
    private static final double STRONG = 95.0;

    /** Minecraft ground / air friction used to blend the drift into velocity. */
    private static final double GROUND_FRICTION = 0.546;
    private static final double AIR_FRICTION = 0.91;

    /** Farthest reach (blocks) the base curve allows. */
    public static final double MAX_REACH = 700.0;

    /**
     * Persistent per-entity state. {@code liftTicks} counts time spent being lifted;
     * once it exceeds the lift duration, or the victim has risen to the lift height,
     * the victim is flung and {@code cooldown} starts, during which lifting is off.
     */
    public static final class State {
        /**
         * Counts only ticks whose strongest lift is above 0.3. Zero means no lift is in progress,
         * and the next lifting tick sets liftBaseY again.
         */
        public int liftTicks;
        /** Y at which the current lift started; reaching {@link TornadoPull#liftHeight} fires the fling. */
        public double liftBaseY;
        /**
         * Ticks left before another lift may start. It is set to 70 at each fling and counted down
         * once per compute call that reaches a column, or once per call outside every reach.
         */
        public int cooldown;
        /**
         * Fling ticks still to run after the one that started the fling. The stored fling vector
         * is only read while this is above zero.
         */
        public int flingTicks;
        public double flingX;
        public double flingY;
        public double flingZ;
        /**
         * Game time of the last pull. WindEffects drops states that have not been used for more
         * than 200 ticks.
         */
        public long lastUsed;

        /**
         * liftBaseY and the fling vector are left as they are, because each is rewritten before it
         * is next read.
         */
        public void reset() {
            this.liftTicks = 0;
            this.cooldown = 0;
            this.flingTicks = 0;
        }
    }

    /** Per-tick output. Mutable + reused to avoid allocation in the hot path. */
    public static final class Result {
        public double driftX, driftZ;
        /** Upward speed to hold this tick (0 = none). */
        public double lift;
        /** True while the column is hurling this entity out. */
        public boolean flinging;
        public double flingX, flingY, flingZ;
        /** Strength (0..1) of the pull on this entity. */
        public double strength;
        public boolean active;

        /**
         * The fling vector is not cleared. It only has meaning while flinging is true.
         */
        void clear() {
            this.driftX = 0.0;
            this.driftZ = 0.0;
            this.lift = 0.0;
            this.flinging = false;
            this.strength = 0.0;
            this.active = false;
        }
    }

    /** The column's 0..1 catch strength read from its effective wind. */
    public static double strength(TornadoState t) {
        // Linear ramp on maxWind scaled by the phase strength. An effective wind of 56.5 gives
        // (56.5 - 18) / 77 = 0.5; 18 or less gives 0, and 95 or more gives 1.
        return Noise.clamp((t.maxWind * Fields.phaseStrength(t) - WEAK) / (STRONG - WEAK), 0.0, 1.0);
    }

    /**
     * How far out this tornado reaches, in blocks from its eye. Grows with core
     * radius and strength, capped at {@link #MAX_REACH}. Below the weak threshold
     * there is no reach at all.
     */
    public static double reach(TornadoState t) {
        double q = strength(t);
        if (q <= 0.0) {
            return 0.0;
        }
        // Example: a core radius of 10 at q = 0.5 gives 10 × 2.8 + 20 + 60 = 108 blocks, and at q
        // = 1 it gives 180. The core radius is floored at 2.
        double rc = Math.max(2f, t.coreRadius);
        return Math.min(MAX_REACH, rc * (1.6 + 2.4 * q) + 20.0 + 120.0 * q);
    }

    /** Peak sustained drift toward the eye for the given strength. */
    private static double peakDrift(double q) {
        // At q = 1 this is 0.55 + 0.07 = 0.62. The smoothstep term adds a fixed 0.07 once q
        // reaches 0.1, so weak columns still pull noticeably.
        return 0.55 * Math.pow(q, 1.2) + 0.07 * Noise.smoothstep(0.0, 0.1, q);
    }

    /** Peak height (blocks) a caught victim is carried up before it's flung — grows with strength. */
    public static double liftHeight(double q) {
        // Zero at q of 0.04 or less. q = 0.5 gives about 12.7 blocks and q = 1 gives 44.
        return (4.0 + 40.0 * Math.pow(q, 2.2)) * Noise.smoothstep(0.04, 0.2, q);
    }

    /**
     * Computes the tornado's pull on one entity. Writes into {@code out}.
     *
     * @param exposure      0..1 shelter sample
     * @param mass          mass factor (1 = player)
     * @param crouching     a crouching player is held down — much harder to grab
     * @param grounded      the entity is standing on the ground right now
     */
    public static void compute(
            WeatherView view,
            double x, double y, double z,
            boolean grounded,
            boolean crouching,
            double mass,
            double exposure,
            State st,
            Result out) {
        out.clear();
        double time = view.time();

        boolean grab = false;
        double bestLift = 0.0;
        double bestStrength = 0.0;

        // Sum every grabbing column's drift, then cap the total once; the lift and
        // fling direction come from the column with the strongest lift.
        double sumX = 0.0, sumZ = 0.0;
        double bestOutX = 0.0, bestOutZ = 0.0, bestTangX = 0.0, bestTangZ = 0.0;
        double bestQ = 0.0;

        for (TornadoState t : view.tornadoes()) {
            if (!t.onGround()) {
                continue;
            }
            double q = strength(t);
            if (q <= 0.0) {
                continue;
            }
            double reach = reach(t);
            double cx = Fields.centerX(t, y, time);
            double cz = Fields.centerZ(t, y, time);
            double dx = x - cx;
            double dz = z - cz;
            // The 0.001 keeps the divisions by d below finite at the eye.
            double d = Math.sqrt(dx * dx + dz * dz) + 0.001;
            if (d >= reach) {
                continue;
            }

            // Full pull inside the core, falling off quadratically out to the reach.
            double rc = Math.max(2.0, Fields.radiusAt(t, y));
            // Floored at 1 so that h and rho never divide by zero when the core is as wide as the
            // reach.
            double span = Math.max(1.0, reach - rc);
            double h = (d <= rc) ? 1.0 : Math.pow((reach - d) / span, 2.0);

            double crouch = crouching ? 0.3 : 1.0;
            // The pull is halved right after a fling (cooldown 70) and returns to full as the
            // cooldown runs out. With 35 ticks left it is 0.75.
            double recover = st.cooldown > 0 ? 0.5 + 0.5 * (1.0 - st.cooldown / 70.0) : 1.0;
            double s = peakDrift(q) * h * mass * exposure * crouch * recover;

            double rho = Noise.clamp((d - rc) / span, 0.0, 1.0);
            // Tangential share of the drift. It is 1.15 at the core edge and 0.12 at the reach, so
            // the spin dominates close in.
            double tau = 0.12 + 1.03 * Math.pow(1.0 - rho, 0.8);

            // Inside the core, the inward pull fades to nothing by 0.3 rc and the spin fades to
            // nothing at the eye, so victims orbit instead of collapsing onto the centre.
            double inwardMul = d < rc ? Noise.smoothstep(0.30 * rc, 0.9 * rc, d) : 1.0;
            double tangMul = d < rc ? Noise.smoothstep(0.0, 0.4 * rc, d) : 1.0;
            double inX = -dx / d, inZ = -dz / d;
            // Unit tangent perpendicular to the inward direction; rotSign picks the spin sense.
            double tgX = (dz / d) * t.rotSign;
            double tgZ = (-dx / d) * t.rotSign;
            double along = s * inwardMul;
            double around = s * tau * tangMul;

            // Lift only near the core, only for a strong enough column, and only
            // for an exposed entity.
            double alt = Noise.smoothstep(1.5 * rc, 0.75 * rc, d)
                    * Noise.smoothstep(0.04, 0.20, q)
                    * Noise.smoothstep(0.20, 0.65, exposure);
            // Crouching holds you low: only a much stronger column can pull you up.
            if (crouching) {
                // Below q = 0.55 a crouching entity keeps only 35% of the lift. From q = 0.9 it
                // keeps all of it.
                alt *= 0.35 + 0.65 * Noise.smoothstep(0.55, 0.9, q);
            }
            // A mass of 1 or more keeps the full lift. The 0.2 floor from WindEffects.mass keeps
            // 52%.
            alt *= Math.min(1.0, 0.4 + mass * 0.6);
            if (alt > 0.02) {
                // Extra spin while lifted, 0.0225 per unit of effective wind. It reaches the 1.2
                // cap at an effective wind of about 53.3.
                double spin = Math.min(1.2, t.maxWind * Fields.phaseStrength(t) * 0.05 * 0.45) * alt;
                around += spin;
                // This term is negative inside 0.65 rc and positive outside it, so a lifted victim
                // is drawn toward a ring at 0.65 rc. It stays within ±0.35 × alt.
                along += Noise.clamp((d - 0.65 * rc) / rc, -1.0, 1.0) * 0.35 * alt;
            }

            sumX += inX * along + tgX * around;
            sumZ += inZ * along + tgZ * around;

            // A drift of 0.45 on its own already reads as full strength.
            double strengthHere = Math.min(1.0, Math.sqrt(along * along + around * around) / 0.45 + alt * 0.4);
            if (strengthHere > bestStrength) {
                bestStrength = strengthHere;
            }
            // The comparison is strict, so on equal lift the earlier column keeps the fling
            // direction.
            if (alt > bestLift) {
                bestLift = alt;
                bestQ = q;
                bestOutX = -inX; bestOutZ = -inZ;
                bestTangX = tgX; bestTangZ = tgZ;
            }
            grab = true;
        }

        if (!grab) {
            // Out of every column's reach: drop a grounded lift, keep the cooldown
            // running and end any fling.
            if (grounded) {
                // liftTicks is kept while airborne, so briefly leaving reach mid-air does not
                // restart the lift. out stays inactive, so apply leaves the velocity unchanged.
                st.liftTicks = 0;
            }
            if (st.cooldown > 0) {
                st.cooldown--;
            }
            st.flingTicks = 0;
            return;
        }

        // Cap the summed drift magnitude to 0.9, keeping the direction intact.
        double mag = Math.sqrt(sumX * sumX + sumZ * sumZ);
        if (mag > 0.9) {
            sumX *= 0.9 / mag;
            sumZ *= 0.9 / mag;
        }
        out.driftX = sumX;
        out.driftZ = sumZ;
        out.strength = bestStrength;
        out.active = true;

        // This also runs during a fling, so the 70-tick cooldown covers the fling's 8 ticks.
        if (st.cooldown > 0) {
            st.cooldown--;
        }

        // Mid-fling: keep hurling along the stored vector.
        if (st.flingTicks > 0) {
            st.flingTicks--;
            out.flinging = true;
            out.flingX = st.flingX;
            out.flingY = st.flingY;
            out.flingZ = st.flingZ;
            out.strength = Math.max(out.strength, 0.8);
            return;
        }

        if (bestLift > 0.02 && st.cooldown == 0) {
            double q = bestQ;
            // While the strongest lift stays at or below 0.3, liftTicks stays 0. The base is then
            // reset every tick, so neither fling trigger can fire.
            if (st.liftTicks == 0) {
                st.liftBaseY = y;
            }
            if (bestLift > 0.3) {
                st.liftTicks++;
            }

            // Lift up through the column; on reaching the cap (height or, as a
            // backstop, time) fling out along the vortex.
            double height = Math.max(2.0, liftHeight(q) * Math.min(1.0, 0.3 + mass * 0.7));
            double rise = y - st.liftBaseY;
            double duration = 30.0 + 40.0 * q;
            if (st.liftTicks >= duration || rise >= height * 0.97) {
                double speed = 0.5 + 0.7 * q; // blocks/tick
                // mostly tangential, partly outward
                double ox = bestOutX * 0.6 + bestTangX * 0.8;
                double oz = bestOutZ * 0.6 + bestTangZ * 0.8;
                double len = Math.sqrt(ox * ox + oz * oz) + 1e-6;
                st.flingX = (ox / len) * speed;
                st.flingZ = (oz / len) * speed;
                st.flingY = 0.08 + 0.15 * q;
                // Eight more fling ticks follow this one, and lifting stays blocked for the
                // 70-tick cooldown.
                st.flingTicks = 8;
                st.cooldown = 70;
                st.liftTicks = 0;
                out.flinging = true;
                out.flingX = st.flingX;
                out.flingY = st.flingY;
                out.flingZ = st.flingZ;
                out.strength = 1.0;
                return;
            }
            // Rise with a parabolic envelope that eases out toward the lift height.
            double profile = Math.max(0.0, 1.0 - (rise / height) * (rise / height));
            double wmax = 0.12 + 0.5 * Math.pow(q, 1.5);
            out.lift = bestLift * (wmax * profile + 0.08) * Math.sqrt(Math.min(1.0, mass));
        } else if (bestLift <= 0.02 && grounded && st.cooldown == 0) {
            // An unfinished lift is dropped once back on the ground.
            st.liftTicks = 0;
        }
    }

    /**
     * Turns this tick's decision into the velocity to write back, blending the
     * drift in by ground/air friction.
     */
    public static Vec3 apply(Vec3 vel, Result r, boolean grounded) {
        if (!r.active) {
            return vel;
        }
        // Only 1 - f of the drift is added each tick: 45.4% on the ground and 9% in the air. A
        // grounded drift of 0.9 therefore adds about 0.41.
        double f = grounded ? GROUND_FRICTION : AIR_FRICTION;
        double vx = vel.x + r.driftX * (1.0 - f);
        double vz = vel.z + r.driftZ * (1.0 - f);
        double vy = vel.y;
        // A fling flies outward and up along the vortex; otherwise the lift, if any,
        // raises the vertical speed toward its target.
        if (r.flinging) {
            // Each tick closes 45% of the gap to the fling velocity horizontally and 50%
            // vertically, so it takes several fling ticks to get there.
            vx += (r.flingX - vx) * 0.45;
            vz += (r.flingZ - vz) * 0.45;
            vy += (r.flingY - vy) * 0.5;
        } else if (r.lift > 0.0 && vy < r.lift) {
            // Applied only while below the target, and the extra 0.08 can overshoot it slightly.
            // From rest toward 0.7 this gives 0.395.
            vy += (r.lift - vy) * 0.45 + 0.08;
        }
        // Hard velocity clamp: horizontal speed at most 2.4, vertical at most 1.
        double hs = Math.sqrt(vx * vx + vz * vz);
        if (hs > 2.4) {
            vx *= 2.4 / hs;
            vz *= 2.4 / hs;
        }
        // Only upward speed is clamped; falling speed is left as it is.
        return new Vec3(vx, Math.min(1.0, vy), vz);
    }

}
