package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.flood.StormDrains;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Storm-drain whirlpools: spiral foam arms over a dark funnel ring where a drain
 * is actively pulling water down. Drains above the water (no depth, or a dry
 * column) show nothing; they appear and vanish as the flood rises and falls.
 */
public final class DrainEffects {
    private static final Identifier FOAM_TEXTURE =
            DynamicDisasters.id("textures/misc/flood_foam.png");
    private static final Identifier WATER_TEXTURE =
            DynamicDisasters.id("textures/misc/flood_water.png");

    // Drains whirl only under the close camera; the cap keeps submit cheap.
    private static final int MAX = 12;
    /**
     * Parallel slot arrays: entry s is valid only for s < count, and update rewrites them from
     * slot 0 on every call.
     */
    private static final double[] SX = new double[MAX];
    private static final double[] SY = new double[MAX];
    private static final double[] SZ = new double[MAX];
    private static final float[] SDEPTH = new float[MAX];
    private static final int[] SLIGHT = new int[MAX];
    private static int count;

    private static final int RINGS = 6;
    private static final int SEGMENTS = 18;

    private DrainEffects() {}

    /** Water depth over the drain mouth, or 0 when the drain is dry. */
    private static double depthOver(Level level, BlockPos pos) {
        // Sampled just above the drain block's floor; a NaN surface means no water and becomes
        // depth 0. Depth is measured from y + 0.125, so it goes negative when the surface sits
        // below that.
        double surface = FloodWater.surfaceOver(level, pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5);
        return Double.isNaN(surface) ? 0 : surface - (pos.getY() + 0.125);
    }

    /** Per-drain splash, bubble and gurgle effects while the drain is submerged. */
    public static void tick(Level level, BlockPos pos) {
        double depth = depthOver(level, pos);
        // Shallower than 0.2 blocks, including negative depth, gives no splash, bubbles or gurgle.
        if (depth < 0.2) return;
        RandomSource r = level.getRandom();
        // Equals the sampled surface again, since depth was taken from y + 0.125.
        double surface = pos.getY() + 0.125 + depth;
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5;
        double t = level.getGameTime();
        // Rim foam: two sprays on opposite sides of the drain, swirling
        // around the mouth.
        for (int k = 0; k < 2; k++) {
            // The two sprays sit π apart and turn 0.35 rad per game tick, with up to 0.8 rad of
            // jitter.
            double a = t * 0.35 + k * Math.PI + r.nextDouble() * 0.8;
            // The spread grows with depth and caps at 3.2. Depth 1 reaches 2.7 from the centre;
            // depth 2 or more reaches 3.7.
            double rad = 0.5 + r.nextDouble() * Math.min(3.2, 1.2 + depth);
            // The velocity is tangent to the circle at angle a, so the spray swirls rather than
            // flying outward.
            double vx = -Math.sin(a) * 0.16, vz = Math.cos(a) * 0.16;
            level.addParticle(ParticleTypes.SPLASH, cx + Math.cos(a) * rad, surface + 0.02,
                    cz + Math.sin(a) * rad, vx, 0.08 + r.nextDouble() * 0.1, vz);
        }
        // A trickle of bubbles rising from the mouth.
        if (r.nextInt(2) == 0) {
            double a = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * 2.6;
            level.addParticle(ParticleTypes.BUBBLE_POP, cx + Math.cos(a) * rad, surface + 0.05,
                    cz + Math.sin(a) * rad, 0, 0, 0);
        }
        // Gurgle on a stable per-drain slot so neighbours don't machine-gun.
        long phase = Math.floorMod(pos.asLong() * 31, 100);
        // floorMod keeps the slot in 0..99 even when the position hash is negative or the multiply
        // wraps, so each drain gurgles once every 100 ticks.
        if (level.getGameTime() % 100 == phase) {
            level.playLocalSound(cx, surface, cz,
                    DDSounds.DRAIN_GURGLE.get(),
                    SoundSource.BLOCKS, 0.55f,
                    0.9f + r.nextFloat() * 0.2f, false);
        }
    }

    /**
     * Keeps the first MAX drains that pass the cull, in forEachNear order. Any further drains get
     * no whirlpool this frame.
     */
    public static void update(ClientLevel level, WeatherView w, Vec3 cam, int sea) {
        count = 0;
        StormDrains drains = StormDrains.of(level);
        if (drains.isEmpty()) return;
        var q = new BlockPos.MutableBlockPos();
        drains.forEachNear(cam.x, cam.z, 72, (x, y, z) -> {
            if (count >= MAX) return;
            // Horizontal-distance cull first: the column lookups are not free.
            double dx = x + 0.5 - cam.x, dz = z + 0.5 - cam.z;
            if (dx * dx + dz * dz > 72.0 * 72.0) return;
            double surface = Fields.waterLevel(w, x + 0.5, z + 0.5, sea);
            // Needs the surface at least 0.35 above the block, which is 0.225 over the mouth,
            // slightly more than tick's 0.2 threshold.
            if (Double.isNaN(surface) || surface < y + 0.35) return; // dry drain, no vortex
            SX[count] = x + 0.5;
            SY[count] = surface;
            SZ[count] = z + 0.5;
            // Same reference as depthOver (y + 0.125), so it is always at least 0.225 here.
            SDEPTH[count] = (float) (surface - y - 0.125);
            // Light comes from the block above the one holding the surface.
            q.set(x, (int) Math.floor(surface) + 1, z);
            SLIGHT[count] = LightCoordsUtil.pack(
                    level.getBrightness(LightLayer.BLOCK, q),
                    level.getBrightness(LightLayer.SKY, q));
            count++;
        });
    }

    public static void clear() {
        count = 0;
    }

    public static int whirlpools() {
        return count;
    }

    /**
     * n fixes the slot count used by both passes.
     */
    public static void submit(PoseStack pose, SubmitNodeCollector out, Vec3 cam, double time) {
        if (count == 0) return;
        int n = count;
        // Foam spirals flat on the surface; the dark funnel is a second pass
        // with its own texture.
        out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FOAM_TEXTURE),
                (p, vc) -> {
                    for (int s = 0; s < n; s++) arms(vc, p, cam, s, time);
                });
        out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WATER_TEXTURE),
                (p, vc) -> {
                    for (int s = 0; s < n; s++) funnel(vc, p, cam, s, time);
                });
    }

    private static double radius(int s) {
        // Foam radius is 2.2 plus 0.9 × depth, capped at 4.8. Depth 1 gives 3.1.
        return 2.2 + Math.min(2.6, SDEPTH[s] * 0.9);
    }

    /** Angle winds up toward the mouth and turns faster near it. */
    private static double angle(int seg, double frac, double time) {
        double base = seg * Math.PI * 2 / SEGMENTS;
        double inner = 1 - frac;
        // Twist is 5.5 rad at the centre (frac 0) and zero at the rim. Spin runs from 0.17 rad per
        // time unit at the centre down to 0.05 at the rim.
        return base + inner * inner * 5.5 + time * (0.05 + 0.12 * inner);
    }

    private static void arms(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, int s, double time) {
        double rad = radius(s);
        float cy = (float) cam.y;
        // 0.045 above the surface, just over the funnel's 0.04, so the foam draws on top of it.
        float y = (float) (SY[s] + 0.045 - cam.y);
        for (int ring = 0; ring < RINGS; ring++) {
            double f0 = (double) ring / RINGS, f1 = (double) (ring + 1) / RINGS;
            // r(f) = 0.45 + rad·(0.6f² + 0.4f), which packs rings toward the centre. With rad 3.1,
            // f = 0.5 gives 1.535.
            double r0 = rad * f0 * f0 * 0.6 + rad * f0 * 0.4 + 0.45;
            double r1 = rad * f1 * f1 * 0.6 + rad * f1 * 0.4 + 0.45;
            if (ring == RINGS - 1) r1 = rad + 0.45; // rim feathers to transparent
            for (int seg = 0; seg < SEGMENTS; seg++) {
                double a00 = angle(seg, f0, time), a10 = angle(seg + 1, f0, time);
                double a01 = angle(seg, f1, time), a11 = angle(seg + 1, f1, time);
                // u repeats 3x around for the spiral arms; v runs centre→rim and
                // slowly scrolls to read as movement on top of the arm rotation.
                float u0 = (float) ((double) seg / SEGMENTS * 3.0);
                float u1 = (float) ((double) (seg + 1) / SEGMENTS * 3.0);
                float v0 = (float) (f0 * 2.0 + time * 0.01);
                float v1 = (float) (f1 * 2.0 + time * 0.01);
                // Alpha falls from 0.88 at the centre to 0.132 at f = 1, and the outer ring's rim
                // edge is forced to 0.
                float al0 = (float) (0.88 * (1.0 - f0 * 0.85));
                float al1 = (float) (0.88 * (1.0 - f1 * 0.85)) * (ring == RINGS - 1 ? 0 : 1);
                // All four corners go in the same winding: inner edge a00→a10, then outer edge
                // a11→a01.
                vertex(vc, p, cam, s, y, r0, a00, u0, v0, al0);
                vertex(vc, p, cam, s, y, r0, a10, u1, v0, al0);
                vertex(vc, p, cam, s, y, r1, a11, u1, v1, al1);
                vertex(vc, p, cam, s, y, r1, a01, u0, v1, al1);
            }
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, int s, float y,
                               double r, double a, float u, float v, float alpha) {
        vc.addVertex(p, (float) (SX[s] + Math.cos(a) * r - cam.x), y,
                        (float) (SZ[s] + Math.sin(a) * r - cam.z))
                .setColor(0.97f, 0.99f, 1.0f, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(SLIGHT[s])
                .setNormal(p, 0, 1, 0);
    }

    /** Dark funnel: near-opaque at the mouth, clear at the rim. */
    private static void funnel(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, int s, double time) {
        float y = (float) (SY[s] + 0.04 - cam.y);
        // Funnel radius is 0.5 plus 0.3 × depth, capped at 1.5. Depth 1 gives 0.8.
        double rad = 0.5 + Math.min(1.0, SDEPTH[s] * 0.3);
        for (int seg = 0; seg < SEGMENTS; seg++) {
            // The funnel turns at a steady 0.2 rad per time unit, independent of the arms.
            double a0 = seg * Math.PI * 2 / SEGMENTS + time * 0.2;
            double a1 = (seg + 1) * Math.PI * 2 / SEGMENTS + time * 0.2;
            float cx = (float) (SX[s] - cam.x), cz = (float) (SZ[s] - cam.z);
            // UVs stay pinned at the texture centre, so only vertex colour shapes the funnel: 0.92
            // alpha at the mouth, 0 at the edge.
            vc.addVertex(p, cx, y, cz).setColor(0.05f, 0.09f, 0.11f, 0.92f).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(SLIGHT[s]).setNormal(p, 0, 1, 0);
            vc.addVertex(p, (float) (cx + Math.cos(a1) * rad), y, (float) (cz + Math.sin(a1) * rad))
                    .setColor(0.1f, 0.17f, 0.2f, 0).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(SLIGHT[s]).setNormal(p, 0, 1, 0);
            vc.addVertex(p, (float) (cx + Math.cos(a0) * rad), y, (float) (cz + Math.sin(a0) * rad))
                    .setColor(0.1f, 0.17f, 0.2f, 0).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(SLIGHT[s]).setNormal(p, 0, 1, 0);
            // Centre repeated: the quad collapses to a triangle wedge.
            vc.addVertex(p, cx, y, cz).setColor(0.05f, 0.09f, 0.11f, 0.92f).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(SLIGHT[s]).setNormal(p, 0, 1, 0);
        }
    }
}
