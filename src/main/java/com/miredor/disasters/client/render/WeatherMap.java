/*
 * Bakes a square grid of cloud and precipitation data around the camera on a background thread and
 * uploads it to one or two GPU textures. The render thread calls update each frame. It first
 * adopts a finished bake by writing its bytes to the textures and publishing the bake's origin and
 * slab heights. Then, if no bake is running and the refresh interval has passed, it snapshots the
 * client weather and queues a new bake on the shared worker. The worker reads only that copied
 * snapshot, and close releases the textures so later calls recreate them.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;

/**
 * One world-anchored data texture covering the camera: low (and optionally high) cloud layers
 * plus precipitation, baked CPU-side on a worker thread from a snapshot of the client weather
 * and uploaded to one or two RGBA8 textures.
 */
public final class WeatherMap {
    /**
     * Each texture holds SIZE * SIZE * 4 bytes, one RGBA quad per texel, in row-major order.
     */
    public static final int SIZE = 256; // texels per side

    /**
     * One daemon thread is shared by every WeatherMap, so bakes from all maps run one at a time in
     * submission order and never keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DynamicDisasters weather map");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private final String name;
    private final int blocksPerTexel;
    private final boolean withHigh;
    private final long refreshMillis;

    private @Nullable GpuTexture lowTex;
    private @Nullable GpuTexture highTex;
    private @Nullable GpuTextureView lowView;
    private @Nullable GpuTextureView highView;

    /**
     * Non-null while a bake is in flight; update starts no second bake for this map until this one
     * is adopted.
     */
    private @Nullable CompletableFuture<Result> building;
    /**
     * Starts at zero, so the first update begins a bake immediately for any realistic refresh
     * interval.
     */
    private long lastStart;

    /**
     * World position of the corner of texel (0,0) for the data currently uploaded; it changes only
     * when a bake is adopted, so it always matches the texture contents.
     */
    public double originX;
    public double originZ;
    public boolean hasData;

    private record Result(double originX, double originZ, byte[] low, byte @Nullable [] high, float[] slab) {}

    /** Cloud slab heights (blocks) baked into the current texture data:
     *  {min low cloud base, max low cloud top, min anvil base, max anvil top, any precipitation}. */
    public float[] slab = {9999f, 0f, 9999f, 0f, 0f};

    public WeatherMap(String name, int blocksPerTexel, boolean withHigh, long refreshMillis) {
        this.name = name;
        this.blocksPerTexel = blocksPerTexel;
        this.withHigh = withHigh;
        this.refreshMillis = refreshMillis;
    }

    public double sizeBlocks() {
        return SIZE * (double) blocksPerTexel;
    }

    public GpuTextureView low() {
        ensureTextures();
        return Objects.requireNonNull(lowView);
    }

    /**
     * Without a high layer this returns the low view, so callers always get a valid texture.
     */
    public GpuTextureView high() {
        ensureTextures();
        return Objects.requireNonNull(withHigh ? highView : lowView);
    }

    /**
     * Called from low, high and update so textures exist before any use; the zero-filled uploads
     * mean zero coverage and precipitation until the first bake arrives.
     */
    private void ensureTextures() {
        if (lowTex == null) {
            int usage = 5;
            lowTex = RenderSystem.getDevice().createTexture(() -> "dd weather " + name, usage, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1);
            lowView = RenderSystem.getDevice().createTextureView(lowTex);
            // neutral until the first bake lands
            NoiseTextures.write(lowTex, new byte[SIZE * SIZE * 4], SIZE, SIZE);
            if (withHigh) {
                highTex = RenderSystem.getDevice().createTexture(() -> "dd weather high " + name, usage, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1);
                highView = RenderSystem.getDevice().createTextureView(highTex);
                NoiseTextures.write(highTex, new byte[SIZE * SIZE * 4], SIZE, SIZE);
            }
        }
    }

    public void update(ClientWeather weather, double camX, double camZ) {
        ensureTextures();
        // adopt a finished bake
        if (building != null && building.isDone()) {
            // isDone was checked, so join does not block the render thread here.
            Result r = building.join();
            building = null;
            NoiseTextures.write(Objects.requireNonNull(lowTex), r.low, SIZE, SIZE);
            if (withHigh && r.high != null) NoiseTextures.write(Objects.requireNonNull(highTex), r.high, SIZE, SIZE);
            originX = r.originX;
            originZ = r.originZ;
            slab = r.slab;
            hasData = true;
        }
        long now = System.currentTimeMillis();
        // The interval is measured from the start of the previous bake, not from its completion.
        if (building == null && now - lastStart >= refreshMillis) {
            lastStart = now;
            // origin snapped to a 4-texel grid around the camera
            double snap = blocksPerTexel * 4.0;
            // With 16 blocks per texel, snap is 64 and sizeBlocks is 4096; for camX 1000,
            // floor((1000 - 2048) / 64) = -17 gives ox = -1088. The camera stays near the centre
            // while texel positions stay on a fixed grid between bakes.
            double ox = Math.floor((camX - sizeBlocks() / 2) / snap) * snap;
            double oz = Math.floor((camZ - sizeBlocks() / 2) / snap) * snap;
            // The snapshot is taken here on the render thread; the worker lambda captures only it,
            // ox, oz and this.
            Snapshot snapshot = Snapshot.of(weather);
            building = CompletableFuture.supplyAsync(() -> build(snapshot, ox, oz), WORKER);
        }
    }

    /**
     * After this, a later low, high or update call recreates fresh zero-filled textures.
     */
    public void close() {
        if (lowView != null) lowView.close();
        if (lowTex != null) lowTex.close();
        if (highView != null) highView.close();
        if (highTex != null) highTex.close();
        lowTex = null;
        highTex = null;
        lowView = null;
        highView = null;
        hasData = false;
    }

    /** Detached snapshot so the worker never touches live lists. */
    record Snapshot(List<SystemState> systems, double time, long seed, float cloudiness, float cuBase, float cuTop)
            implements WeatherView {
        /**
         * Copies every system field by field into new objects, so mutations of the live list
         * during a bake cannot reach the worker. The snapshot reports no tornadoes and zero
         * background wind.
         */
        static Snapshot of(ClientWeather w) {
            List<SystemState> copy = new ArrayList<>(w.systems().size());
            for (SystemState s : w.systems()) {
                SystemState c = new SystemState();
                c.id = s.id; c.kind = s.kind; c.cellType = s.cellType; c.seed = s.seed;
                c.x = s.x; c.z = s.z; c.radius = s.radius; c.intensity = s.intensity; c.peak = s.peak;
                c.age = s.age; c.lifetime = s.lifetime; c.cloudBase = s.cloudBase; c.cloudTop = s.cloudTop;
                c.precip = s.precip; c.hail = s.hail; c.rotation = s.rotation; c.rotSign = s.rotSign;
                c.dirX = s.dirX; c.dirZ = s.dirZ; c.length = s.length; c.p1 = s.p1; c.p2 = s.p2;
                c.p3 = s.p3; c.p4 = s.p4; c.flags = s.flags; c.stage = s.stage;
                copy.add(c);
            }
            return new Snapshot(copy, w.time(), w.seed(), w.cloudiness, w.cumulusBase, w.cumulusTop);
        }

        @Override public List<TornadoState> tornadoes() { return List.of(); }
        @Override public double backgroundU(double x, double z) { return 0; }
        @Override public double backgroundV(double x, double z) { return 0; }
    }

    /**
     * Clamps to 0..1, then scales and rounds to 0..255; 0.5 gives 128. Casting to byte keeps the
     * bit pattern, so values above 127 are stored as negative bytes.
     */
    private static int enc(double v) {
        return (int) Math.round(Noise.clamp(v, 0, 1) * 255.0);
    }

    private Result build(Snapshot snap, double ox, double oz) {
        byte[] low = new byte[SIZE * SIZE * 4];
        byte[] high = withHigh ? new byte[SIZE * SIZE * 4] : null;
        CloudShapes.Texel tx = new CloudShapes.Texel();
        double bpt = blocksPerTexel;
        double size = sizeBlocks();

        // systems that could reach this window
        List<SystemState> relevant = new ArrayList<>();
        // Clamping the system centre into the window yields the nearest window point; a system is
        // kept if that point lies within its reach. Radius 500 with length 0 gives reach 1800.
        for (SystemState s : snap.systems()) {
            double reach = s.radius * 3.2 + s.length + 200;
            double cx = Noise.clamp(s.x, ox, ox + size);
            double cz = Noise.clamp(s.z, oz, oz + size);
            if ((cx - s.x) * (cx - s.x) + (cz - s.z) * (cz - s.z) < reach * reach) relevant.add(s);
        }
        // Background cover is 0.62 times cloudiness, held within 0..0.62.
        double bgCov = Noise.clamp(snap.cloudiness() * 0.62, 0.0, 0.62);
        float[] slab = {9999f, 0f, 9999f, 0f, 0f};

        for (int j = 0; j < SIZE; j++) {
            double z = oz + (j + 0.5) * bpt;
            for (int i = 0; i < SIZE; i++) {
                double x = ox + (i + 0.5) * bpt;
                tx.reset();
                // global background deck, spatially modulated so it isn't a flat sheet
                double patch = 0.65 + 0.55 * Noise.fbm2(snap.seed() ^ 0xCAFEL, x / 1700.0, z / 1700.0, 2);
                // The background deck is always at least 65 blocks thick.
                tx.low((float) (bgCov * patch), snap.cuBase(), Math.max(snap.cuTop(), snap.cuBase() + 65f));
                if (high != null) {
                    // The time term drifts the high-cloud noise along x.
                    double ci = Noise.clamp(0.5 + Noise.fbm2(snap.seed() ^ 0xC1C1L, x / 4200.0 + snap.time() / 60000.0, z / 4200.0, 3), 0, 1);
                    tx.high((float) (Noise.smoothstep(0.55, 0.85, ci) * 0.6 * (0.4 + snap.cloudiness())), 395f, 420f, 0.12f);
                }
                // precipitation combined as independent chances of staying dry
                double precip = 0;
                if (!relevant.isEmpty()) {
                    // Two systems with p 0.5 and 0.4 give dry = 0.5 * 0.6 = 0.3, so precip is 0.7.
                    // Capping each p at 0.999 keeps dry above zero, and p at or below 1e-3 is
                    // ignored.
                    double dry = 1.0;
                    for (SystemState s : relevant) {
                        double reach = s.radius * 3.2 + s.length + 200;
                        // The per-system cull above was for the whole window; this skips texels
                        // outside this system's reach.
                        if (s.distSq(x, z) > reach * reach) continue;
                        CloudShapes.add(snap, s, x, z, tx, high != null);
                        double p = Fields.precipOf(snap, s, x, z);
                        if (p > 1e-3) dry *= 1.0 - Math.min(0.999, p);
                    }
                    precip = 1.0 - dry;
                }
                int k = (j * SIZE + i) * 4;
                // the outermost ring is forced to zero coverage so the patch border never shows a cutoff step
                boolean edge = i == 0 || j == 0 || i == SIZE - 1 || j == SIZE - 1;
                float cov = edge ? 0f : tx.lowCov;
                // A base above 9000 counts as unset and falls back to the background cumulus base;
                // the top is kept at least 8 blocks above the base.
                float base = tx.lowBase > 9000f ? snap.cuBase() : tx.lowBase;
                float top = Math.max(tx.lowTop, base + 8f);
                // r coverage, g top height (y=64..512), b precip, a base height (y=40..296)
                low[k] = (byte) enc(cov);
                // Top 288 encodes as (288 - 64) / 448 = 0.5, stored as 128.
                low[k + 1] = (byte) enc((top - 64.0) / 448.0);
                low[k + 2] = (byte) enc(edge ? 0 : precip);
                low[k + 3] = (byte) enc((base - 40.0) / 256.0);
                // Only texels with coverage above 0.01 widen the slab; edge texels have zero
                // coverage and never count, and with no covered texel the defaults 9999 and 0
                // remain.
                if (cov > 0.01f) { slab[0] = Math.min(slab[0], base); slab[1] = Math.max(slab[1], top); }
                if (!edge && precip > 0.03) slab[4] = 1f;
                if (high != null) {
                    // An unset high base falls back to 390 with at least 6 blocks of thickness.
                    // The layout is r coverage, g top and b base, both over y=64..512, and a
                    // thickness.
                    float hb = tx.highBase > 9000f ? 390f : tx.highBase;
                    float ht = Math.max(tx.highTop, hb + 6f);
                    high[k] = (byte) enc(edge ? 0 : tx.highCov);
                    high[k + 1] = (byte) enc((ht - 64.0) / 448.0);
                    high[k + 2] = (byte) enc((hb - 64.0) / 448.0);
                    high[k + 3] = (byte) enc(tx.highThick);
                    if (!edge && tx.highCov > 0.01f) { slab[2] = Math.min(slab[2], hb); slab[3] = Math.max(slab[3], ht); }
                }
            }
        }
        return new Result(ox, oz, low, high, slab);
    }
}
