/*
 * Draws volumetric weather each frame: render times the frame, adapts a quality factor and a
 * resolution divisor, recentres the near and far weather maps on the camera, picks the closest
 * tornadoes and packs every per-frame value into one std140 uniform buffer through writeUbo. When
 * the march, resolve and composite pipelines are all compiled, renderVolumetric records them in
 * that order, each reading the previous one's output, and adds an optional tornado raymarch at
 * full or reduced resolution with an upsample. Otherwise the fallback renderer draws from the same
 * buffer. State carried between frames lives on the single INSTANCE: ping-pong history textures,
 * the previous view-projection and camera position, smoothed tornado ground heights, integrated
 * spin and storm phases, and wall-cloud anchors. The buffer ring is rotated once at the end of
 * each completed render call.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormDetail;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.TornadoShape;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Volumetric weather: a low-resolution march, a temporal reconstruction and a
 * composite onto the main target, plus an optional sharper tornado pass.
 *
 * Every pass is a full-screen triangle fed by one std140 frame UBO written
 * through {@link Std140Builder}.
 */
public final class VolumetricRenderer {

    /** Slot budgets in the frame UBO. */
    public static final int MAX_TORNADOES = 6;
    /**
     * Sub-vortex rows per tornado. The UBO reserves MAX_TORNADOES × MAX_SUB = 36 rows, and
     * writeUbo caps both each tornado's written rows and its reported sub-vortex count at this
     * value.
     */
    public static final int MAX_SUB = 6;
    /**
     * Sandstorm rows are padded with zero rows up to this count. The dust collector and the
     * turning-storm writer use a literal 4 that matches it.
     */
    public static final int MAX_VORTEX = 4;

    /**
     * Bytes written by writeUbo: two mat4 (128) plus 151 vec4 rows of 16 bytes (2416). Any row
     * added to or removed from the layout has to change this size as well.
     */
    private static final int UBO_SIZE = 2544;
    /**
     * The only instance, since the constructor is private, so all per-frame state below is shared
     * through it.
     */
    public static final VolumetricRenderer INSTANCE = new VolumetricRenderer();

    /**
     * Both maps are recentred on the camera in every active render call and bound to the march,
     * composite and tornado passes. The far map's hasData gates the whole draw, while the near
     * map's slab is only used once it has data.
     */
    private final WeatherMap near = new WeatherMap("near", 16, false, 250);
    private final WeatherMap far = new WeatherMap("far", 64, true, 900);

    /**
     * Created lazily in render with UBO_SIZE bytes. Its current buffer is filled by writeUbo,
     * bound as DDFrame by every pass, and rotated at the end of each completed frame.
     */
    private @Nullable MappableRingBuffer ubo;
    /**
     * Low-resolution march output, cleared and rewritten every frame. The depth target uses the
     * same RGBA16_FLOAT colour format as every other target.
     */
    private @Nullable GpuTexture curColor, curDepth;
    /**
     * Two history pairs. pingA picks which pair the resolve reads and which it writes.
     */
    private @Nullable GpuTexture histColorA, histDepthA, histColorB, histDepthB;
    private @Nullable GpuTextureView curColorV, curDepthV, histColorAV, histDepthAV, histColorBV, histDepthBV;
    /**
     * Size of the low-resolution targets, compared in ensureTargets to decide whether they must be
     * rebuilt.
     */
    private int lowW, lowH;
    /**
     * When true, history A is read and B written this frame. renderVolumetric flips it after
     * recording all passes, so the next frame reads what this one wrote.
     */
    private boolean pingA = true;
    /**
     * False after any (re)allocation or fallback frame, and writeUbo then sends a temporal weight
     * of 0. renderVolumetric sets it true once a resolve has written history.
     */
    private boolean historyValid;

    /**
     * Set at the end of render from this frame's view-projection. Because writeUbo runs earlier in
     * the frame, it always uploads the previous frame's matrix.
     */
    private final org.joml.Matrix4f prevViewProj = new org.joml.Matrix4f();
    /**
     * Static so setLevelProjection can fill it without the instance. Once it has been seen, render
     * builds its view-projection from it instead of the camera's projection.
     */
    private final static org.joml.Matrix4f LEVEL_PROJECTION = new org.joml.Matrix4f();
    private static boolean levelProjectionSeen = false;
    /**
     * Starts at the origin, so the first frame's camera-motion row holds the negated camera
     * position. History is invalid on that frame, so its temporal weight is 0 anyway.
     */
    private Vec3 prevCam = Vec3.ZERO;
    /**
     * Incremented at the end of every completed render. Only frame % 1024 reaches the UBO.
     */
    private long frame;
    // Stalls must not collapse the adaptive divisors.
    private long lastFrameNanos;
    /**
     * nanoTime of the last frame longer than 250 ms. frameMsAvg stays frozen until 2.5 s have
     * passed since it.
     */
    private long lastHitchNanos;
    /**
     * Exponential average of 1000/fps, seeded at 16 ms. It drives adaptQuality and tornadoGuard,
     * and lastFrameMs returns it rather than the last raw frame time.
     */
    private double frameMsAvg = 16;
    /**
     * Adaptive factor between 0.4 and 1.0. It enlarges the resolution divisor, shortens the step
     * counts and picks the tornado scale.
     */
    private double quality = 1.0;
    // Compile failure is logged once, not per frame.
    private boolean warnedCompile;
    /**
     * Latched when a tornado pipeline is missing. The sharp pass is not tried again until
     * resetCompileWarnings clears it.
     */
    private boolean warnedTornadoPass;
    /** Smoothed slow wall-cloud anchor per storm instance. */
    private final java.util.Map<Integer, double[]> wallCloudAt = new java.util.HashMap<>();
    /** Per-tornado integrated skin phases (spin, scroll). */
    private final java.util.Map<Integer, double[]> skinPhase = new java.util.HashMap<>();

    /** Tornado ids that earned a slot last frame — the spawn hysteresis. */
    private final it.unimi.dsi.fastutil.ints.IntOpenHashSet lastPicked = new it.unimi.dsi.fastutil.ints.IntOpenHashSet();
    /** Smoothed per-tornado ground height, so terrain steps under a funnel don't jump the drawn column. */
    private final it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap groundSmooth = new it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap();
    /**
     * Scratch buffer reused by drawnGround for eight ring samples and one centre sample.
     */
    private final int[] groundSamples = new int[9];
    /** Time-integrated turning-storm phases (core, bands, scud), keyed by system id. */
    private final java.util.Map<Integer, double[]> stormPhase = new java.util.HashMap<>();
    /** Last phase-integration time in seconds; NaN gives 0 dt on the first frame. */
    private double lastPhaseSeconds = Double.NaN;
    /** Blocks within which a visible tornado uses the sharp tornado pass (0 = off). */
    private float fullResDistance;
    /** Reduced-resolution tornado-pass scale this frame (1 = full-res pass). */
    private float tornadoScale = 1f;
    /** Frame-time guard multiplier on the near-tornado scale (adapts 0.6-1.0). */
    private double tornadoGuard = 1.0;
    /**
     * Reduced-resolution tornado colour and depth. They are reallocated only when the scaled size
     * changes and are read by the upsample pass.
     */
    private @Nullable GpuTexture tornColor, tornDepth;
    private @Nullable GpuTextureView tornColorV, tornDepthV;
    private int tornW, tornH;

    /** Last frame's fog colour. */
    public final Vector4f lastFog = new Vector4f();

    /**
     * Logging progress: 0 before the first active frame, 1 once active, 2 once the volumetric path
     * has run. The waiting message only prints below 2.
     */
    private int debugState;
    /**
     * Post-incremented, so the waiting message prints on the first waiting frame and then on every
     * 600th.
     */
    private long waitFrames;

    /** The last 900 frame times (ms). */
    private final float[] frameTimes = new float[30 * 30];
    /**
     * Next write slot in frameTimes, wrapping at 900.
     */
    private int frameTimeHead;
    /**
     * Number of valid samples, capped at the array length.
     */
    private int frameTimeCount;

    /** Frame-time stats of the rolling window: {mean, p99, max}, in ms. */
    public double[] frameStats() {
        // Sorts a copy of the first frameTimeCount samples, so the ring's write order does not
        // matter. The p99 index is floor(0.99·n) capped at n−1: 900 samples give index 891, while
        // 50 samples give index 49, which is the maximum.
        if (frameTimeCount == 0) return new double[]{0, 0, 0};
        float[] copy = java.util.Arrays.copyOf(frameTimes, frameTimeCount);
        java.util.Arrays.sort(copy);
        double sum = 0;
        for (float f : copy) sum += f;
        return new double[]{sum / copy.length, copy[Math.min(copy.length - 1, (int) (copy.length * 0.99))], copy[copy.length - 1]};
    }

    /**
     * Only the head and count are reset. Afterwards the first frameTimeCount slots hold exactly
     * the samples recorded since the reset, so frameStats never reads the older values left in the
     * array.
     */
    public void resetFrameStats() { frameTimeCount = 0; frameTimeHead = 0; }

    /**
     * Returns the smoothed average, not the last measured frame.
     */
    public double lastFrameMs() { return frameMsAvg; }

    public double quality() { return quality; }

    /** Re-arm the pass-compile warnings. */
    public void resetCompileWarnings() { warnedCompile = false; warnedTornadoPass = false; }

    private VolumetricRenderer() {
    }

    public WeatherMap nearMap() {
        return near;
    }

    public WeatherMap farMap() {
        return far;
    }

    /**
     * Frees both weather maps, every render target and the UBO. The nulled target fields and UBO
     * make render allocate fresh ones on its next active frame.
     */
    public void close() {
        near.close();
        far.close();
        closeTargets();
        closeTornadoTargets();
        if (ubo != null) {
            ubo.close();
            ubo = null;
        }
    }

    /** Release the reduced-resolution tornado targets. */
    private void closeTornadoTargets() {
        // Views are closed before the textures they were made from. Together with the null
        // texture, the zeroed size makes the next ensureTornadoTargets call rebuild.
        if (tornColorV != null) tornColorV.close();
        if (tornDepthV != null) tornDepthV.close();
        if (tornColor != null) tornColor.close();
        if (tornDepth != null) tornDepth.close();
        tornColor = null;
        tornDepth = null;
        tornColorV = null;
        tornDepthV = null;
        tornW = 0;
        tornH = 0;
    }

    /** (Re)create the reduced-resolution tornado targets at the given size. */
    private void ensureTornadoTargets(int w, int h) {
        // Reuses the pair while the scaled size holds. For example, 1920×1080 at scale 0.5 keeps a
        // 960×540 pair until the scale or the window changes.
        if (tornColor != null && w == tornW && h == tornH) return;
        closeTornadoTargets();
        tornW = w;
        tornH = h;
        tornColor = target("tornado color", w, h);
        tornDepth = target("tornado depth", w, h);
        tornColorV = RenderSystem.getDevice().createTextureView(tornColor);
        tornDepthV = RenderSystem.getDevice().createTextureView(tornDepth);
    }

    private void closeTargets() {
        // Closes every view first, then every texture, skipping nulls so this can run before
        // anything was allocated.
        for (GpuTextureView v : new GpuTextureView[]{curColorV, curDepthV, histColorAV, histDepthAV, histColorBV, histDepthBV}) {
            if (v != null) v.close();
        }
        for (GpuTexture t : new GpuTexture[]{curColor, curDepth, histColorA, histDepthA, histColorB, histDepthB}) {
            if (t != null) t.close();
        }
        curColor = curDepth = histColorA = histDepthA = histColorB = histDepthB = null;
        curColorV = curDepthV = histColorAV = histDepthAV = histColorBV = histDepthBV = null;
        historyValid = false;
    }

    /**
     * Every low-resolution, history and tornado target, depth included, is created through here
     * with the same usage flags and the RGBA16_FLOAT format.
     */
    private GpuTexture target(String label, int w, int h) {
        return RenderSystem.getDevice().createTexture(
                () -> "dd " + label,
                12, // usage flags
                GpuFormat.RGBA16_FLOAT,
                w,
                h,
                1,
                1
        );
    }

    private void ensureTargets(int w, int h) {
        // Rebuilds all six targets only when the low-resolution size changes. A rebuild discards
        // the history.
        if (curColor != null && w == lowW && h == lowH) return;
        closeTargets();
        lowW = w;
        lowH = h;
        GpuDevice dev = RenderSystem.getDevice();
        curColor = target("cur color", w, h);
        curDepth = target("cur depth", w, h);
        histColorA = target("hist color a", w, h);
        histDepthA = target("hist depth a", w, h);
        histColorB = target("hist color b", w, h);
        histDepthB = target("hist depth b", w, h);
        curColorV = dev.createTextureView(curColor);
        curDepthV = dev.createTextureView(curDepth);
        histColorAV = dev.createTextureView(histColorA);
        histDepthAV = dev.createTextureView(histDepthA);
        histColorBV = dev.createTextureView(histColorB);
        histDepthBV = dev.createTextureView(histDepthB);
        historyValid = false; // never sample uninitialised history from a freshly allocated texture
    }

    /** True while this renderer replaces vanilla's cloud layer. */
    public static boolean replacesVanillaClouds() {
        // Depends only on whether client weather is active, not on whether the pipelines compiled
        // or the maps have data.
        return ClientWeather.INSTANCE.active();
    }

    /**
     * Per-frame entry point. Timing and quality adapt first, then the maps and tornado picks, then
     * the tornado-pass choice, target sizing, the UBO write and either the passes or the fallback.
     * The previous-frame state and the UBO rotation come last.
     */
    public void render(LevelRenderState state, Matrix4fc viewRotation) {
        ClientWeather w = ClientWeather.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing is recorded while there is no level or weather is inactive, frame timing
        // included. The first frame after resuming therefore measures the whole gap and counts as
        // a stall if that gap exceeds 250 ms.
        if (level == null || !w.active()) return;
        long now = System.nanoTime();
        // The first call only seeds lastFrameNanos. After that, each frame's wall-clock time
        // enters the 900-slot ring.
        if (lastFrameNanos != 0) {
            float frameMs = (float) ((now - lastFrameNanos) / 1e6);
            // A frame over 250 ms is a stall: the smoothed average freezes for 2.5 s after it.
            boolean stall = frameMs > 250f;
            if (stall) lastHitchNanos = now;
            frameTimes[frameTimeHead] = frameMs;
            frameTimeHead = (frameTimeHead + 1) % frameTimes.length;
            frameTimeCount = Math.min(frameTimes.length, frameTimeCount + 1);
        }
        lastFrameNanos = now;
        // Smoothed frame time from the game's fps counter.
        int fps = mc.getFps();
        // The average moves 2% of the way per frame toward 1000/fps. At 60 fps it settles near
        // 16.7 ms, and after a drop to 30 fps the first frame moves it from 16.7 to about 17.0 ms.
        if (fps > 0 && now - lastHitchNanos > 2_500_000_000L) {
            frameMsAvg += ((1000.0 / fps) - frameMsAvg) * 0.02;
        }

        adaptQuality();
        // fullResDistance still holds last frame's value here, because it is reset further down.
        // So the guard only tightens while the sharp tornado pass was active and the average is
        // above 17.33 ms: 0.004 per frame down to 0.6, which takes 100 frames from 1.0. It loosens
        // below 14.17 ms at half that rate.
        if (fullResDistance > 0 && frameMsAvg > 1000.0 / 60.0 * 1.04) {
            tornadoGuard = Math.max(0.6, tornadoGuard - 0.004);
        } else if (frameMsAvg < 1000.0 / 60.0 * 0.85) {
            tornadoGuard = Math.min(1.0, tornadoGuard + 0.002);
        }
        CameraRenderState cam = state.cameraRenderState;
        // Called with the frame's partial tick before the maps update and the tornadoes are
        // picked.
        w.updatePositions(level, state.worldPartialTicks);
        if (debugState < 1) {
            debugState = 1;
            DynamicDisasters.LOG.info(
                    "Weather renderer active ({} systems, {} tornadoes)",
                    w.systems().size(),
                    w.tornadoes().size()
            );
        }
        near.update(w, cam.pos.x, cam.pos.z);
        far.update(w, cam.pos.x, cam.pos.z);

        // Returns before any GPU work or UBO write while the noise textures or the far map are not
        // ready. The UBO ring is not rotated and frame is not incremented on these frames.
        if (!NoiseTextures.ready() || !far.hasData) {
            if (debugState < 2 && waitFrames++ % 600 == 0) {
                DynamicDisasters.LOG.info("Weather renderer waiting: noise {} far map {}", NoiseTextures.ready(), far.hasData);
            }
            return;
        }
        DDConfig.Client cfg = DDConfig.CLIENT;
        // A latched compile failure turns the volumetric path off for every later frame until
        // resetCompileWarnings, so the fallback renderer takes over.
        boolean volumetric = cfg.volumetrics.get() && !warnedCompile;
        CompiledRenderPipeline march = volumetric ? RenderSystem.getCompiledPipelineNullable(DDPipelines.MARCH) : null;
        CompiledRenderPipeline resolve = volumetric ? RenderSystem.getCompiledPipelineNullable(DDPipelines.RESOLVE) : null;
        CompiledRenderPipeline composite = volumetric ? RenderSystem.getCompiledPipelineNullable(DDPipelines.COMPOSITE) : null;
        // A null from any of the three pipelines latches warnedCompile. This frame still goes to
        // the fallback, because marching below needs all three.
        if (volumetric && (march == null || resolve == null || composite == null) && !warnedCompile) {
            warnedCompile = true;
            DynamicDisasters.LOG.error(
                    "Volumetric weather pipelines failed to compile; using the fallback renderer"
            );
        }

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        int fullW = main.width;
        int fullH = main.height;
        // For example, 1920×1080 with divisor 2 gives 518,400 pixels. The BALANCED budget of
        // 300,000 scales the divisor by √1.728 ≈ 1.31, to 2.63. Quality 1.0 leaves it there, and
        // quarter rounding gives 2.75, so the march runs at 698×392.
        double div = Math.max(1, cfg.resolutionDivisor.get());
        // CUSTOM never scales, since no pixel count exceeds Long.MAX_VALUE.
        long budget = switch (cfg.graphicsPreset.get()) {
            case LOW -> 180_000L;
            case BALANCED -> 300_000L;
            case HIGH -> 450_000L;
            case ULTRA -> 1_200_000L;
            case CUSTOM -> Long.MAX_VALUE;
        };
        double pixels = (double) fullW * fullH / (div * div);
        if (pixels > budget) div *= Math.sqrt(pixels / budget);
        // Adaptive quality raises the divisor as quality drops.
        div *= 1.0 + 0.9 * (1.0 - quality);
        // Round to quarter steps.
        div = Math.max(1.0, Math.round(div * 4.0) / 4.0);
        // Each side keeps a floor of 16 pixels whatever the divisor.
        int lw = Math.max(16, (int) (fullW / div));
        int lh = Math.max(16, (int) (fullH / div));
        if (ubo == null) {
            ubo = new MappableRingBuffer(() -> "dd frame UBO", 130 /* usage flags */, UBO_SIZE);
        }

        // Inverse of the view rotation.
        Matrix4f viewRotInv = new Matrix4f(viewRotation).invert();
        // Prefer the captured level projection over the camera's.
        Matrix4f viewProj = new Matrix4f((levelProjectionSeen ? LEVEL_PROJECTION : cam.projectionMatrix)).mul(viewRotation);
        // Picked before the tornado-pass decision because the coverage estimate uses these
        // tornadoes. The same list fills the UBO's tornado slots.
        List<TornadoState> detailed = pickTornadoes(w, cam.pos, cfg.maxDetailedTornadoes.get());
        // Sharp tornado pass: engage when a tornado is within the configured
        // detail distance plus a margin. Otherwise fullResDistance stays 0.
        fullResDistance = 0;
        tornadoScale = 1f;
        CompiledRenderPipeline tornadoPass = null;
        CompiledRenderPipeline tornadoUp = null;
        StormDetail detail = cfg.stormDetail.get();
        // The sharp pass needs the volumetric march and a detail level above STANDARD. It is
        // skipped for good once its pipelines were found missing.
        if (volumetric && march != null && detail != StormDetail.STANDARD
                && !warnedTornadoPass) {
            // ULTRA reaches 40% farther, and the nearness test adds another 150 blocks. With a
            // detail distance of 200, ULTRA engages within 430 blocks and the other non-STANDARD
            // levels within 350.
            double reach = cfg.detailDistance.get() * (detail == StormDetail.ULTRA ? 1.4 : 1.0);
            // This local hides the near weather-map field for the rest of the block.
            boolean near = tornadoNear(w, cam.pos, reach + 150);
            if (near) {
                if (detail == StormDetail.ULTRA) {
                    // Scale from quality, reduced further when a funnel covers much of the view.
                    tornadoScale = quality >= 0.92 ? 1f : (quality >= 0.7 ? 0.75f : 0.5f);
                    // Coverage is the wider funnel radius × 1.75 + 20, divided by horizontal
                    // distance and maximised over the detailed tornadoes. A top radius of 100 seen
                    // from 200 blocks gives 195/200 = 0.975, which is above 0.9 and forces 0.5.
                    // With no detailed tornado, coverage stays 0 and the quality scale stands.
                    double cover = 0;
                    for (TornadoState t : detailed) {
                        double dist = Math.max(1, Math.sqrt(t.distSq(cam.pos.x, cam.pos.z)));
                        cover = Math.max(cover, (Math.max(t.topRadius, t.coreRadius) * 1.75 + 20) / dist);
                    }
                    tornadoScale = Math.min(tornadoScale, cover > 0.9 ? 0.5f : (cover > 0.5 ? 0.75f : 1f));
                } else {
                    // Other detail levels always use a scaled pass.
                    tornadoScale = quality >= 0.7 ? 0.5f : 0.4f;
                    double cover = 0;
                    for (TornadoState t : detailed) {
                        double dist = Math.max(1, Math.sqrt(t.distSq(cam.pos.x, cam.pos.z)));
                        cover = Math.max(cover, (Math.max(t.topRadius, t.coreRadius) * 1.75 + 20) / dist);
                    }
                    // Here coverage can only lower 0.5 to 0.4. It never raises the quality-based
                    // 0.4.
                    tornadoScale = Math.min(tornadoScale, cover > 0.9 ? 0.4f : 0.5f);
                }
                // Frame-time guard shrinks the scale further under load (floor 0.3).
                tornadoScale = Math.max(0.3f, tornadoScale * (float) tornadoGuard);
                // Rounded to 0.05 steps after the guard: 0.75 × 0.83 = 0.6225 becomes 0.6, and 0.5
                // × 0.6 = 0.3 stays at the floor. Only an ULTRA scale of 1 with a guard of at
                // least 0.975 rounds back to 1.0 and takes the direct pass.
                tornadoScale = Math.max(0.3f, Math.round(tornadoScale * 20f) / 20f);
                // At 1.0 the pass writes the framebuffer directly with no upsample pass.
                if (tornadoScale >= 0.999f) {
                    tornadoPass = RenderSystem.getCompiledPipelineNullable(DDPipelines.TORNADO);
                } else {
                    tornadoPass = RenderSystem.getCompiledPipelineNullable(DDPipelines.TORNADO_SCALED);
                    tornadoUp = RenderSystem.getCompiledPipelineNullable(DDPipelines.TORNADO_UP);
                }
                // A missing pipeline latches the warning, drops the pass and resets the scale.
                // fullResDistance stays 0, so the UBO carries 0 for the sharp-pass distance.
                if (tornadoPass == null || (tornadoScale < 0.999f && tornadoUp == null)) {
                    warnedTornadoPass = true;
                    tornadoPass = null;
                    tornadoScale = 1f;
                    DynamicDisasters.LOG.error(
                            "The sharp tornado pass failed to compile; tornadoes use the low-resolution march"
                    );
                } else {
                    // fullResDistance becomes nonzero only here, taking the reach computed above.
                    // It is sent in the far-map row of the UBO.
                    fullResDistance = (float) reach;
                }
            }
        }
        // Detailed storm shapes only rasterise where a pass actually marches them.
        CloudShapes.shaderShapes = volumetric && march != null &&
                cfg.stormDetail.get() != StormDetail.STANDARD;
        // The low-resolution path needs all three pipelines. Anything less uses the fallback.
        boolean marching = volumetric && march != null && resolve != null && composite != null;
        // The targets are sized before the UBO is written, so a reset of the history reaches it.
        if (marching) ensureTargets(lw, lh);
        writeUbo(state, cam, viewRotInv, detailed, lw, lh, fullW, fullH, volumetric && march != null);

        if (marching) {
            if (debugState < 2) {
                debugState = 2;
                DynamicDisasters.LOG.info("Volumetric weather running at {}x{} (screen {}x{})", lw, lh, fullW, fullH);
            }
            renderVolumetric(main, march, resolve, composite, tornadoPass, tornadoUp);
        } else {
            // The fallback reads the same freshly written UBO. History is invalidated because the
            // low-resolution targets were not updated this frame.
            FallbackRenderer.INSTANCE.render(state, viewRotation, Objects.requireNonNull(ubo).currentBuffer(), near, far, detailed);
            historyValid = false;
        }
        // Updated after the passes, so the next writeUbo uploads this frame's matrix and position
        // as the previous ones.
        prevViewProj.set(viewProj);
        prevCam = cam.pos;

        frame++;
        // Rotated only after a completed frame. The early returns above leave the same buffer
        // current.
        Objects.requireNonNull(ubo).rotate();
    }

	/**
	 * Static hook that stores the projection used for level rendering. After the first call,
	 * render prefers it over the camera's projection, and only that first call logs.
	 */
	public static void setLevelProjection(Matrix4f projection) {
		if (!levelProjectionSeen)
			DynamicDisasters.LOG.info("Weather renderer follows the level projection (view bobbing)");

        LEVEL_PROJECTION.set(projection);
		levelProjectionSeen = true;
	}

    /** Adaptive quality: relax fast on slow frames, recover slowly on fast ones. */
    private void adaptQuality() {
        DDConfig.Client cfg = DDConfig.CLIENT;
        // Disabled adaptation pins quality at 1.0 every frame, so turning it back on starts from
        // full quality.
        if (!cfg.adaptiveQuality.get()) {
            quality = 1.0;
            return;
        }
        // Target FPS is floored at 20, so the target time is at most 50 ms. At 60 FPS the target
        // is 16.67 ms: quality drops 0.004 per frame above 18.67 ms, reaching the 0.4 floor from
        // 1.0 in 150 frames, and recovers 0.002 per frame below 15.0 ms.
        double targetMs = 1000.0 / Math.max(20, cfg.targetFps.get());
        if (frameMsAvg > targetMs * 1.12) quality = Math.max(0.4, quality - 0.004);
        else if (frameMsAvg < targetMs * 0.90) quality = Math.min(1.0, quality + 0.002);
    }

    /** Any tornado, active or fading, within the given horizontal distance of the camera. */
    private static boolean tornadoNear(ClientWeather w, net.minecraft.world.phys.Vec3 cam, double dist) {
        // Strict test on squared horizontal distance, over active and then fading tornadoes.
        // Unlike pickTornadoes, the cloud-distance limit does not apply here.
        for (TornadoState t : w.tornadoes()) {
            if (t.distSq(cam.x, cam.z) < dist * dist) return true;
        }
        for (TornadoState t : w.fadingTornadoes()) {
            if (t.distSq(cam.x, cam.z) < dist * dist) return true;
        }
        return false;
    }

    /**
     * Up to {@link #MAX_TORNADOES} tornadoes with detailed swirl, closest first,
     * hysteresis-damped so the picked set doesn't flicker.
     */
    private List<TornadoState> pickTornadoes(ClientWeather w, net.minecraft.world.phys.Vec3 cam, int max) {
        // Active and fading tornadoes compete for the same slots.
        List<TornadoState> list = new ArrayList<>(w.tornadoes());
        list.addAll(w.fadingTornadoes());
        // Never pick beyond the cloud distance.
        double maxDist = DDConfig.CLIENT.cloudDistance.get();
        list.removeIf(t -> t.distSq(cam.x, cam.z) > maxDist * maxDist);
        // A tornado picked last frame sorts by 0.5625 times its squared distance, as if it stood
        // at 0.75 of its real distance. One held at 100 blocks keeps its slot against a newcomer
        // until the newcomer comes closer than 75.
        list.sort(Comparator.comparingDouble(t ->
                t.distSq(cam.x, cam.z) * (lastPicked.contains(t.id) ? 0.5625 : 1)));
        // The effective cap is the smaller of the configured count and the six UBO slots.
        int n = Math.min(max, MAX_TORNADOES);
        // When the filtered list already fits, that list itself is returned.
        List<TornadoState> picked = list.size() > n ? new ArrayList<>(list.subList(0, n)) : list;
        // Replaced with this frame's picks. writeUbo later prunes the ground-height cache against
        // this set.
        lastPicked.clear();
        for (TornadoState t : picked) lastPicked.add(t.id);
        return picked;
    }

    /**
     * The ground height this tornado is drawn against, eased toward the median
     * of a ring of heightmap samples around its footprint.
     */
    private double drawnGround(ClientLevel level, TornadoState t, double dts) {
        // The ring radius is 0.6 × core radius clamped to 3..24 blocks, so a core of 20 samples 12
        // blocks out. Samples k = 0..7 sit every 45° on the ring and k = 8 at the centre. Any
        // sample in an unloaded chunk is skipped.
        double ring = Math.max(3, Math.min(24, t.coreRadius * 0.6));
        int n = 0;
        for (int k = 0; k < 9; k++) {
            double a = k * (Math.PI / 4);
            double r = (k == 8) ? 0 : ring;
            int bx = (int) Math.floor(t.x + Math.cos(a) * r);
            int bz = (int) Math.floor(t.z + Math.sin(a) * r);
            if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
            groundSamples[n++] = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }
        // Median of the loaded samples.
        double want = t.groundY;
        // With no loaded sample, the tornado's own groundY is the target. With an even count, the
        // upper of the two middle samples is taken.
        if (n > 0) {
            java.util.Arrays.sort(groundSamples, 0, n);
            want = groundSamples[n / 2];
        }
        // A tornado seen for the first time snaps to the target instead of easing in from zero.
        if (!groundSmooth.containsKey(t.id)) {
            groundSmooth.put(t.id, want);
            return want;
        }
        double g = groundSmooth.get(t.id);
        // Exponential easing with a 0.5 s time constant: a 0.05 s step covers 1 − e^−0.1 ≈ 9.5% of
        // the gap. dts is 0 on the first frame and whenever weather time stands still, which
        // freezes the value.
        g += (want - g) * (1 - Math.exp(-dts / 0.5));
        groundSmooth.put(t.id, g);
        return g;
    }

    /**
     * Records the march, resolve, composite and optional tornado passes on one command encoder in
     * that order, because each pass reads what the one before it wrote.
     */
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    private void renderVolumetric(RenderTarget main, CompiledRenderPipeline march, CompiledRenderPipeline resolve, CompiledRenderPipeline composite, @Nullable CompiledRenderPipeline tornadoPass, @Nullable CompiledRenderPipeline tornadoUp) {
        // Scene depth and history depth are read with nearest filtering so depths are never
        // blended. Colour history and the weather maps use linear filtering.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuBuffer frameUbo = Objects.requireNonNull(ubo).currentBuffer();
        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // The scene depth is bound to the march, the composite and both tornado passes.
        GpuTextureView depth = Objects.requireNonNull(main.getDepthTextureView());
        Vector4f zero = new Vector4f(0, 0, 0, 0); // transparent black

        // 1. March at low resolution.
        RenderPassDescriptor marchDesc = RenderPassDescriptor.builder(() -> "dd volumetric march")
                .withColorAttachment(Objects.requireNonNull(curColorV), Optional.of(zero))
                .withColorAttachment(Objects.requireNonNull(curDepthV), Optional.of(zero))
                .build();
        // Both march attachments start each frame cleared to transparent black.
        try (RenderPass pass = enc.createRenderPass(marchDesc)) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(march);
            pass.setUniform("DDFrame", frameUbo);
            pass.setUniform("DepthSampler", depth, nearest);
            pass.setUniform("WeatherNear", near.low(), linear);
            pass.setUniform("WeatherFar", far.low(), linear);
            pass.setUniform("WeatherHigh", far.high(), linear);
            pass.setUniform("NoiseShape", NoiseTextures.shape(), RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            pass.setUniform("NoiseDetail", NoiseTextures.detail(), RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            // Full-screen triangle.
            pass.draw(3, 1, 0, 0);
        }

        // 2. Temporal reconstruction into the history targets. History ping-pongs
        // between two textures so one is read while the other is written.
        GpuTextureView histInC = pingA ? histColorAV : histColorBV;
        GpuTextureView histInD = pingA ? histDepthAV : histDepthBV;
        GpuTextureView histOutC = pingA ? histColorBV : histColorAV;
        GpuTextureView histOutD = pingA ? histDepthBV : histDepthAV;
        RenderPassDescriptor resolveDesc = RenderPassDescriptor.builder(() -> "dd volumetric resolve")
                .withColorAttachment(Objects.requireNonNull(histOutC), Optional.of(zero))
                .withColorAttachment(Objects.requireNonNull(histOutD), Optional.of(zero))
                .build();
        try (RenderPass pass = enc.createRenderPass(resolveDesc)) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(resolve);
            pass.setUniform("DDFrame", frameUbo);
            pass.setUniform("CurColor", curColorV, nearest);
            pass.setUniform("CurDepth", curDepthV, nearest);
            pass.setUniform("HistColor", histInC, linear);
            pass.setUniform("HistDepth", histInD, nearest);
            pass.draw(3, 1, 0, 0);
        }
        // Set after the first resolve, so the next frame's writeUbo sends a nonzero temporal
        // weight.
        historyValid = true;

        // 3. Composite the new history into the main colour target.
        RenderPassDescriptor compDesc = RenderPassDescriptor.builder(() -> "dd volumetric composite")
                .withColorAttachment(Objects.requireNonNull(main.getColorTextureView()))
                .build();
        // Gives no clear colour and draws over the scene already in the main colour target. It
        // reads the history just written, not the raw march output.
        try (RenderPass pass = enc.createRenderPass(compDesc)) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(composite);
            pass.setUniform("DDFrame", frameUbo);
            pass.setUniform("VolColor", histOutC, nearest);
            pass.setUniform("VolDepth", histOutD, nearest);
            pass.setUniform("DepthSampler", depth, nearest);
            pass.setUniform("WeatherNear", near.low(), linear);
            pass.setUniform("WeatherFar", far.low(), linear);
            pass.setUniform("WeatherHigh", far.high(), linear);
            pass.draw(3, 1, 0, 0);
        }

        // Sharp tornado raymarch. At a reduced tornadoScale it renders into the
        // reduced targets, which the upsample pass composites; at 1.0 it writes
        // the framebuffer directly with no upsample.
        if (tornadoPass != null) {
            // tornadoUp is only non-null when render chose a scale below 0.999, so its presence
            // selects the reduced path.
            boolean scaled = tornadoUp != null;
            RenderPassDescriptor tornadoDesc;
            if (scaled) {
                // Size is the main size times tornadoScale, floored, with at least 16 per side.
                // For example, 1920×1080 at 0.35 gives 672×378.
                ensureTornadoTargets(
                        Math.max(16, (int) Math.floor(main.width * tornadoScale)),
                        Math.max(16, (int) Math.floor(main.height * tornadoScale)));
                tornadoDesc = RenderPassDescriptor.builder(() -> "dd tornado reduced resolution")
                        .withColorAttachment(Objects.requireNonNull(tornColorV), Optional.of(zero))
                        .withColorAttachment(Objects.requireNonNull(tornDepthV), Optional.of(zero))
                        .build();
            } else {
                tornadoDesc = RenderPassDescriptor.builder(() -> "dd tornado full resolution")
                        .withColorAttachment(Objects.requireNonNull(main.getColorTextureView()))
                        .build();
            }
            try (RenderPass pass = enc.createRenderPass(tornadoDesc)) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setPipeline(tornadoPass);
                pass.setUniform("DDFrame", frameUbo);
                pass.setUniform("DepthSampler", depth, nearest);
                // The low-res march result.
                pass.setUniform("VolColor", histOutC, linear);
                pass.setUniform("VolDepth", histOutD, linear);
                pass.setUniform("WeatherNear", near.low(), linear);
                pass.setUniform("WeatherFar", far.low(), linear);
                pass.setUniform("WeatherHigh", far.high(), linear);
                pass.setUniform("NoiseShape", NoiseTextures.shape(),
                        RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
                pass.setUniform("NoiseDetail", NoiseTextures.detail(),
                        RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
                pass.draw(3, 1, 0, 0);
            }
            // Upsample onto the main target; reduced-resolution path only.
            if (scaled) {
                RenderPassDescriptor upDesc = RenderPassDescriptor.builder(() -> "dd tornado upsample")
                        .withColorAttachment(Objects.requireNonNull(main.getColorTextureView()))
                        .build();
                // Composites the reduced tornado over the main colour target, also reading the
                // scene depth.
                try (RenderPass pass = enc.createRenderPass(upDesc)) {
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setPipeline(tornadoUp);
                    pass.setUniform("DDFrame", frameUbo);
                    pass.setUniform("TornColor", Objects.requireNonNull(tornColorV), nearest);
                    pass.setUniform("TornDepth", Objects.requireNonNull(tornDepthV), nearest);
                    pass.setUniform("DepthSampler", depth, nearest);
                    pass.draw(3, 1, 0, 0);
                }
            }
        }

        // Flipped after every pass has bound the current pair, so the next frame's resolve reads
        // what was written here.
        pingA = !pingA;
    }

    // ---- UBO --------------------------------------------------------------

    /** Wrap a world coordinate into a fixed period so it stays precise as a float. */
    private static double wrap(double v) {
        // Period of 2^20 blocks: wrap(1,100,000) = 51,424 and wrap(−10) = 1,048,566. Only x, z and
        // the cloud drift are wrapped; y is sent unwrapped.
        final double p = 1_048_576;
        return v - Math.floor(v / p) * p;
    }

    /**
     * Fills the frame UBO in a fixed row order. It also updates lastFog, the weather state's
     * daylight and flashes, lastPhaseSeconds, and the skin, storm, ground and wall-cloud caches,
     * so each call advances that state.
     */
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    private void writeUbo(
            LevelRenderState state,
            CameraRenderState cam,
            Matrix4f viewRotInv,
            List<TornadoState> detailed,
            int lw,
            int lh,
            int fullW,
            int fullH,
            boolean volumetric) {
        ClientWeather w = ClientWeather.INSTANCE;
        DDConfig.Client cfg = DDConfig.CLIENT;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = Objects.requireNonNull(mc.level);
        Vec3 c = cam.pos;
        double time = w.time();
        double seconds = time / 20.0;
        // Light comes from the sun by day and from the moon at night.
        float sunAngle = state.skyRenderState.sunAngle;
        float moonAngle = state.skyRenderState.moonAngle;
        // Both directions lie in the x–y plane, taken from the sky angle. Day fades in as the
        // sun's height goes from −0.12 to 0.20, and moonlight is weighted by (1 − day) so it
        // vanishes in daylight.
        Vector3f sunDir = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0).normalize();
        Vector3f moonDir = new Vector3f((float) -Math.sin(moonAngle), (float) Math.cos(moonAngle), 0).normalize();
        float day = (float) Noise.smoothstep(-0.12, 0.20, sunDir.y);
        float moon = (float) Noise.smoothstep(-0.05, 0.25, moonDir.y) * (1 - day);
        // The moon direction is used only when day is at most 0.02 and moon is at least 0.02.
        // Otherwise the sun direction is kept, even when the sun is below the horizon.
        Vector3f lightDir = day > 0.02f || moon < 0.02f ? sunDir : moonDir;
        // Warm the light colour as the light source gets low.
        float lightY = Math.max(0, lightDir.y);
        float warm = (float) Noise.smoothstep(0.0, 0.45, lightY);
        // A high light gives (1, 0.97, 0.92) and a light at the horizon gives (1, 0.52, 0.28),
        // both scaled by 1.75 × day.
        Vector3f sunColor = new Vector3f(1.0f, 0.52f + 0.45f * warm, 0.28f + 0.64f * warm).mul(1.75f * Math.max(day, 0f));
        // An eclipse dims the sunlight.
        sunColor.mul(1 - 0.9f * SkyEvents.clientEclipse);
        // At night the light is a dim slate blue scaled by the moon.
        if (day < 0.02f) {
            // Replaces the daytime colour and the eclipse dimming outright, so night light depends
            // only on the moon factor.
            sunColor.set(0.16f, 0.19f, 0.26f).mul(moon);
        }
        Vector3fc sky = state.skyRenderState.skyColor;
        Vector4f fog = cam.fogData.color;
        // Exposed for other callers. It is refreshed whether or not the volumetric path runs.
        lastFog.set(fog);
        float darkness = w.localDarkness;
        // Whether clip-space depth runs 0..1 on this device.
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        // Adaptive quality shortens the marches.
        double fQ = quality;
        // Steps scale with quality but never fall below 12, so 64 configured cloud steps at
        // quality 0.5 give 32. Tornado steps also scale by the detail level's step factor.
        int cloudSteps = (int) Math.max(12, cfg.cloudSteps.get() * fQ);
        StormDetail detail = cfg.stormDetail.get();
        int tornadoSteps = (int) Math.max(12, cfg.tornadoSteps.get() * fQ * detail.steps);
        // Light steps change in one jump: below quality 0.7 they are cut to 60% and rounded, so 6
        // becomes 4, with a floor of 1.
        int lightSteps = Math.max(1, (int) Math.round(cfg.lightSteps.get()
                * (quality < 0.7 ? 0.6 : 1.0)));

        // Each putVec4 below appends one 16-byte row in order. The call order is therefore the
        // DDFrame block layout and has to agree with the shaders and with UBO_SIZE.
        try (GpuBufferSlice.MappedView view = Objects.requireNonNull(ubo).currentBuffer().map(false, true)) {
            Std140Builder b = Std140Builder.intoBuffer(view.data());

            b.putMat4f(viewRotInv);
            // Last frame's view-projection plus the camera motion since then.
            b.putMat4f(prevViewProj);
            // Previous minus current camera position in blocks, paired with the previous
            // view-projection above.
            b.putVec4((float) (prevCam.x - c.x), (float) (prevCam.y - c.y), (float) (prevCam.z - c.z), 0);
            // Wrapped camera position and looping time.
            b.putVec4((float) wrap(c.x), (float) c.y, (float) wrap(c.z), (float) (seconds % 100000));
            b.putVec4(lightDir.x, lightDir.y, lightDir.z, Math.max(day, moon * 0.25f));
            b.putVec4(sunColor.x, sunColor.y, sunColor.z, moon);
            b.putVec4(sky.x(), sky.y(), sky.z(), darkness);
            b.putVec4(fog.x, fog.y, fog.z, (float) c.y);
            // The step counts and the frame index are sent as floats in one row.
            b.putVec4(cloudSteps, tornadoSteps, lightSteps, frame % 1024);
            b.putVec4(
                    cfg.cloudDistance.get(),
                    cfg.detailDistance.get(),
                    zeroToOne ? 1 : 0,
                    detailed.size()
            );
            // Near and far weather map placement.
            b.putVec4(
                    (float) (near.originX - c.x),
                    (float) (near.originZ - c.z),
                    (float) near.sizeBlocks(),
                    detail.ordinal()
            );
            // The .w component carries fullResDistance, which is 0 whenever the sharp tornado pass
            // is not used this frame.
            b.putVec4(
                    (float) (far.originX - c.x),
                    (float) (far.originZ - c.z),
                    (float) far.sizeBlocks(),
                    fullResDistance
            );
            b.putVec4(w.cloudiness, w.cumulusBase, w.cumulusTop, cfg.cloudShadows.get() ? 1 : 0);
            // Cloud-layer scroll; .z = precipitation strength, .w unused.
            b.putVec4(
                    (float) wrap(w.cloudDriftX),
                    (float) wrap(w.cloudDriftZ),
                    w.localPrecip,
                    0
            );
            // This frame's two flash slots, then the target sizes.
            w.daylight = day;
            // Daylight is handed to the weather state before its flashes for this frame are
            // computed. Only the first two flashes are uploaded.
            w.frameFlashes(state.worldPartialTicks);
            putFlash(b, w.flashes[0], c);
            putFlash(b, w.flashes[1], c);
            b.putVec4(lw, lh, fullW, fullH);
            // Sandstorms are taken in system-list order, not by distance, up to four whose centre
            // lies within the cloud distance plus their radius.
            List<SystemState> dust = new ArrayList<>();
            for (SystemState s : w.systems()) {
                if (s.kind == SystemKind.SANDSTORM
                        && dust.size() < 4
                        && s.distSq(
                        c.x,
                        c.z
                ) < Math.pow(cfg.cloudDistance.get() + s.radius, 2)) dust.add(s);
            }
            // Temporal blend weight; 0 until the history is valid.
            float temporal = cfg.temporalReuse.get() && historyValid ? 0.88f : 0f;
            // The temporal weight is 0.88 only while reuse is enabled and an earlier resolve has
            // written history. The row also carries the reduce-flashes flag, a constant 1 and the
            // sandstorm count.
            b.putVec4(temporal, cfg.reduceFlashes.get() ? 1 : 0, 1, dust.size());
            // Phase step since the last frame, clamped to 0.25 s.
            double dtr = Double.isNaN(lastPhaseSeconds)
                    ? 0 : Noise.clamp(seconds - lastPhaseSeconds, 0, 0.25);
            lastPhaseSeconds = seconds;
            // Clearing resets every tornado's skin phase at once. Since at most six tornadoes are
            // drawn per frame, this only happens after many distinct ids have passed through.
            if (skinPhase.size() > 64) skinPhase.clear();
            // Tornado rows, six slots per block: [0] position + core radius,
            // [6] anchor + height + top radius, [12] wind, condensation, dust, rain wrap,
            // [18] rotation, subvortices, seed, debris, [24] bounds, breakup, phase, water,
            // [30] spin, dust index, wall cloud, rope.
            float[][] tor = new float[36][4];
            float[][] skin = new float[6][4];   // skin phases, kind, burn
            float[][] sub = new float[36][4];   // camera-relative sub-vortices
            float[][] life = new float[6][4];   // formed, ground funnel radius, collapse breakup
            // 96 floats, sent as 24 rows with two nodes per row. Tornado i owns floats i×16 to
            // i×16+15.
            float[] line = new float[MAX_TORNADOES * 8 * 2]; // funnel nodes, 8 (x, z) per tornado
            float[] nodes = new float[16];
            double[] xs = new double[MAX_SUB], zs = new double[MAX_SUB];
            for (int i = 0; i < detailed.size(); i++) {
                TornadoState t = detailed.get(i);
                // Uses the clamped phase step, so the ground eases by weather time.
                double ground = drawnGround(level, t, dtr);
                // Column height from the drawn ground to the cloud base, at least 20.
                double height = Math.max(20.0, t.cloudBaseY - ground);
                tor[i] = new float[]{
                        (float) (t.x - c.x), (float) (ground - c.y), (float) (t.z - c.z),
                        Math.max(1f, t.coreRadius)
                };
                // A rotating supercell parent draws its own wall cloud.
                float wall = t.wallCloud();
                if (volumetric && detail != StormDetail.STANDARD) {
                    for (SystemState s : w.systems()) {
                        if (s.id != t.parent || s.kind != SystemKind.STORM_CELL ||
                                s.cellType != CellType.SUPERCELL || s.rotation <= 0.08f) continue;
                        wall = 0;
                        break;
                    }
                }
                // A forming tornado (phase 0) widens its top from 40% to 100% of topRadius as
                // formFrac grows, so halfway formed gives 0.7 × topRadius.
                float top = t.topRadius * (float) (0.4 + 0.6 * (t.phase == 0 ? t.formFrac() : 1.0));
                // Bounding circle around the funnel's node offsets.
                TornadoShape.nodes(t, time, nodes);
                // The bounds start at 0, so the box always contains the base offset as well as all
                // eight nodes. Nodes spanning x −10..30 and z 0..20 give an anchor of (10, 10) and
                // a radius of hypot(40, 20)/2 × 1.12 + 2 ≈ 27.0.
                float lx = 0, lz = 0, hx = 0, hz = 0;
                for (int k = 0; k < 8; k++) {
                    lx = Math.min(lx, nodes[k * 2]);
                    hx = Math.max(hx, nodes[k * 2]);
                    lz = Math.min(lz, nodes[k * 2 + 1]);
                    hz = Math.max(hz, nodes[k * 2 + 1]);
                }
                float anchorX = (lx + hx) * 0.5f;
                float anchorZ = (lz + hz) * 0.5f;
                float boxR = (float) Math.hypot(hx - lx, hz - lz) * 0.5f * 1.12f + 2f;
                System.arraycopy(nodes, 0, line, i * 16, 16);
                tor[6 + i] = new float[]{anchorX, (float) height, anchorZ, Math.max(top, t.coreRadius)};
                // Wind is normalised against 110: 55 gives 0.5, and anything above 110 saturates
                // at 1.
                tor[12 + i] = new float[]{
                        (float) Noise.clamp(t.maxWind / 110.0, 0, 1), t.condensation, t.dust, t.rainWrap
                };
                // The rotation sign is negated, as it is for turning storms. Bits 40–55 of the
                // seed become a fraction in 0..1.
                tor[18 + i] = new float[]{
                        -t.rotSign, Math.min(MAX_SUB, t.subvortices),
                        (t.seed >>> 40 & 0xFFFFL) / 65535f, t.debris
                };
                tor[24 + i] = new float[]{boxR, t.breakup, t.phase, t.overWater ? 1f : 0f};
                // Angular spin from wind over core radius, capped.
                float spin = (float) Math.min(6.0, t.maxWind / Math.max(1.5, t.coreRadius) * 0.35);
                tor[30 + i] = new float[]{spin, dustIndex(level, t), wall, t.rope};
                double[] ph = skinPhase.computeIfAbsent(t.id, k -> new double[2]);
                // The unit is the mean circumference split into 64 steps, with floors: a core of
                // 20 and a top of 60 give 40 × 2π / 64 ≈ 3.93. The spin phase wraps at 2π. The
                // scroll advances (2 + 0.06 × wind)/unit per second, about 1.27 for a wind of 50,
                // and wraps at 64.
                double unit = Math.max(0.9, Math.max(1.2, 0.5 * (t.coreRadius + Math.max(top, t.coreRadius))) * 2 * Math.PI / 64.0);
                ph[0] = (ph[0] + spin * 0.8 * dtr) % (2 * Math.PI);
                ph[1] = (ph[1] + (2.0 + 0.06 * t.maxWind) / unit * dtr) % 64.0;
                skin[i] = new float[]{(float) ph[0], (float) ph[1], t.kind, t.burn};
                boolean forming = t.phase == 0;
                // formed ramps from 0 to 1 as formFrac goes from 0.6 to 0.97. The ground radius
                // grows from 45% to 85% of targetRadius but never below the current core radius.
                float formed = forming ? (float) Noise.smoothstep(0.6, 0.97, t.formFrac()) : 1.0f;
                float groundRadius = forming
                        ? Math.max(t.coreRadius, t.targetRadius * (0.45f + 0.40f * (float) t.formFrac()))
                        : t.coreRadius;
                // Breakup is passed only while collapsing (phase 3); the .w component is 0.
                life[i] = new float[]{formed, groundRadius, t.phase == 3 ? t.breakup : 0.0f, 0.0f};
                // Sub-vortex rows are camera-relative, with y 0 and a shared radius. Only the
                // first MAX_SUB of the returned count are written, at rows i × 6 + j.
                int n = Fields.subvortices(t, time, xs, zs);
                float rs = (float) Fields.subvortexRadius(t);
                for (int j = 0; j < n && j < MAX_SUB; j++) {
                    sub[i * MAX_SUB + j] = new float[]{(float) (xs[j] - c.x), 0, (float) (zs[j] - c.z), rs};
                }
            }
            for (float[] v : tor) {
                b.putVec4(v[0], v[1], v[2], v[3]);
            }
            for (float[] v : sub) {
                b.putVec4(v[0], v[1], v[2], v[3]);
            }
            // Funnel nodes, two per vec4.
            for (int k = 0; k < line.length; k += 4) {
                b.putVec4(line[k], line[k + 1], line[k + 2], line[k + 3]);
            }
            // Dust storms: .xy camera-relative origin, .z radius, .w intensity.
            for (int i = 0; i < MAX_VORTEX; i++) {
                if (i < dust.size()) {
                    SystemState s = dust.get(i);
                    b.putVec4((float) (s.x - c.x), (float) (s.z - c.z), s.radius, s.intensity);
                } else {
                    b.putVec4(0, 0, 0, 0);
                }
            }
            // Dust storms: .x p2, .y camera-relative cloud base, .zw direction.
            for (int i = 0; i < MAX_VORTEX; i++) {
                if (i < dust.size()) {
                    SystemState s = dust.get(i);
                    b.putVec4(s.p2, (float) (s.cloudBase - c.y), s.dirX, s.dirZ);
                } else {
                    b.putVec4(0, 0, 0, 0);
                }
            }
            // Turning storms: meso rotation and tropical cyclones.
            float[][] turning = volumetric && detail != StormDetail.STANDARD
                    ? turningStorms(w, c, cfg.cloudDistance.get(), time, level.getSeaLevel(), dtr)
                    : new float[0][];
            // Turning-storm count, looping time and the tornado pass scale.
            b.putVec4(turning.length / 4, (float) (seconds % 512.0), tornadoScale, 0);
            // Mean of the shape noise.
            float[] mean = NoiseTextures.shapeMean();
            b.putVec4(mean[0], mean[1], mean[2], mean[3]);
            // Turning-storm rows are split: parts 0–2 for all four slots come before the six skin
            // rows, and part 3 comes after them.
            putVortexRows(b, turning, 0, 3);
            for (float[] v : skin) {
                b.putVec4(v[0], v[1], v[2], v[3]);
            }
            putVortexRows(b, turning, 3, 4);
            // Combined slab of both weather maps; -1 in .x marks rain.
            float[] fs = far.slab, ns = near.hasData ? near.slab : fs;
            // Without near data, the far slab stands in for both maps. The two are combined by
            // minimum in .x and .z and maximum in .y and .w, and a positive value at index 4 in
            // either replaces .x with −1.
            boolean raining = fs[4] > 0 || ns[4] > 0;
            b.putVec4(
                    raining ? -1
                            : Math.min(fs[0], ns[0]),
                    Math.max(fs[1], ns[1]),
                    Math.min(fs[2], ns[2]),
                    Math.max(fs[3], ns[3])
            );
            // The life rows close the layout, after the slab.
            for (float[] v : life) {
                b.putVec4(v[0], v[1], v[2], v[3]);
            }
            // Drop ground entries for tornadoes that left the detailed set.
            if (groundSmooth.size() > 32) {
                // Pruned against lastPicked, which holds this frame's detailed tornadoes. Once the
                // cache passes 32 entries, only the current set keeps its smoothed ground.
                groundSmooth.keySet().retainAll(lastPicked);
            }
        }
    }

    /** Write the given row parts of the four turning-storm slots, zero-filled past the list. */
    private static void putVortexRows(Std140Builder b, float[][] turning, int fromPart, int toPart) {
        // Rows go part-major: part 0 for storms 0–3, then part 1 for storms 0–3, and so on. A slot
        // is a zero row when the list holds fewer storms.
        for (int part = fromPart; part < toPart; part++) {
            for (int i = 0; i < 4; i++) {
                if (i * 4 + part < turning.length) {
                    float[] v = turning[i * 4 + part];
                    b.putVec4(v[0], v[1], v[2], v[3]);
                } else {
                    b.putVec4(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Up to four turning systems for the UBO — rotating supercells and tropical
     * cyclones, closest first, four rows each.
     */
    private float[][] turningStorms(ClientWeather w, Vec3 c, double maxDist, double time, float seaLevel, double dts) {
        // Candidates are rotating supercells (rotation above 0.08) and every tropical cyclone. A
        // cyclone's reach uses the larger of its radius and length.
        List<SystemState> list = new ArrayList<>();
        for (SystemState s : w.systems()) {
            boolean meso = s.kind == SystemKind.STORM_CELL && s.cellType == CellType.SUPERCELL && s.rotation > 0.08f;
            boolean cyclone = s.kind == SystemKind.TROPICAL_CYCLONE;
            double reach = maxDist + (cyclone ? Math.max(s.radius, s.length) : s.radius);
            if (!(meso || cyclone) || s.distSq(c.x, c.z) >= reach * reach) continue;
            list.add(s);
        }
        // Sorted by distance from the camera to the storm centre, then cut to the four nearest.
        list.sort(java.util.Comparator.comparingDouble(s -> s.distSq(c.x, c.z)));
        int n = Math.min(MAX_VORTEX, list.size());
        // Keep the per-storm caches bounded.
        if (wallCloudAt.size() > 64) wallCloudAt.clear();
        if (stormPhase.size() > 64) stormPhase.clear();
        // Four rows per storm at index i × 4 + part, so turning.length / 4 is the storm count sent
        // to the UBO.
        float[][] out = new float[n * 4][];
        for (int i = 0; i < n; i++) {
            SystemState s = list.get(i);
            // Same 16-bit seed fraction as the tornado rows.
            float seed = (s.seed >>> 40 & 0xFFFFL) / 65535f;
            double[] ph = stormPhase.computeIfAbsent(s.id, k -> new double[3]);
            if (s.kind != SystemKind.TROPICAL_CYCLONE) {
                // Anchor at the mesocyclone, or at the top of the parent's funnel when one is down.
                double mx = Fields.worldX(s, Fields.mesoF(s), Fields.mesoS(s));
                double mz = Fields.worldZ(s, Fields.mesoF(s), Fields.mesoS(s));
                double funnelTop = 0;
                for (TornadoState t : w.tornadoes()) {
                    if (t.parent != s.id || t.satelliteOf >= 0 || t.phase == 3) continue;
                    double[] top = new double[2];
                    TornadoShape.offset(t, time, 1.0, top);
                    mx = t.x + top[0];
                    mz = t.z + top[1];
                    funnelTop = Math.max(t.topRadius, t.coreRadius);
                    break;
                }
                // Ease the wall-cloud anchor; snap when it is unset or more than 400 blocks off.
                double[] at = wallCloudAt.computeIfAbsent(s.id, k -> new double[]{Double.NaN, 0});
                // An unset anchor, or a jump of more than 400 blocks, snaps. Otherwise the anchor
                // moves 4% of the gap per call, so the easing speed follows frame rate rather than
                // time.
                if (Double.isNaN(at[0]) || Math.hypot(at[0] - mx, at[1] - mz) > 400.0) {
                    at[0] = mx;
                    at[1] = mz;
                } else {
                    at[0] += (mx - at[0]) * 0.04;
                    at[1] += (mz - at[1]) * 0.04;
                }
                mx = at[0];
                mz = at[1];
                // Unit direction from the anchor to the storm centre.
                double tx = s.x - mx, tz = s.z - mz;
                // The length is floored at 0.001 blocks, so a centre on the anchor cannot divide
                // by zero.
                double tl = Math.max(0.001, Math.hypot(tx, tz));
                // The rate grows from 0.07 to 0.29 as rotation goes from 0 to 1, and is signed by
                // the negated rotation sign. Core, bands and scud then advance at 1, 0.45 and 1.8
                // times it.
                float rate = 0.07f + 0.22f * Math.min(1.0f, s.rotation);
                float signed = -s.rotSign * rate;
                advance(ph, signed, 1.0, 0.45, 1.8, dts);
                // Row 0 holds the camera-relative anchor, the cloud base and a radius: 0.11 ×
                // storm radius or twice the funnel top, whichever is larger. The .z of row 1 is 0
                // for a supercell and 1 for a cyclone.
                out[i * 4 + 0] = new float[]{
                        (float) (mx - c.x), s.cloudBase, (float) (mz - c.z),
                        (float) Math.max(0.11f * s.radius, 2.0 * funnelTop)
                };
                out[i * 4 + 1] = new float[]{
                        signed, s.radius * 0.8f,
                        0f, Math.min(1.0f, s.rotation)
                };
                out[i * 4 + 2] = new float[]{
                        (float) (tx / tl), (float) (tz / tl), 22f, seed
                };
                out[i * 4 + 3] = new float[]{(float) ph[0], (float) ph[1], (float) ph[2], 0};
            } else {
                // rmw is p1 with a floor of 20. Organisation ramps as p3 goes from 17 to 37, so p3
                // 27 gives 0.5. The rate is 0.045 + 0.075 × clamp(p3/60), e.g. 0.0825 at p3 30,
                // with bands and scud at 0.55 and 3.0 times the core.
                double rmw = Math.max(20f, s.p1);
                float organised = (float) Noise.clamp((s.p3 - 17.0f) / 20.0, 0, 1);
                float rate = (float) (0.045 + 0.075 * Noise.clamp(s.p3 / 60.0, 0, 1));
                float signed = -s.rotSign * rate;
                advance(ph, signed, 1.0, 0.55, 3.0, dts);
                // Cyclone rows hold the centre at a fixed height of 125, the larger of radius and
                // length, max(8, p2), the cloud top and the level's sea level.
                out[i * 4 + 0] = new float[]{
                        (float) (s.x - c.x), 125f, (float) (s.z - c.z), (float) rmw
                };
                out[i * 4 + 1] = new float[]{
                        signed, Math.max(s.radius, s.length), 1f, organised
                };
                out[i * 4 + 2] = new float[]{
                        Math.max(8f, s.p2), s.cloudTop, seaLevel, seed
                };
                out[i * 4 + 3] = new float[]{(float) ph[0], (float) ph[1], (float) ph[2], 0};
            }
        }
        return out;
    }

    /** Advance the three storm phases (core, bands, scud) by dt at their relative rates. */
    private static void advance(double[] ph, double rate, double core, double bands, double scud, double dts) {
        double tau = 2 * Math.PI;
        // Java's remainder keeps the sign of its left operand, so the phases lie in (−2π, 2π) and
        // turn negative under a negative rate.
        ph[0] = (ph[0] + rate * core * dts) % tau;
        ph[1] = (ph[1] + rate * bands * dts) % tau;
        ph[2] = (ph[2] + rate * scud * dts) % tau;
    }

    /** One flash slot: camera-relative position and f[3], all zero when inactive. */
    private static void putFlash(Std140Builder b, double[] f, Vec3 c) {
        // A flash is written only when both f[4] and f[3] are positive. Otherwise the slot is a
        // zero row.
        if (f[4] > 0 && f[3] > 0) {
            b.putVec4((float) (f[0] - c.x), (float) (f[1] - c.y), (float) (f[2] - c.z), (float) f[3]);
        } else {
            b.putVec4(0, 0, 0, 0);
        }
    }

    /**
     * Dust palette index: 0 default, 1 desert/beach, 2 badlands, 3 cold biomes, 4 over water.
     */
    private static float dustIndex(ClientLevel level, TornadoState t) {
        // The checks run in order, so water beats everything and badlands beats the desert and
        // beach tests. The biome is sampled at the tornado's reported groundY, not at the smoothed
        // drawn ground.
        if (t.overWater) return 4;
        Holder<Biome> biome = level.getBiome(BlockPos.containing(t.x, t.groundY, t.z));
        if (biome.is(BiomeTags.IS_BADLANDS)) return 2;
        if (biome.is(Biomes.DESERT) || biome.is(BiomeTags.IS_BEACH)) return 1;
        // A base temperature below 0.15 counts as cold, for any biome not matched above.
        if (biome.value().getBaseTemperature() < 0.15f) return 3;
        return 0;
    }
}
