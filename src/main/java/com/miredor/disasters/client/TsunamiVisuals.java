/*
 * Produces tsunami effects on the client for every TSUNAMI system in ClientWeather, treating each
 * front returned by Tsunami.fronts as a circle around the system's x and z. tick runs once per
 * client tick: it samples light at the camera, records the nearest front, steers a looping roar
 * sound, and throws spray near fronts. prepareBands stores front radii for inFace and anyFace, but
 * only while TsunamiRenderer has not failed. submit, wall and draw build quads only once it has
 * failed. All wall geometry is laid out along the tangent at the point on the front nearest the
 * camera.
 */
package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.render.TsunamiRenderer;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side tsunami effects: the roar loop, spray along each front, the
 * fallback wall geometry used when the GPU renderer has failed, and the face
 * bands consulted by {@link #inFace}.
 */
public final class TsunamiVisuals {

    private static final Identifier WATER_TEXTURE = DynamicDisasters.id("textures/misc/flood_water.png");
    private static final Identifier FOAM_TEXTURE = DynamicDisasters.id("textures/misc/flood_foam.png");
    /**
     * SEGMENT is the length of each wall slab along the front; NEAR and FAR bound how far from the
     * camera a slab may be and still be drawn.
     */
    private static final double SEGMENT = 12.0;
    private static final double NEAR = 100.0;
    private static final double FAR = 1400.0;
    private static final int MAX_SEGMENTS = 260;

    private static WeatherSounds.Loop roar;
    /**
     * Packed in tick from block and sky light at the camera and used by every vertex in quad, so
     * drawing uses the light of the last tick.
     */
    private static int light = 15728880;

    /** Distance from the camera to the nearest front. */
    public static double nearestWall = Double.MAX_VALUE;
    /**
     * Height of the front that set nearestWall; it is 0 when no front was found this tick.
     */
    public static double nearestHeight;

    private TsunamiVisuals() {}

    /** {@code p4} is the system's sea level; 0 means the level's own sea level is used. */
    public static double seaLevel(SystemState s, ClientLevel level) {
        return s.p4 != 0.0f ? s.p4 : level.getSeaLevel();
    }

    private static double sea(SystemState s, ClientLevel level) {
        return seaLevel(s, level);
    }

    public static void tick(ClientLevel level, Vec3 cam) {
        ClientWeather w = ClientWeather.INSTANCE;
        // Reset on every tick so that values from a tsunami that has ended do not remain.
        nearestWall = Double.MAX_VALUE;
        nearestHeight = 0;
        float loud = 0;
        float pitch = 0.8f;
        if (w.active() && w.hasWater()) {
            BlockPos at = BlockPos.containing(cam.x, cam.y + 1.0, cam.z);
            light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at));
            double[] fronts = new double[3];
            double[] heights = new double[3];
            RandomSource r = level.getRandom();
            for (SystemState s : w.systems()) {
                if (s.kind != SystemKind.TSUNAMI) continue;
                double dx = cam.x - s.x, dz = cam.z - s.z;
                // d is the camera's horizontal distance from the system centre; the floor of 1
                // keeps dx/d and dz/d finite.
                double d = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
                int n = Tsunami.fronts(s, w, fronts, heights);
                for (int i = 0; i < n; i++) {
                    // The radial distance between the camera and this front's circle.
                    double gap = Math.abs(d - fronts[i]);
                    if (gap < nearestWall) { nearestWall = gap; nearestHeight = heights[i]; }
                    // The height factor reaches its cap of 1 at 5.5 blocks: a 3-block front gives
                    // 0.45+0.3=0.75, and a loudness of 0.75 gives a pitch of 0.72+0.285≈1.005.
                    float l = (float) (1 - Noise.smoothstep(80, 1100, gap))
                            * (float) Math.min(1.0, 0.45 + heights[i] / 10.0);
                    if (l > loud) { loud = l; pitch = 0.72f + 0.38f * l; }
                    // dx/d and dz/d form the unit direction from the centre toward the camera, so
                    // spray appears on the part of the front nearest the camera.
                    if (gap < 130 && heights[i] > 1.5) spray(level, r, s, cam, dx / d, dz / d, fronts[i], heights[i]);
                }
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (loud > 0.02f) {
            // A new loop is started only when none exists or the previous one has stopped.
            if (roar == null || roar.isStopped()) {
                roar = new WeatherSounds.Loop(DDSounds.TSUNAMI_ROAR.get(), SoundSource.WEATHER);
                mc.getSoundManager().play(roar);
            }
            roar.tx = cam.x; roar.ty = cam.y; roar.tz = cam.z;
            roar.targetVolume = loud * 1.4f;
            roar.targetPitch = pitch;
        } else if (roar != null) roar.targetVolume = 0;
    }

    /** Spray only where the wall actually is, not over the whole basin. */
    private static void spray(ClientLevel level, RandomSource r, SystemState s, Vec3 cam,
                              double ux, double uz, double front, double height) {
        double sea = sea(s, level);
        // (tx, tz) is the outward direction turned 90 degrees, that is, along the front.
        double tx = -uz, tz = ux;
        /* Drift with the same wind slant as the rain. */
        double windX = RainVisuals.slantX() * 0.5;
        double windZ = RainVisuals.slantZ() * 0.5;
        for (int k = 0; k < 20; k++) {
            // Spreads spray 110 blocks to either side along the front and 6 blocks across it.
            double l = (r.nextDouble() - 0.5) * 220;
            double ahead = (r.nextDouble() - 0.5) * 12;
            double px = s.x + ux * (front + ahead) + tx * l;
            double pz = s.z + uz * (front + ahead) + tz * l;
            double ddx = px - cam.x, ddz = pz - cam.z;
            // 22500 is 150 squared: particles more than 150 blocks from the camera horizontally
            // are skipped.
            if (ddx * ddx + ddz * ddz > 22500) continue;
            // One in four particles is a low splash near sea level, up to a quarter of the wave
            // height; the others sit between 0.85 and 1.45 times the height.
            boolean foot = r.nextInt(4) == 0;
            double y = foot
                    ? sea + 0.3 + r.nextDouble() * height * 0.25
                    : sea + height * (0.85 + 0.6 * r.nextDouble());
            double sp = 0.25 + r.nextDouble() * 0.2;
            /* Mix cloud puffs in with the splashes. */
            level.addParticle(r.nextInt(3) == 0 ? ParticleTypes.CLOUD : ParticleTypes.SPLASH,
                    px, y, pz,
                    ux * sp + windX, (foot ? 0.08 : 0.12) + r.nextDouble() * 0.2,
                    uz * sp + windZ);
        }
    }

    /**
     * The three BAND_ arrays share one index, and their size of 8 limits how many bands
     * prepareBands keeps.
     */
    private static final double[] BAND_X = new double[8], BAND_Z = new double[8], BAND_FRONT = new double[8];
    private static final double[] BAND_FRONTS = new double[3];
    private static final double[] BAND_HEIGHTS = new double[3];
    private static int bandCount;

    /**
     * Gathers the tsunami fronts once so {@link #inFace} can test against them
     * without recomputing each front.
     */
    public static void prepareBands(double time) {
        bandCount = 0;
        ClientWeather w = ClientWeather.INSTANCE;
        // When the fallback renderer is in use, bandCount stays 0, so inFace and anyFace both
        // return false.
        if (TsunamiRenderer.INSTANCE.failed() || !w.active() || !w.hasWater()) return;
        /* Advance each front by the fraction of a tick so the face glides
         * between ticks instead of stepping. */
        double partial = time - Math.floor(time);
        for (SystemState s : w.systems()) {
            if (s.kind != SystemKind.TSUNAMI) continue;
            int n = Tsunami.fronts(s, w, BAND_FRONTS, BAND_HEIGHTS);
            for (int i = 0; i < n && bandCount < BAND_X.length; i++) {
                // Fronts lower than 0.8 blocks, or less than 40 blocks from the centre, give no
                // band.
                if (BAND_HEIGHTS[i] < 0.8 || BAND_FRONTS[i] < 40) continue;
                BAND_X[bandCount] = s.x; BAND_Z[bandCount] = s.z;
                // At time 100.25, a quarter of p2 is added to the front radius.
                BAND_FRONT[bandCount] = BAND_FRONTS[i] + s.p2 * partial;
                bandCount++;
            }
        }
    }

    /** Distances ahead of and behind a front that count as inside the wave face. */
    private static final double FACE_AHEAD = 24, FACE_BEHIND = 14;

    /**
     * Tests only the bands saved by the last prepareBands call; with a front at 500, a point 520
     * from the centre is inside (20 < 24) and a point at 485 is outside (-15 is not above -14).
     */
    public static boolean inFace(double x, double z) {
        for (int i = 0; i < bandCount; i++) {
            double dx = x - BAND_X[i], dz = z - BAND_Z[i];
            double ahead = Math.sqrt(dx * dx + dz * dz) - BAND_FRONT[i];
            if (ahead < FACE_AHEAD && ahead > -FACE_BEHIND) return true;
        }
        return false;
    }

    private static final int MAX_BANDS = 8;

    public static boolean anyFace() {
        return bandCount > 0;
    }

    public static void submit(PoseStack pose, SubmitNodeCollector out, Vec3 cam, double time) {
        ClientWeather w = ClientWeather.INSTANCE;
        ClientLevel level = Minecraft.getInstance().level;
        /* A working GPU tsunami draws nothing here: this geometry is only the
         * fallback for when that renderer has failed. */
        if (!TsunamiRenderer.INSTANCE.failed() || level == null || !w.active() || !w.hasWater()) return;
        // The buffers are shared by all systems, and each Tsunami.fronts call overwrites them.
        double[] fronts = new double[3];
        double[] heights = new double[3];
        for (SystemState s : w.systems()) {
            if (s.kind != SystemKind.TSUNAMI) continue;
            int n = Tsunami.fronts(s, w, fronts, heights);
            for (int i = 0; i < n; i++) {
                if (heights[i] < 0.8) continue;
                wall(pose, out, cam, time, s, sea(s, level), fronts[i], heights[i]);
            }
        }
    }

    private static void wall(PoseStack pose, SubmitNodeCollector out, Vec3 cam, double time,
                             SystemState s, double sea, double front, double height) {
        double dx = cam.x - s.x, dz = cam.z - s.z;
        double d = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // Nothing is drawn when the camera is more than FAR from this front along the radius.
        if (Math.abs(d - front) > FAR) return;
        double ux = dx / d, uz = dz / d;
        double tx = -uz, tz = ux;
        // (cx, cz) is where the line from the centre through the camera meets the front.
        double cx = s.x + ux * front, cz = s.z + uz * front;
        /* Fixed number of segments on either side of the point nearest the camera. */
        int half = 130;
        // The texture offset advances 0.004 per unit of time and wraps back to 0 at 1.
        float scroll = (float) (time * 0.004 % 1.0);

        // The water pass draws the face, the lip and the back sheet; the foam pass draws the lip
        // and back sheet again in whiter colours, with 260 slabs per pass covering 3120 blocks.
        out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WATER_TEXTURE),
                (p, vc) -> {
                    for (int k = -half; k < half; k++)
                        draw(vc, p, cam, time, s, sea, front, height,
                                cx, cz, tx, tz, ux, uz, k, true, scroll);
                });
        out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FOAM_TEXTURE),
                (p, vc) -> {
                    for (int k = -half; k < half; k++)
                        draw(vc, p, cam, time, s, sea, front, height,
                                cx, cz, tx, tz, ux, uz, k, false, scroll);
                });
    }

    /** Crest height along the front, varied so the top line isn't flat. */
    private static double crest(double height, double l, double time) {
        // The three terms add up to 0.21, so the crest stays between 0.79 and 1.21 times height.
        return height * (1.0
                + 0.10 * Math.sin(l * 0.043 + time * 0.07)
                + 0.07 * Math.sin(l * 0.110 - time * 0.12)
                + 0.04 * Math.sin(l * 0.290 + time * 0.25));
    }

    /**
     * Moves the front line in and out along the radius by up to 7.5 blocks.
     */
    private static double ragged(double l, double time) {
        return 5.0 * Math.sin(l * 0.031 + time * 0.03)
                + 2.5 * Math.sin(l * 0.087 - time * 0.06);
    }

    /** One 12-block slab of wall: a vertical water face, a foam lip, and the
     *  water streaming back. */
    private static void draw(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, double time,
                             SystemState s, double sea, double front, double height,
                             double cx, double cz, double tx, double tz, double ux, double uz,
                             int k, boolean waterPart, float scroll) {
        double l0 = k * SEGMENT, l1 = l0 + SEGMENT;
        // A straight tangent drifts outside the circle by about l²/(2·front); subtracting that
        // bends the slabs back onto the front, which is 12 blocks at l=120 for a front of radius
        // 600.
        double bend0 = l0 * l0 / (2.0 * front), bend1 = l1 * l1 / (2.0 * front);
        double r0 = ragged(l0, time) - bend0, r1 = ragged(l1, time) - bend1;
        double x0 = cx + tx * l0 + ux * r0, z0 = cz + tz * l0 + uz * r0;
        double x1 = cx + tx * l1 + ux * r1, z1 = cz + tz * l1 + uz * r1;
        double n0 = Math.hypot(x0 - cam.x, z0 - cam.z);
        double n1 = Math.hypot(x1 - cam.x, z1 - cam.z);
        // A slab is dropped when either of its ends is nearer than NEAR or farther than FAR.
        if (Math.min(n0, n1) < NEAR || Math.max(n0, n1) > FAR) return;

        double h0 = crest(height, l0, time), h1 = crest(height, l1, time);
        // The base sits below sea level by 0.6·min(0.55·height, 5), at most 3 blocks; a 4-block
        // wave puts it 1.32 blocks down.
        double base = sea - Math.min(height * 0.55, 5.0) * 0.6;
        double top0 = sea + h0, top1 = sea + h1;
        /* Positions are relative to the camera. */
        float ax = (float) (x0 - cam.x), az = (float) (z0 - cam.z);
        float bx = (float) (x1 - cam.x), bz = (float) (z1 - cam.z);
        // Texture u repeats every 16 blocks along the front, shifted by scroll.
        float u0 = (float) (l0 / 16.0 + scroll), u1 = (float) (l1 / 16.0 + scroll);
        float nx = (float) ux, nz = (float) uz;

        if (waterPart) {
            /* Vertical water face from below sea level up to the lip. */
            float y0b = (float) (base - cam.y), y1b = y0b;
            // The water face stops at 72% of the crest height, where the lip begins.
            float y0t = (float) (sea + h0 * 0.72 - cam.y), y1t = (float) (sea + h1 * 0.72 - cam.y);
            // v covers the face height in 16-block units so the texture keeps its scale instead of
            // stretching.
            quad(vc, p, ax, y0b, az, bx, y1b, bz, bx, y1t, bz, ax, y0t, az,
                    u0, u1, 0, (float) ((h0 * 0.72 + (sea - base)) / 16.0),
                    0.34f, 0.47f, 0.52f, 0.90f, 0.55f, nx, nz);
        }

        /* Light lip from the top of the face up to the crest. */
        float lr = waterPart ? 0.80f : 0.97f, lg = waterPart ? 0.88f : 0.98f, lb = waterPart ? 0.90f : 0.99f, la = waterPart ? 0.93f : 0.90f;
        float yl0 = (float) (sea + h0 * 0.72 - cam.y), yl1 = (float) (sea + h1 * 0.72 - cam.y);
        float yt0 = (float) (top0 - cam.y), yt1 = (float) (top1 - cam.y);
        quad(vc, p, ax, yl0, az, bx, yl1, bz, bx, yt1, bz, ax, yt0, az,
                u0 * 2, u1 * 2, 0, 0.5f, lr, lg, lb, la, 0.3f, nx, nz);

        /* The water streaming back over the top: a sloped sheet lit with an
         * upward normal. Its back edge drops toward the water behind rather
         * than to the seabed. */
        double back = 40;
        float rx0 = (float) (x0 - ux * back - cam.x), rz0 = (float) (z0 - uz * back - cam.z);
        float rx1 = (float) (x1 - ux * back - cam.x), rz1 = (float) (z1 - uz * back - cam.z);
        float ry0 = (float) (sea + h0 * 0.55 - cam.y), ry1 = (float) (sea + h1 * 0.55 - cam.y);
        // flat gives this sheet the normal (0, 1, 0); the nx and nz of 0 make that normal point
        // straight up.
        quad(vc, p, ax, yt0, az, bx, yt1, bz, rx1, ry1, rz1, rx0, ry0, rz0,
                u0 * 2, u1 * 2, 0, 2.5f, lr, lg, lb, la * 0.9f, 0.3f, 0, 0, true);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float u1, float v0, float v1,
                             float r, float g, float b, float a, float topWhite,
                             float nx, float nz) {
        quad(vc, p, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, u0, u1, v0, v1, r, g, b, a, topWhite, nx, nz, false);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float u1, float v0, float v1,
                             float r, float g, float b, float a, float topWhite,
                             float nx, float nz, boolean flat) {
        // Only the flat back sheet gets an upward normal; the other quads keep a horizontal
        // normal.
        float ny = flat ? 1 : 0;
        /* The top edge blends toward white by topWhite. */
        float tr = r + (0.95f - r) * topWhite, tg = g + (0.97f - g) * topWhite, tb = b + (0.98f - b) * topWhite;
        // Vertices a and b form the bottom edge at v0 in the base colour, and c and d form the top
        // edge at v1 in the whitened colour.
        vc.addVertex(p, ax, ay, az).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, bx, by, bz).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, cx, cy, cz).setColor(tr, tg, tb, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, dx, dy, dz).setColor(tr, tg, tb, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    public static void clear() {
        // Fades the roar out instead of stopping it, and leaves the bands and light as they are.
        if (roar != null) roar.targetVolume = 0;
        nearestWall = Double.MAX_VALUE;
    }
}
