/*
 * Samples the weather state at the camera each client tick and turns it into nearby particles, a
 * smoothed shake level and a smoothed fog amount and tint. The strength of each local sandstorm,
 * blizzard, wildfire and heat system is computed once and shared by the particle, fog and tint
 * steps. tick publishes the fog result in SkyAttributes.weatherFog and keeps shake in a static
 * field that shakeAngles reads each frame. With no active weather, shake and fog decay gradually,
 * while clear zeroes them outright.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side presentation of weather: localized particles around the camera (hail, sand,
 * snow, ash, wind-blown debris), camera shake near grounded tornadoes, and fog whose amount
 * and tint follow visibility and the local sandstorm, blizzard and wildfire systems.
 *
 * <p>Particle counts scale with the density setting in the client config.
 */
public final class DisasterVisuals {
    private DisasterVisuals() {}

    /**
     * Scratch wind object handed to Fields.wind every tick instead of allocating a new one.
     */
    private static final Fields.Wind TMP = new Fields.Wind();

    // Smoothed camera state.
    private static float shake;
    /**
     * shake and fogAmount ease toward per-tick targets; the tint starts mid grey and is eased too,
     * and neither clear() nor the inactive path resets it.
     */
    private static float fogAmount;
    private static float fogR = 0.6f, fogG = 0.6f, fogB = 0.6f;

    // -------------------------- per-tick ------------------

    public static void tick(ClientLevel level, Vec3 cam) {
        var weather = ClientWeather.INSTANCE;
        // With no active weather, shake loses 20% and fog 10% per tick, but the published fog is
        // cleared at once.
        if (!weather.active()) {
            shake *= 0.8f;
            fogAmount *= 0.9f;
            com.miredor.disasters.event.SkyAttributes.weatherFog = null;
            return;
        }
        RandomSource rng = level.getRandom();
        DDConfig.Client cfg = DDConfig.CLIENT;
        boolean particlesOn = cfg.particles.get();
        double density = cfg.particleDensity.get();
        int sea = level.getSeaLevel();
        // Top motion-blocking height in the camera's column, used for the wind sample and as the
        // base for saltation particles.
        double surface =
                level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, net.minecraft.util.Mth.floor(cam.x), net.minecraft.util.Mth.floor(cam.z));

        // Wind is sampled at the camera, passing the lower of the surface height and the camera
        // height.
        Fields.Wind w0 = Fields.wind(weather, cam.x, cam.y, cam.z, Math.min(surface, cam.y), TMP);
        double hwind = w0.horizontal();
        // Sky check is one block above the camera position.
        boolean skyOpen =
                level.canSeeSky(net.minecraft.core.BlockPos.containing(cam.x, cam.y + 1, cam.z));

        // -------- particles: strength of each local system at the camera
        double sandHere = 0, snowHere = 0, ashHere = 0, heatHere = 0;
        // Each system adds intensity times a distance falloff, and overlapping systems of one kind
        // take the maximum, not the sum. Example: a sandstorm of intensity 0.8 and radius 200
        // gives 0.8 within 100 blocks and nothing past 220.
        for (SystemState s : weather.systems()) {
            double dd = Math.sqrt(s.distSq(cam.x, cam.z));
            switch (s.kind) {
                case SANDSTORM ->
                        sandHere =
                                Math.max(sandHere, s.intensity * Noise.smoothstep(s.radius * 1.1, s.radius * 0.5, dd));
                case BLIZZARD ->
                        snowHere =
                                Math.max(snowHere, s.intensity * Noise.smoothstep(s.radius * 1.1, s.radius * 0.5, dd));
                case WILDFIRE -> {
                    // Ash reaches much farther than the fire: it fades out 160 blocks beyond the
                    // radius and is full within 30% of it.
                    double falloff = Noise.smoothstep(s.radius + 160, s.radius * 0.3, dd);
                    ashHere = Math.max(ashHere, s.intensity * falloff);
                }
                case HEATWAVE, DROUGHT ->
                        heatHere =
                                Math.max(heatHere, s.intensity * Noise.smoothstep(s.radius, s.radius * 0.5, dd));
                default -> {}
            }
        }
        double hailHere = Fields.hail(weather, cam.x, cam.z);
        double rainHere = Fields.precip(weather, cam.x, cam.z);
        // Particles only spawn under open sky — nobody needs hail falling through their storage room.
        if (particlesOn && skyOpen) {
            // Each of the round(density × 12) attempts picks one point in a 24 × 24 block square
            // around the camera, from 3 below to 7 above it, and rolls each particle kind
            // independently there; drift is 5% of the wind.
            int count = (int) Math.round(density * 12);
            for (int i = 0; i < count; i++) {
                double px = cam.x + (rng.nextDouble() - 0.5) * 24;
                double pz = cam.z + (rng.nextDouble() - 0.5) * 24;
                double py = cam.y + (rng.nextDouble() - 0.3) * 10;
                double sx = w0.u * 0.05, sz = w0.v * 0.05;

                // Hail spawns 8 to 12 blocks above the camera and falls fast; its chance is 1.4 ×
                // hail, so it is certain from about 0.72 upward.
                if (hailHere > 0.06 && rng.nextDouble() < hailHere * 1.4) {
                    level.addParticle(
                            ParticleTypes.ITEM_SNOWBALL,
                            px,
                            cam.y + 8 + rng.nextDouble() * 4,
                            pz,
                            sx * 0.3,
                            -1.4,
                            sz * 0.3);
                }
                if (sandHere > 0.05 && rng.nextDouble() < sandHere) {
                    level.addParticle(
                            new DustParticleOptions(0xD9B27C, 1.6f + rng.nextFloat()),
                            px,
                            py,
                            pz,
                            sx,
                            (rng.nextDouble() - 0.5) * 0.05,
                            sz);
                }
                if (snowHere > 0.05 && rng.nextDouble() < snowHere) {
                    level.addParticle(ParticleTypes.SNOWFLAKE, px, py + 3, pz, sx, -0.08, sz);
                }
                if (ashHere > 0.05 && rng.nextDouble() < ashHere * 0.6) {
                    level.addParticle(
                            rng.nextBoolean() ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                            px,
                            py,
                            pz,
                            sx,
                            -0.01,
                            sz);
                }
                // Near-surface saltation when the wind is strong.
                if (hwind > 18 && rng.nextDouble() < Math.min(0.6, (hwind - 18) / 40)) {
                    // The chance rises by 1/40 per unit of wind above 18 and caps at 0.6, reached
                    // at 42; wind 30 gives 0.3. Height uses the camera column's surface, not the
                    // particle's.
                    level.addParticle(
                            ParticleTypes.WHITE_ASH,
                            px,
                            surface + 0.5 + rng.nextDouble() * 3,
                            pz,
                            sx * 2,
                            0.02,
                            sz * 2);
                }
            }
        }

        // -------- camera shake: ground shaking + grounded funnel proximity
        double shakeTgt = Fields.shaking(weather, cam.x, cam.z);
        // A grounded tornado adds at most 0.35: its strength factor reaches 1 at maxWind 90, and
        // its distance factor is full inside the core and zero beyond max(120, 6 × core). Example:
        // maxWind 60 and core 15 give 0.667 × 0.35 ≈ 0.23 near the core.
        for (TornadoState t : weather.tornadoes()) {
            double d = Math.sqrt(t.distSq(cam.x, cam.z));
            if (t.onGround()) {
                shakeTgt =
                        Math.max(
                                shakeTgt,
                                Math.min(1.0, t.maxWind / 90.0)
                                        * Noise.smoothstep(Math.max(120.0f, t.coreRadius * 6.0f), t.coreRadius, d)
                                        * 0.35);
            }
        }
        // ClientPull can also drive shake at 80% of its value; the result eases 20% per tick.
        shakeTgt = Math.max(shakeTgt, ClientPull.shake() * 0.8);
        shake += ((float) shakeTgt - shake) * 0.2f;

        // -------- fog: visibility-driven, colored by what you’re inside
        double vis = Fields.visibility(weather, cam.x, cam.z);
        // Indoors the visibility fog is cut to 40%.
        double fogTgt = Noise.clamp(1.0 - vis, 0, 1) * (skyOpen ? 1.0 : 0.4);
        // Local haze systems fog the view regardless of the visibility field.
        double windowed =
                Math.max(sandHere, Math.max(snowHere * 0.9, ashHere * 0.7));
        fogTgt = Math.max(fogTgt, windowed);
        float tr = 0.55f, tg = 0.58f, tb = 0.62f; // default haze
        // sum also counts heat at 30%, plus a tiny offset that keeps it positive; it is published
        // as the fifth fog value.
        double sum = sandHere + snowHere + ashHere + heatHere * 0.3 + 1e-6;
        // Above 0.05 combined haze, the tint is the strength-weighted average of the sand, snow
        // and ash colours: sand 0.6 with snow 0.2 gives red (0.468 + 0.176) / 0.8 ≈ 0.81. Rain
        // darkens the tint only when the haze is below that level.
        if (sandHere + snowHere + ashHere > 0.05) {
            double s = sandHere + snowHere + ashHere;
            tr = (float) ((sandHere * 0.78 + snowHere * 0.88 + ashHere * 0.42) / s);
            tg = (float) ((sandHere * 0.62 + snowHere * 0.90 + ashHere * 0.36) / s);
            tb = (float) ((sandHere * 0.42 + snowHere * 0.95 + ashHere * 0.30) / s);
        } else if (rainHere > 0.30) {
            tr = 0.42f; tg = 0.45f; tb = 0.50f;
        }
        // Amount and tint ease 5% per tick, so fog takes many ticks to build or clear.
        fogAmount += ((float) fogTgt - fogAmount) * 0.05f;
        fogR += (tr - fogR) * 0.05f;
        fogG += (tg - fogG) * 0.05f;
        fogB += (tb - fogB) * 0.05f;
        float fa = fogAmount, r = fogR, g = fogG, b = fogB;
        // Fog amount, tint and combined haze weight for this tick; null when negligible.
        com.miredor.disasters.event.SkyAttributes.weatherFog =
                fa < 0.02f ? null : new float[] {fa, r, g, b, (float) sum};
    }

    // -------------------------- camera shake -----------------------------------

    /** Returns the (yaw, pitch, roll) wobble for this frame, or null when negligible. */
    public static float[] shakeAngles(float partial) {
        // Shake is scaled by the camera shake setting, and below 0.003 no wobble is applied.
        double s = shake * DDConfig.CLIENT.cameraShake.get();
        if (s < 0.003) return null;
        var mc = Minecraft.getInstance();
        // Time is game ticks plus the partial tick, so the wobble is continuous between ticks;
        // with no level loaded it counts from 0.
        double t = (mc.level == null ? 0 : mc.level.getGameTime()) + partial;
        // Sines at unrelated frequencies give an irregular motion; yaw and pitch peak at 2.2 × s
        // and roll at 1.6 × s.
        float yaw = (float) ((Math.sin(t * 1.9) * 0.6 + Math.sin(t * 3.7) * 0.4) * s * 2.2);
        float pitch = (float) ((Math.sin(t * 2.3 + 1) * 0.6 + Math.sin(t * 4.1) * 0.4) * s * 2.2);
        float roll = (float) (Math.sin(t * 1.3 + 2) * s * 1.6);
        return new float[] {yaw, pitch, roll};
    }

    /**
     * Zeroes shake and fog amount and unpublishes the fog, while the eased tint keeps its last
     * value.
     */
    public static void clear() {
        shake = 0;
        fogAmount = 0;
        com.miredor.disasters.event.SkyAttributes.weatherFog = null;
    }
}
