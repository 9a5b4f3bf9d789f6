/*
 * Keeps one smoothed record per deflector the client knows about, updates it each tick from the
 * nearest grounded tornado, and turns those records into sound, particles and a translucent shield
 * mesh. tick fills the records that submit and angle read: it prunes records for vanished
 * deflectors, eases engage, vane speed and hum toward their targets, and places the wall. submit
 * draws every engaged wall in one custom-geometry pass, and angle gives a renderer the
 * interpolated vane rotation. clear stops every hum loop and drops all records along with the
 * client deflector list.
 */
package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side visuals for deflectors. Each deflector shows a curved shield wall facing the
 * nearest grounded tornado, spins its vanes faster as that tornado closes in, hums, and
 * throws sparks while engaged.
 */
public final class DeflectorVisuals {
    private DeflectorVisuals() {}

    private static final Identifier SHIELD =
            DynamicDisasters.id("textures/misc/deflector_shield.png");

    // One entry per client-side deflector, keyed by packed block position.
    private static final Map<Long, Unit> UNITS = new HashMap<>();
    /**
     * SEGMENTS columns across the arc and ROWS bands up the wall make the quad grid, so each row
     * spans 46 / 5 = 9.2 blocks of HEIGHT.
     */
    private static final int SEGMENTS = 28;
    private static final int ROWS = 5;
    private static final float HEIGHT = 46f;

    /**
     * Per-deflector state kept between ticks; engage, speed and facing carry over so that changes
     * ease in rather than jump.
     */
    private static final class Unit {
        double angle; // vane rotation
        /**
         * Starts at the cruise value, so a newly seen vane does not need to spin up.
         */
        double speed = 2.0;
        float engage; // 0 = dormant, ramps to 1 as threats close in
        boolean strain; // a legendary tornado is bearing down on a non-apex deflector
        boolean apex;
        /**
         * facing and wallRadius are only rewritten while a threat exists, so a wall fading out
         * after the tornado leaves keeps its last position and size.
         */
        double facing; // world angle toward the nearest threat
        double wallRadius;
        /**
         * Block-centre coordinates: x and z are offset by 0.5 and y is the block's base.
         */
        double cx;
        double cy;
        double cz;
        double flicker = 1.0; // strain flicker
        /**
         * Null while silent; hum() creates the loop and releases it once it has faded.
         */
        WeatherSounds.@Nullable Loop hum;
    }

    /** Vane angle of the deflector at this position interpolated to the given frame time. */
    public static float angle(BlockPos pos, float partial) {
        // Adds speed scaled by partial so rotation is smooth between ticks; positions with no
        // record fall back to a fixed 0 to 255 angle from the position hash, so unknown vanes
        // still differ from each other.
        Unit u = UNITS.get(pos.asLong());
        return u == null ? (float) (pos.hashCode() & 0xFF) : (float) (u.angle + u.speed * partial);
    }

    // -------------------------- per-tick ------------------

    public static void tick(ClientLevel level, Vec3 cam) {
        var weather = ClientWeather.INSTANCE;
        RandomSource rng = level.getRandom();
        long now = level.getGameTime();

        // Drop records for deflectors that are no longer known to the client.
        Iterator<Map.Entry<Long, Unit>> it = UNITS.entrySet().iterator();
        // Each stale record's hum is stopped before the record is removed, so its sound does not
        // outlive the record.
        while (it.hasNext()) {
            var entry = it.next();
            if (!stillThere(entry.getKey())) {
                if (entry.getValue().hum != null) entry.getValue().hum.stopNow();
                it.remove();
            }
        }

        for (Deflectors.ClientEntry e : Deflectors.clientEntries()) {
            // computeIfAbsent gives a new deflector a fresh Unit, while existing records keep
            // their eased values.
            Unit u = UNITS.computeIfAbsent(e.pos().asLong(), k -> new Unit());
            u.apex = e.apex();
            u.cx = e.pos().getX() + 0.5;
            u.cy = e.pos().getY();
            u.cz = e.pos().getZ() + 0.5;
            double rad = Deflectors.radius(e.apex());

            // The nearest ground tornado drives everything.
            TornadoState threat = null;
            // Only grounded tornadoes are candidates, and distances are horizontal from the block
            // centre.
            double best = Double.MAX_VALUE;
            if (weather.active()) {
                for (TornadoState t : weather.tornadoes()) {
                    double dd = Math.sqrt(t.distSq(u.cx, u.cz));
                    if (t.onGround() && dd < best) {
                        best = dd;
                        threat = t;
                    }
                }
            }
            // target is 0 with no threat and rises as the distance shrinks from 1.3 to 0.95 of the
            // radius; engage then closes 8% of the gap each tick, e.g. 0, 0.08, 0.154 when heading
            // toward 1.
            double target = threat == null ? 0 : Noise.smoothstep(rad * 1.3, rad * 0.95, best);
            u.engage += ((float) target - u.engage) * 0.08f;
            // Apex deflectors never strain, whatever the tornado.
            u.strain = threat != null && threat.isLegendary() && !e.apex();

            if (threat != null) {
                // Angle from the deflector toward the tornado, in radians. Wall example: rad 40
                // and core 10 give max(28, 12) = 28, under the 38 cap; core 30 gives 36.
                u.facing = Math.atan2(threat.z - u.cz, threat.x - u.cx);

                // Wall sits between 70% and 95% of the deflector radius, pushed out by the core size.
                u.wallRadius =
                        Math.min(0.95 * rad, Math.max(rad * 0.7, Math.max(2.0f, threat.coreRadius) * 1.2));
            }

            // The vanes: slow cruise → frantic when the storm closes in.
            double wantSpeed = 2.0 + u.engage * 26.0;
            // Strained deflectors drop the normal 2-to-28 target: speed pulses with |sin(now ×
            // 0.31)| between 6 and 6 + 18 × engage, and flicker falls to 0.35 on about 35% of
            // ticks, dimming the wall.
            if (u.strain) {
                wantSpeed = 6.0 + 18.0 * Math.abs(Math.sin(now * 0.31)) * u.engage;
                u.flicker = 0.35 + 0.65 * (rng.nextFloat() < 0.35f ? 0 : 1);
            } else u.flicker = 1;
            // Speed eases 6% per tick toward its target, and the angle advances by the current
            // speed, which is what angle() extrapolates with speed × partial.
            u.speed += (wantSpeed - u.speed) * 0.06;
            u.angle += u.speed;

            // Horizontal camera distance gates both the hum (70 blocks) and the sparks (radius +
            // 40).
            double da = Math.sqrt((cam.x - u.cx) * (cam.x - u.cx) + (cam.z - u.cz) * (cam.z - u.cz));
            hum(u, da);
            if (u.engage > 0.15f && da < rad + 40) sparks(level, rng, cam, u);
        }
    }

    /**
     * Linear scan of the client entries for every record, so pruning costs records × entries each
     * tick.
     */
    private static boolean stillThere(long key) {
        for (Deflectors.ClientEntry e : Deflectors.clientEntries())
            if (e.pos().asLong() == key) return true;
        return false;
    }

    private static void hum(Unit u, double da) {
        // Volume is 90% of the configured weather volume, scaled by engage further down.
        float base = (float) (DDConfig.CLIENT.weatherVolume.get() * 0.9);
        boolean audible = u.engage > 0.05f && da < 70;
        // When silent, the loop's target volume goes to 0, and it is only stopped and dropped
        // after it has faded below 0.01 or stopped itself, so the sound fades rather than cuts
        // off.
        if (!audible) {
            if (u.hum != null) {
                u.hum.targetVolume = 0;
                if (u.hum.isStopped() || u.hum.level < 0.01f) {
                    u.hum.stopNow();
                    u.hum = null;
                }
            }
            return;
        }
        // A new loop sits one block above the deflector base with a 64-block range and is placed
        // and started once; later ticks only change its targets.
        if (u.hum == null) {
            u.hum =
                    new WeatherSounds.Loop(DDSounds.DEFLECTOR_HUM.get(), SoundSource.BLOCKS);
            u.hum.tx = u.cx;
            u.hum.ty = u.cy + 1;
            u.hum.tz = u.cz;
            u.hum.range = 64;
            u.hum.place();
            Minecraft.getInstance().getSoundManager().play(u.hum);
        }
        // Pitch example: a normal deflector at engage 0.5 targets 1.125, while strain wavers
        // between 0.5 and 0.9 following the vane angle.
        u.hum.targetVolume = base * u.engage;
        // Apex: a steady lower note. Strain: a lower, unstable waver.
        u.hum.targetPitch =
                u.strain
                        ? 0.7f + (float) (0.2 * Math.sin(u.angle * 0.05))
                        : u.apex ? 0.8f : 1.0f + 0.25f * u.engage;
    }

    private static void sparks(ClientLevel l, RandomSource rng, Vec3 cam, Unit u) {
        // Colours match the wall tint chosen in wall(): orange under strain, violet for apex, cyan
        // otherwise.
        int color = u.strain ? 0xFF7A30 : u.apex ? 0xC77DFF : 0x55E0FF;
        var dust = new DustParticleOptions(color, 1.1f);
        double top = u.cy + (u.apex ? 1.0 : 1.2);
        // Crown arcs — sell it as current-conducting hardware.
        if (rng.nextFloat() < 0.5f * u.engage) {
            // Crown sparks start on a 0.5-block ring around the top at a random angle and fly
            // outward along that angle while rising; the chance per tick is half of engage.
            double a = rng.nextDouble() * Math.PI * 2;
            l.addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    u.cx + Math.cos(a) * 0.5,
                    top + rng.nextDouble() * 0.4,
                    u.cz + Math.sin(a) * 0.5,
                    Math.cos(a) * 0.12,
                    0.06 + rng.nextDouble() * 0.08,
                    Math.sin(a) * 0.12);
        }
        if (u.strain && rng.nextFloat() < 0.6f) // sparks coming off a strained core
        l.addParticle(
                    ParticleTypes.LAVA,
                    u.cx + (rng.nextDouble() - 0.5),
                    top,
                    u.cz + (rng.nextDouble() - 0.5),
                    0,
                    0,
                    0);
        // Glow motes on the wall surface, on the threat side.
        double arc = Math.min(1.1, 50.0 / u.wallRadius);
        // arc is a half-angle in radians capped so each side spans at most 50 blocks of arc:
        // radius 28 gives 50/28 ≈ 1.79, capped to 1.1, and radius 60 gives about 0.83. wall() uses
        // the same formula, so the motes land on the drawn wall.
        for (int i = 0; i < 3; i++) {
            double a = u.facing + (rng.nextDouble() * 2 - 1) * arc;
            double px = u.cx + Math.cos(a) * u.wallRadius;
            double pz = u.cz + Math.sin(a) * u.wallRadius;
            double ddx = px - cam.x, ddz = pz - cam.z;
            // Points more than 45 blocks from the camera horizontally are skipped, and the rest
            // spawn with probability engage.
            if (ddx * ddx + ddz * ddz > 45 * 45) continue;
            if (rng.nextFloat() > u.engage) continue;
            // Heights run 0 to 40 blocks above the base, inside the wall that starts 4 blocks
            // below it.
            double py = u.cy + rng.nextDouble() * 40;
            l.addParticle(
                    dust,
                    px,
                    py,
                    pz,
                    (rng.nextDouble() - 0.5) * 0.05,
                    (rng.nextDouble() - 0.3) * 0.05,
                    (rng.nextDouble() - 0.5) * 0.05);
            // A quarter of the motes also throw an electric spark in a random direction.
            if (rng.nextFloat() < 0.25f)
            l.addParticle(
                        ParticleTypes.ELECTRIC_SPARK,
                        px,
                        py,
                        pz,
                        (rng.nextDouble() - 0.5) * 0.4,
                        (rng.nextDouble() - 0.5) * 0.4,
                        (rng.nextDouble() - 0.5) * 0.4);
        }
    }

    /**
     * Stops every hum, empties the record map and also clears the client deflector list, so the
     * next tick starts with no records.
     */
    public static void clear() {
        for (Unit u : UNITS.values()) if (u.hum != null) u.hum.stopNow();
        UNITS.clear();
        Deflectors.clearClient();
    }

    // -------------------------- rendering (world geometry) ----------------------------------------------

    public static void submit(PoseStack pose, SubmitNodeCollector out, Vec3 cam, double gameTime) {
        // Skips submitting any geometry when no unit is above the 0.03 engage threshold that the
        // draw callback also uses.
        boolean any = false;
        for (Unit u : UNITS.values()) if (u.engage > 0.03f) {
            any = true;
            break;
        }
        if (!any) return;
        // All walls share one submission using the translucent emissive type with the shield
        // texture; the callback reads UNITS at the time it is invoked.
        out.submitCustomGeometry(
                pose, net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucentEmissive(SHIELD),
                (p, vc) -> {
                    for (Unit u : UNITS.values()) if (u.engage > 0.03f) wall(vc, p, cam, u, gameTime);
                });
    }

    /**
     * The shield wall: a cylindrical arc section centered on the tornado-facing direction.
     * Alpha falls off toward the arc ends and the top and bottom so the edges dissolve.
     */
    private static void wall(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Unit u, double time) {
        float r, g, b;
        if (u.strain) {
            r = 1f; g = 0.38f; b = 0.12f; // under strain: orange
        } else if (u.apex) {
            r = 0.78f; g = 0.5f; b = 1f;
        } else {
            r = 0.3f; g = 0.85f; b = 1f;
        }
        double arc = Math.min(1.1, 50.0 / u.wallRadius);
        // glow pulses between 0.6 and 1.0 of engage × flicker, and adding cx to the phase keeps
        // separate deflectors out of step.
        float glow = (float) ((0.8 + 0.2 * Math.sin(time * 0.17 + u.cx)) * u.engage * u.flicker);
        float scroll = (float) (time * 0.004);
        // The wall runs from 4 blocks below the base to HEIGHT above that, which is 42 blocks
        // above the base.
        double y0 = u.cy - 4;
        // Segment s covers fractions t0..t1 of the arc, mapped to angles from facing − arc to
        // facing + arc; positions are made camera-relative so the float values stay small.
        for (int s = 0; s < SEGMENTS; s++) {
            double t0 = s / (double) SEGMENTS;
            double t1 = (s + 1) / (double) SEGMENTS;
            double a0 = u.facing + (t0 * 2 - 1) * arc;
            double a1 = u.facing + (t1 * 2 - 1) * arc;
            float x0 = (float) (u.cx + Math.cos(a0) * u.wallRadius - cam.x);
            float z0 = (float) (u.cz + Math.sin(a0) * u.wallRadius - cam.z);
            float x1 = (float) (u.cx + Math.cos(a1) * u.wallRadius - cam.x);
            float z1 = (float) (u.cz + Math.sin(a1) * u.wallRadius - cam.z);
            // Edge dissolve: alpha falls to 0 approaching the arc ends and peaks in the center.
            float fade0 = (float) Math.sin(Math.PI * t0);
            float fade1 = (float) Math.sin(Math.PI * t1);
            // Cylinder normals (direction from center out).
            float nx = (float) Math.cos((a0 + a1) / 2), nz = (float) Math.sin((a0 + a1) / 2);
            // Both columns of a segment share the normal at its mid-angle, so the edge-on fade in
            // vert is flat per segment.
            for (int row = 0; row < ROWS; row++) {
                float v0 = row / (float) ROWS, v1 = (row + 1) / (float) ROWS;
                float yy0 = (float) (y0 + v0 * HEIGHT - cam.y);
                float yy1 = (float) (y0 + v1 * HEIGHT - cam.y);
                // Top/bottom feathering too.
                float a00 = glow * fade0 * vert(v0) * 0.40f;
                float a01 = glow * fade1 * vert(v0) * 0.40f;
                float a10 = glow * fade0 * vert(v1) * 0.40f;
                float a11 = glow * fade1 * vert(v1) * 0.40f;
                // U is arc length divided by 10, so the texture repeats every 10 blocks whatever
                // the radius; V repeats every 10 blocks of height, and both drift by scroll over
                // time.
                float u0 = (float) (t0 * 2 * arc * u.wallRadius / 10.0) + scroll;
                float u1 = (float) (t1 * 2 * arc * u.wallRadius / 10.0) + scroll;
                float vv0 = (v0) * HEIGHT / 10f + scroll;
                float vv1 = (v1) * HEIGHT / 10f + scroll;
                // Corners go bottom-left, bottom-right, top-right, top-left to form one quad.
                vert(vc, p, x0, yy0, z0, r, g, b, a00, u0, vv0, nx, nz);
                vert(vc, p, x1, yy0, z1, r, g, b, a01, u1, vv0, nx, nz);
                vert(vc, p, x1, yy1, z1, r, g, b, a11, u1, vv1, nx, nz);
                vert(vc, p, x0, yy1, z0, r, g, b, a10, u0, vv1, nx, nz);
            }
        }
    }

    /**
     * Vertical alpha profile: rises from 0 at the bottom to 1 by 12% of the height, then falls
     * from 35% to 0 at the top, so the outermost row edges at 0 and 1 get no alpha.
     */
    private static float vert(float v) {
        return (float) (Noise.smoothstep(0, 0.12, v) * Noise.smoothstep(1, 0.35, v));
    }

    // Alpha fades close to the camera and where the wall is seen edge-on.
    private static void vert(
            VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float r, float g, float b,
            float a, float u, float v, float nx, float nz) {
        // Inputs are already camera-relative, so this is the camera distance; the 0.001 keeps the
        // division below from hitting zero.
        double dist = Math.sqrt(x * x + y * y + z * z) + 0.001;
        double facing = Math.abs(x * nx + z * nz) / dist; // 1 = seen face-on
        // Alpha is 0 within 6 blocks and full beyond 28, an edge-on view keeps 15% of it, and the
        // result is clamped to 0..1.
        a *= (float) (Noise.smoothstep(6, 28, dist) * (0.15 + 0.85 * Noise.smoothstep(0.12, 0.55, facing)));
        // 0xF000F0 is full packed light, so the emissive wall ignores world lighting.
        vc.addVertex(p, x, y, z)
                .setColor(r, g, b, Math.max(0, Math.min(1, a)))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(p, nx, 0, nz);
    }
}
