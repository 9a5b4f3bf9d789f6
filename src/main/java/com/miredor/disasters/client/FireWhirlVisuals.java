package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.model.TornadoState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client particle layers that make a firenado *read* as fire: in-draft flame
 * wall, the column's own smoke, spiraling base bursts, ash, and the
 * occasional whoosh — all riding the analytic centre. Only firenado states are
 * drawn (plain tornadoes are skipped), always locally spawned, budgeted per
 * tick and fading with range and the vortex's `burn`.
 */
public final class FireWhirlVisuals {
    /** Particle budget per tick at full density. */
    private static final int BUDGET = 90;
    /**
     * Horizontal range in blocks for both particles and sound selection.
     */
    private static final double RANGE = 260;

    /**
     * Tick counts compared against ticks; 0 means the sound is due on the next check.
     */
    private static int nextCrackle, nextRumble, nextWhoosh;
    private static long ticks;

    private FireWhirlVisuals() {}

    public static void tick(ClientLevel level, Vec3 cam) {
        // Counts every call, even with no active weather, so the sound cadences keep running.
        ticks++;
        ClientWeather w = ClientWeather.INSTANCE;
        if (!w.active() || w.tornadoes().isEmpty()) return;
        var cfg = DDConfig.CLIENT;
        var r = level.getRandom();
        // Particles disabled gives density 0 and budget 0, but the loop still runs so the loudest
        // firenado is found for sound.
        double density = cfg.particles.get() ? cfg.particleDensity.get() : 0;
        int budget = (int) Math.round(BUDGET * density);
        double time = w.time();

        TornadoState loudest = null;
        double loudestDist = Double.MAX_VALUE;
        for (TornadoState t : w.tornadoes()) {
            if (!t.isFirenado()) continue;
            double d = Math.hypot(t.x - cam.x, t.z - cam.z);
            if (d > RANGE) continue;
            if (d < loudestDist) {
                loudestDist = d;
                loudest = t;
            }
            // Checked after the loudest-vortex bookkeeping, so sound still works once the budget
            // is spent.
            if (budget <= 0) continue;
            // Nearby vortexes get the fine LOD; far ones a fraction, so several
            // firenados on the horizon don't drown the particle budget.
            double alive = t.phase == 3 ? 1 - t.breakup : 1;
            double lod = d < 48 ? 1 : d < 140 ? 0.65 : 0.4;
            // Per-vortex count is (12 + 36·burn)·density·lod·alive. A near, full-burn vortex at
            // density 1 takes 48 of 90, leaving 42 for the next in list order.
            int n = (int) Math.min(budget,
                    Math.round((12 + 36 * t.burn) * density * lod * alive));
            budget -= n;
            spawn(level, t, n, d, time, r);
        }
        if (loudest != null) sounds(level, loudest, loudestDist, cam, r);
    }

    private static void spawn(ClientLevel level, TornadoState t, int n, double dist,
                              double time, RandomSource r) {
        // Height is floored at 8 so the flame and smoke spans never collapse.
        double height = Math.max(8, t.cloudBaseY - t.groundY);
        // The flame top spans 22% to 60% of the height. Height 100 at burn 0.5 gives 41.
        double flameTop = height * (0.22 + 0.38 * t.burn);
        double core = Math.max(1, t.coreRadius);
        // Swirl speed saturates at 0.55 once maxWind reaches about 31.4; rotSign sets its
        // direction.
        double spin = Math.min(0.55, t.maxWind * 0.05 * 0.35) * t.rotSign;
        boolean far = dist > 28;
        for (int i = 0; i < n; i++) {
            double pick = r.nextDouble();
            double y, rr;
            ParticleOptions type;
            double up, out, tangential;
            // The flame-wall share grows from 0.168 at burn 0 to 0.42 at burn 1. Base bursts take
            // the rest up to 0.60, smoke 0.60–0.90, ash the final 0.10.
            if (pick < 0.42 * (0.4 + 0.6 * t.burn)) {
                // In-draft flame wall — denser near the ground, tapering to the top.
                y = t.groundY + Math.pow(r.nextDouble(), 1.6) * flameTop;
                // The ring widens with height, reaching 1.5× at the cloud base.
                rr = core * (0.3 + 0.7 * r.nextDouble()) * (1.0 + 0.5 * (y - t.groundY) / height);
                type = far || r.nextFloat() < 0.3f ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME;
                up = 0.12 + 0.22 * r.nextDouble() * (0.5 + t.burn);
                out = -0.05;
                tangential = 1.0;
            } else if (pick < 0.60) {
                // Spiraling base bursts — the whirlpool of fire licking the ground.
                y = t.groundY + r.nextDouble() * flameTop * 1.3;
                rr = core * (0.2 + 0.6 * r.nextDouble());
                type = ParticleTypes.SMALL_FLAME;
                up = 0.25 + 0.35 * r.nextDouble();
                out = 0.12 + 0.25 * r.nextDouble();
                tangential = 0.9;
            } else if (pick < 0.90) {
                // Smoke column above the flame line.
                y = t.groundY + flameTop * 0.7 + r.nextDouble() * (height - flameTop * 0.7 + 10);
                rr = core * (0.5 + 1.1 * r.nextDouble()) * (1 + 0.8 * (y - t.groundY) / height);
                type = y > t.groundY + height * 0.75 && r.nextFloat() < 0.35f
                        ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.LARGE_SMOKE;
                up = 0.08 + 0.12 * r.nextDouble();
                out = 0.02;
                tangential = 0.6;
            } else {
                // Ash drifting low around the base.
                y = t.groundY + r.nextDouble() * 4;
                rr = core * (0.8 + 1.6 * r.nextDouble());
                type = r.nextBoolean() ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH;
                up = 0.04;
                out = -0.04;
                tangential = 0.4;
            }
            double a = r.nextDouble() * Math.PI * 2;
            // The centre is taken per height, so particles follow the column's shape rather than
            // t.x, t.z.
            double cx = Fields.centerX(t, y, time), cz = Fields.centerZ(t, y, time);
            double ca = Math.cos(a), sa = Math.sin(a);
            double px = cx + ca * rr, pz = cz + sa * rr;
            // (sa, −ca) is tangential and (ca, sa) is radial; the storm's own drift is added on
            // top.
            double vx = sa * spin * tangential + ca * out + t.vx;
            double vz = -ca * spin * tangential + sa * out + t.vz;
            // Distant particles and the tall cosy smoke are forced visible so
            // the column reads from afar.
            if (far || type == ParticleTypes.CAMPFIRE_COSY_SMOKE)
                level.addAlwaysVisibleParticle(type, px, y, pz, vx, up, vz);
            else level.addParticle(type, px, y, pz, vx, up, vz);
        }
    }

    private static void sounds(ClientLevel level, TornadoState t, double dist, Vec3 cam,
                               RandomSource r) {
        // Silent beyond 120 blocks or below 0.05 burn.
        if (dist > 120 || t.burn < 0.05f) return;
        var cfg = DDConfig.CLIENT;
        // At volume 1 with the limit on and full burn this gives 0.6.
        float vol = (float) (cfg.weatherVolume.get()
                * (cfg.limitIntenseSound.get() ? 0.6 : 1.0)
                * (0.4 + 0.6 * t.burn)) ;
        // 1 at the column, 0 at 120 blocks.
        double near = 1 - dist / 120.0;
        double core = Math.max(1, t.coreRadius);

        // Fire crackles rolling around the column (3-7 tick cadence).
        if (ticks >= nextCrackle) {
            nextCrackle = (int) (ticks + 3 + r.nextInt(5));
            double a = r.nextDouble() * Math.PI * 2;
            double x = t.x + Math.cos(a) * core * r.nextDouble();
            double z = t.z + Math.sin(a) * core * r.nextDouble();
            level.playLocalSound(x, t.groundY + 1 + r.nextDouble() * 6, z,
                    SoundEvents.FIRE_AMBIENT, SoundSource.WEATHER, vol * (1.5f + r.nextFloat()),
                    0.6f + r.nextFloat() * 0.5f, false);
        }
        // Deep combustion rumble, played at most 10 blocks from the camera
        // in the direction of the storm.
        if (ticks >= nextRumble) {
            // The next rumble comes 18–31 ticks later.
            nextRumble = (int) (ticks + 18 + r.nextInt(14));
            double dx = t.x - cam.x, dz = t.z - cam.z;
            // The floor of 1 avoids dividing by zero when the camera stands on the centre.
            double l = Math.max(1, Math.hypot(dx, dz));
            double step = Math.min(l, 10);
            level.playLocalSound(cam.x + dx / l * step, cam.y, cam.z + dz / l * step,
                    SoundEvents.BLAZE_BURN, SoundSource.WEATHER,
                    (float) (vol * (0.5 + 0.9 * near)),
                    0.45f + r.nextFloat() * 0.15f, false);
        }
        // Whoosh when the updraft feeds (longer gaps; bigger burn = shorter gap).
        if (ticks >= nextWhoosh && dist < 80) {
            // The gap is 40–119 ticks, less round(30·burn). At burn 1 it is 10–89.
            nextWhoosh = (int) (ticks + 40 + r.nextInt(80) - Math.round(30 * t.burn));
            level.playLocalSound(t.x, t.groundY + 4, t.z,
                    SoundEvents.FIRECHARGE_USE, SoundSource.WEATHER, vol * 1.6f,
                    0.5f + r.nextFloat() * 0.2f, false);
        }
    }

    public static void clear() {
        // Makes every sound due on the next tick; ticks itself keeps counting.
        nextCrackle = nextRumble = nextWhoosh = 0;
    }
}
