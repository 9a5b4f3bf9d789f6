package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherAccess;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The client mirror of the storm: a {@link WeatherView} fed by S2C syncs, so
 * everything downstream of the field — cloud volume, rain, sky darkening,
 * lightning flashes — reads the same systems the server simulates. Synced
 * positions are extrapolated by velocity and eased from the previous pose.
 */
public final class ClientWeather implements WeatherView {

    /**
     * The lists inside are cleared and refilled on each sync, never reassigned, so the views
     * handed out stay valid.
     */
    public static final ClientWeather INSTANCE = new ClientWeather();

    private final List<SystemState> systems = new ArrayList<>();
    private final List<TornadoState> tornadoes = new ArrayList<>();
    /**
     * Read-only views over the live lists: callers see every later sync but cannot edit them, and
     * get no snapshot.
     */
    private final List<SystemState> systemsView = Collections.unmodifiableList(systems);
    private final List<TornadoState> tornadoesView = Collections.unmodifiableList(tornadoes);

    private long seed;
    private double time;
    private double lastEase = Double.NaN;
    /**
     * bgU and bgV also set the per-tick cloud drift in tick.
     */
    private float bgU = 4f, bgV;   // defaults until the first sync

    /** Synced cloud deck values. */
    public float cloudiness;
    public float cumulusBase = 160f;
    public float cumulusTop = 190f;
    /** Synced overlay weather and season scalars. */
    public float overlayRain;
    public float overlayThunder;
    public float seasonWarmth;

    private boolean active;
    private boolean water;          // any water-carrying system in the sync
    /** Eased precipitation sampled at the camera. */
    public float localPrecip;
    /** Eased cloud-shadow darkness at the camera: dense storm cover near the
     *  player dims the sky. */
    public float localDarkness;
    /** The wind-advected cloud phase. */
    public double cloudDriftX, cloudDriftZ;
    /** Two lightning flash slots; each entry = {0,1,2} world position,
     *  {3} current brightness, {4} ticks left, {5} start clock, {6} seed,
     *  {7} magnitude. */
    public final double[][] flashes = new double[2][8];
    public float daylight = 1f;
    /** Monotonic local clock for the flash strokes, sampled at render time
     *  against the slots' start stamps. */
    private long flashClock;
    private final RandomSource random = RandomSource.create();

    // --- reconciliation smoothing ----------------------------------------

    /** Client-side formation eases (smoothCloudForming): each id's fields
     *  approach the synced targets with a ~1.6 s time constant, new cells
     *  grow in over GROW_SECONDS and dropped cells fade over FADE_SECONDS. */
    private static final double GROW_SECONDS = 24;
    private static final double FADE_SECONDS = 30;

    /**
     * id -> synced targets, indexed as written in onStormSync: 0 radius, 1 intensity, 2 precip, 3
     * cloudBase, 4 cloudTop, 5 length, 6 rotation, 7 hail, 8 lightning.
     */
    private final Int2ObjectOpenHashMap<float[]> targets = new Int2ObjectOpenHashMap<>();
    /** id -> 0..1 growth since the cell's first observation. */
    private final Int2FloatOpenHashMap growing = new Int2FloatOpenHashMap();
    /** id -> 0..1 fade-out of a dissipating cell. */
    private final Int2FloatOpenHashMap ending = new Int2FloatOpenHashMap();
    /** Tornadoes the server dropped, fading out on this client. */
    private final List<TornadoState> fading = new ArrayList<>();
    private final List<TornadoState> fadingView = Collections.unmodifiableList(fading);

    private ClientWeather() {}

    private static boolean smoothForming() {
        // Smoothing stays off until the client config spec has loaded.
        return DDConfig.CLIENT_SPEC.isLoaded() && DDConfig.CLIENT.smoothCloudForming.get();
    }

    public boolean active() {
        return active;
    }

    /** Drop all mirrored state (leaving a world / disconnect). */
    public void reset() {
        systems.clear();
        tornadoes.clear();
        fading.clear();
        targets.clear();
        growing.clear();
        ending.clear();
        lastEase = Double.NaN;
        active = false;
        water = false;
        ClientFloods.INSTANCE.clear();
        localPrecip = 0;
        localDarkness = 0;
        for (double[] f : flashes) {
            f[3] = 0;
            f[4] = 0;
        }
    }

    // --- WeatherView -----------------------------------------------------

    @Override
    public boolean hasWater() {
        return water;
    }

    @Override
    public StormDrains stormDrains() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : StormDrains.of(level);
    }

    @Override
    public ClientFloods floodField() {
        // Synced flood surface.
        return ClientFloods.INSTANCE;
    }

    @Override
    public List<SystemState> systems() {
        return systemsView;
    }

    @Override
    public List<TornadoState> tornadoes() {
        return tornadoesView;
    }

    /** Tornadoes easing out on this client after the server dropped them. */
    public List<TornadoState> fadingTornadoes() {
        return fadingView;
    }

    @Override
    public double time() {
        return time;
    }

    @Override
    public long seed() {
        return seed;
    }

    @Override
    public double backgroundU(double x, double z) {
        return bgU;
    }

    @Override
    public double backgroundV(double x, double z) {
        return bgV;
    }

    // --- sync ingestion --------------------------------------------------

    public void onStormSync(DDPayloads.StormSync p) {
        // Read before the flag is set: on the first sync after reset, unseen cells appear at full
        // size rather than growing in.
        boolean wasActive = active;
        active = true;
        seed = p.seed();
        bgU = p.bgU();
        bgV = p.bgV();
        cloudiness = p.cloudiness();
        cumulusBase = p.cumulusBase();
        cumulusTop = p.cumulusTop();
        overlayRain = p.overlayRain();
        overlayThunder = p.overlayThunder();
        seasonWarmth = p.seasonWarmth();
        WeatherAccess.clientOverlayRain = overlayRain;

        // Index the old cells by id BEFORE replacing the list, so each synced
        // cell can ease from the position the client last showed.
        Int2ObjectOpenHashMap<SystemState> old = new Int2ObjectOpenHashMap<>();
        for (SystemState s : systems) old.put(s.id, s);
        systems.clear();
        boolean smooth = smoothForming();
        for (SystemState s : p.systems()) {
            SystemState prev = old.remove(s.id);
            ending.remove(s.id);
            // base is the synced position and prev the offset back to where the client last drew
            // the cell; updatePositions decays that offset so the cell slides instead of jumping.
            s.baseX = s.x;
            s.baseZ = s.z;
            s.prevX = prev != null ? prev.x - s.x : 0;
            s.prevZ = prev != null ? prev.z - s.z : 0;
            // Server game time of the sync, compared with the client level's clock in
            // updatePositions.
            s.receivedAt = p.gameTime();
            if (smooth && s.kind.hasClouds()) {
                targets.put(s.id, new float[] {
                        s.radius, s.intensity, s.precip, s.cloudBase,
                        s.cloudTop, s.length, s.rotation, s.hail, s.lightning });
                if (prev != null) {
                    // Ease from what the client already shows.
                    s.radius = prev.radius;
                    s.intensity = prev.intensity;
                    s.precip = prev.precip;
                    s.cloudBase = prev.cloudBase;
                    s.cloudTop = prev.cloudTop;
                    s.length = prev.length;
                    s.rotation = prev.rotation;
                    s.hail = prev.hail;
                    s.lightning = prev.lightning;
                } else if (wasActive) {
                    // New as far as this client knows: grow in from a
                    // small, weak cell instead of popping.
                    growing.put(s.id, 0f);
                    s.radius *= 0.35f;
                    s.intensity = 0;
                    s.precip = 0;
                    s.cloudTop = s.cloudBase + (s.cloudTop - s.cloudBase) * 0.2f;
                    s.rotation = 0;
                    s.hail = 0;
                    s.lightning = 0;
                }
            }
            systems.add(s);
        }
        // Cloud-carrying cells the server just dropped: keep them and
        // dissipate over FADE_SECONDS instead of vanishing in one frame.
        if (smooth) {
            for (SystemState gone : old.values()) {
                if (gone.kind.hasClouds() && targets.containsKey(gone.id)) {
                    // putIfAbsent keeps the fade progress while the cell stays absent over several
                    // syncs; it remains in systems, so old holds it again next sync. Once the fade
                    // removes its target it is no longer re-added.
                    ending.putIfAbsent(gone.id, 1f);
                    gone.lightning = 0;
                    systems.add(gone);
                }
            }
        }
        if (!smooth) {
            // Dropped cells are not kept either, so they vanish on this sync.
            targets.clear();   // smoothing off: no easing targets
        }
        IntOpenHashSet live = new IntOpenHashSet();
        for (SystemState s : systems) live.add(s.id);
        // Prunes per-id easing state to the cells still present, whether synced or fading.
        targets.keySet().retainAll(live);
        growing.keySet().retainAll(live);
        ending.keySet().retainAll(live);
        water = WeatherView.anyWater(systems);
        // Keep only the flood data of floods still in the sync.
        IntOpenHashSet floods = new IntOpenHashSet();
        for (SystemState s : systems) {
            if (s.kind == SystemKind.FLOOD) {
                floods.add(s.id);
            }
        }
        ClientFloods.INSTANCE.retain(floods);
    }

    public void onTornadoSync(DDPayloads.TornadoSync p) {
        Int2ObjectOpenHashMap<TornadoState> old = new Int2ObjectOpenHashMap<>();
        for (TornadoState t : tornadoes) old.put(t.id, t);
        tornadoes.clear();
        for (TornadoState t : p.tornadoes()) {
            TornadoState prev = old.remove(t.id);
            fading.removeIf(f -> f.id == t.id);
            t.baseX = t.x;
            t.baseZ = t.z;
            t.prevX = prev != null ? prev.x - t.x : 0;
            t.prevZ = prev != null ? prev.z - t.z : 0;
            t.receivedAt = p.gameTime();
            tornadoes.add(t);
        }
        // Gone from the sync: one that is still visible keeps rendering
        // through a short decay; the rest are dropped.
        for (TornadoState gone : old.values()) {
            if (gone.breakup < 0.98f && (gone.condensation > 0.02f || gone.dust > 0.02f
                    || gone.burn > 0.02f)) {
                gone.phase = 3;   // decay phase
                fading.add(gone);
            }
        }
    }

    /** Advance positions by their velocity and ease out the sync offset,
     *  to {@code time = gameTime + partialTick}, and age formation. */
    public void updatePositions(ClientLevel level, float partialTick) {
        time = level.getGameTime() + partialTick;
        // Elapsed seconds since the last call, clamped to 0..0.5: the first call after reset eases
        // nothing, and a long stall advances the eases by at most half a second.
        double step = Double.isNaN(lastEase) ? 0 : Noise.clamp((time - lastEase) / 20.0, 0, 0.5);
        lastEase = time;
        if (step > 0) {
            if (!targets.isEmpty()) easeSystems(step);
            if (!fading.isEmpty()) fadeTornadoes(step);
        }
        for (SystemState s : systems) {
            double dt = Math.max(0, time - s.receivedAt);
            // Move at the synced velocity; the gap to the previously shown
            // position decays exponentially (8-tick time constant).
            double ease = Math.exp(-dt / 8.0);
            // Example: a cell last drawn 4 blocks east of its synced spot has prevX = 4; after 8
            // ticks the offset is about 1.5 blocks, after 24 about 0.2.
            s.x = s.baseX + s.vx * dt + s.prevX * ease;
            s.z = s.baseZ + s.vz * dt + s.prevZ * ease;
        }
        // Tornadoes: shorter ease, and extrapolation capped at 10 ticks.
        for (TornadoState t : tornadoes) {
            double dt = Math.max(0, time - t.receivedAt);
            double ease = Math.exp(-dt / 3.0);
            // At vx = 0.5 per tick a tornado runs at most 5 blocks past its synced position if
            // syncs stop; clouds extrapolate without a cap.
            t.x = t.baseX + t.vx * Math.min(dt, 10) + t.prevX * ease;
            t.z = t.baseZ + t.vz * Math.min(dt, 10) + t.prevZ * ease;
        }
    }

    /** One frame's worth of formation/dissipation easing. */
    private void easeSystems(double dt) {
        // At one tick (0.05 s) k is about 0.031; deriving it from dt keeps the easing rate
        // independent of frame rate.
        float k = (float) (1.0 - Math.exp(-dt / 1.6));   // 1.6 s time constant
        Iterator<SystemState> it = systems.iterator();
        while (it.hasNext()) {
            SystemState s = it.next();
            float[] tg = targets.get(s.id);
            if (tg == null) continue;
            float grow = 1f;
            if (growing.containsKey(s.id)) {
                // Growth goes 0 to 1 over 24 s of eased time, then the entry is dropped.
                grow = (float) Math.min(1.0, growing.get(s.id) + dt / GROW_SECONDS);
                if (grow >= 1f) growing.remove(s.id);
                else growing.put(s.id, grow);
            }
            float fade = 1f;
            if (ending.containsKey(s.id)) {
                // Fade goes 1 to 0 over 30 s; at 0 the cell leaves systems along with all its
                // easing state.
                fade = (float) (ending.get(s.id) - dt / FADE_SECONDS);
                if (fade <= 0f) {
                    it.remove();
                    targets.remove(s.id);
                    ending.remove(s.id);
                    continue;
                }
                ending.put(s.id, fade);
            }
            // Growth and fade shape the targets: a forming or dying cell is
            // smaller, lower-topped, weaker and drier than its synced values.
            float g = (float) Noise.smoothstep(0, 1, grow);
            float f = (float) Noise.smoothstep(0, 1, fade);
            // Squared, so precipitation and hail fall off faster than size and intensity as a cell
            // fades; precip also uses g squared so it lags growth.
            float rain = f * f;
            float base = tg[3];
            // With g = 0 and f = 1 the target radius is 35% of the synced one; with g = 1 and f =
            // 0 it is 50%.
            float wantRadius = tg[0] * (0.35f + 0.65f * g) * (0.5f + 0.5f * f);
            float wantTop = base + (tg[4] - base) * (0.2f + 0.8f * g) * (0.3f + 0.7f * f);
            s.radius += (wantRadius - s.radius) * k;
            s.length += (tg[5] * (0.5f + 0.5f * g) - s.length) * k;
            s.cloudBase += (base - s.cloudBase) * k;
            s.cloudTop += (wantTop - s.cloudTop) * k;
            s.intensity += (tg[1] * g * f - s.intensity) * k;
            s.precip += (tg[2] * g * g * rain - s.precip) * k;
            s.rotation += (tg[6] * g * f - s.rotation) * k;
            s.hail += (tg[7] * g * rain - s.hail) * k;
            // No lightning while dissipating; scaled by growth otherwise.
            s.lightning = fade < 1f ? 0f : tg[8] * g;
        }
    }

    /** Decay for server-dropped tornadoes: the vortex breaks up and thins,
     *  then the client drops it too. */
    private void fadeTornadoes(double dt) {
        // The decay rates below are per tick; dt arrives in seconds.
        float ticks = (float) (dt * 20.0);
        Iterator<TornadoState> it = fading.iterator();
        while (it.hasNext()) {
            TornadoState t = it.next();
            // Breakup jumps to at least 0.3, then rises 0.022 per tick, reaching 1 after about 32
            // ticks.
            t.breakup = Math.min(1f, Math.max(t.breakup, 0.3f) + 0.022f * ticks);
            // 0.93 per tick leaves about 23% per second; dust starting at 1 falls below 0.01 after
            // about 64 ticks. Condensation does not gate removal.
            float keep = (float) Math.pow(0.93, ticks);
            t.dust *= keep;
            t.debris *= keep;
            t.burn *= keep;
            t.condensation *= (float) Math.pow(0.97, ticks);
            if (t.breakup >= 1f && t.dust < 0.01f && t.burn < 0.01f) it.remove();
        }
    }

    /** Per-client-tick: sample the field at the camera and mirror the local
     *  weather into the client level's rain and thunder levels. */
    public void tick(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Refresh positions first so the sampling below sees the current poses.
        updatePositions(level, 0);
        double precip = active ? Fields.precip(this, cam.x, cam.z) : 0;
        // Cloud shadow: darkest coverage of any cloud-carrying system near
        // the camera.
        double dark = 0;
        for (SystemState s : systems) {
            if (!s.kind.hasClouds()) continue;
            double d = Math.sqrt(s.distSq(cam.x, cam.z));
            double cover = Noise.smoothstep(s.radius * 1.1 + s.length, s.radius * 0.4, d);
            dark = Math.max(dark, cover * Noise.clamp(s.intensity * (0.5 + s.precip), 0, 1));
        }
        // Precipitation closes 5% of the gap per tick and darkness 3%, so about 64% of a change
        // lands within 20 and 33 ticks respectively.
        localPrecip += (float) ((precip - localPrecip) * 0.05);
        localDarkness += (float) ((dark - localDarkness) * 0.03);
        if (active && WeatherAccess.localWeather(level)) {
            // Rain starts at a threshold and ramps from there; the synced
            // overlay rain is the floor.
            float rain = Math.max(localPrecip >= 0.015f ? Math.min(1f, 0.14f + localPrecip * 1.25f) : 0,
                    overlayRain);
            // Below 0.015 local precip adds no rain; at the threshold rain jumps to about 0.16 and
            // reaches 1 at about 0.69.
            level.setRainLevel(rain);
            // Thunder follows darkness only once darkness * 1.1 exceeds 0.6, i.e. darkness above
            // about 0.55; below that only the overlay counts.
            level.setThunderLevel(Math.max(overlayThunder,
                    Noise.clamp(localDarkness * 1.1f, 0, 1) > 0.6 ? localDarkness : 0));
        }
        // Per tick the phase moves 0.0225 times the background wind; bgU = 4 adds 0.09.
        cloudDriftX += bgU * 0.05 * 0.45;
        cloudDriftZ += bgV * 0.05 * 0.45;
        tickFlashes(cam);
        ThunderSounds.tick(level, cam);
    }

    /** Per-render-frame flash brightness update: age runs off the local
     *  clock at sub-tick precision so the flashes ease across frames. */
    public void frameFlashes(float partialTick) {
        double now = flashClock + partialTick;
        for (double[] f : flashes) {
            if (f[4] <= 0) {
                f[3] = 0;
                continue;
            }
            double t = now - f[5];   // ticks since stroke onset
            // floorMod keeps n in 2..4 for negative seeds too; flashLife derives n and the gaps
            // the same way, so a slot expires only after its last sub-flash.
            long seed = (long) f[6];
            // A burst of 2-4 discrete sub-flashes chosen by the seed.
            int n = 2 + (int) Math.floorMod(seed, 3);
            double at = 0, sum = 0;
            for (int k = 0; k < n; k++) {
                // The first sub-flash is full strength, later ones 0.45 to 0.95.
                double a = k == 0 ? 1 : 0.45 + 0.5 * Noise.hash01(seed, k, 7);
                double dt = t - at;
                if (dt > 0)   // 0.3-tick rise, 0.75-tick falloff
                    sum += a * Math.min(1, dt / 0.3) * Math.exp(-Math.max(0, dt - 0.3) / 0.75);
                // 1.3-3.1 ticks between sub-flashes.
                at += 1.3 + 1.8 * Noise.hash01(seed, k, 9);
            }
            // Faint afterglow under the strokes.
            sum += 0.12 * Math.exp(-Math.max(0, t) / 3.0);
            // The sum is capped at 1 and scaled by the slot's magnitude of 0.8 to 1.8, so
            // brightness can exceed 1.
            f[3] = f[7] * Math.min(1, sum);
        }
    }

    /** Stroke lifetime: the start of the last sub-flash plus its afterglow,
     *  in ticks. */
    private static int flashLife(long seed) {
        int n = 2 + (int) Math.floorMod(seed, 3);
        double at = 0;
        // n - 1 gaps reach the onset of the last sub-flash, and 4.5 ticks cover its decay. With n
        // = 2 the life is 6 to 8 ticks.
        for (int k = 0; k < n - 1; k++) {
            at += 1.3 + 1.8 * Noise.hash01(seed, k, 9);
        }
        return (int) Math.ceil(at + 4.5);
    }

    /** Roll lightning flashes inside lit storm cells near the camera, age
     *  the flash slots, and trigger the thunder sound. */
    private void tickFlashes(Vec3 cam) {
        flashClock++;
        // Aging runs before rolling, so a slot emptied this tick can take a new stroke at once.
        for (double[] f : flashes) if (f[4] > 0) f[4]--;   // age at integer-tick grain
        for (SystemState s : systems) {
            if (s.lightning < 0.03) continue;
            if (s.kind != SystemKind.STORM_CELL && s.kind != SystemKind.TROPICAL_CYCLONE) continue;
            double d = Math.sqrt(s.distSq(cam.x, cam.z));
            if (d > 6000) continue;
            // Per-tick chance is 2% of lightning: a cell at lightning 1 flashes about every 50
            // ticks while a slot is free.
            if (random.nextFloat() > s.lightning * 0.02f) continue;
            double[] slot = flashes[0][4] <= 0 ? flashes[0] : flashes[1][4] <= 0 ? flashes[1] : null;
            if (slot == null) continue;
            double ang = random.nextDouble() * Math.PI * 2;
            // sqrt spreads strikes evenly over the disc of 0.6 radius rather than bunching them at
            // the centre.
            double rr = Math.sqrt(random.nextDouble()) * s.radius * 0.6;
            double bx = s.x + Math.cos(ang) * rr;
            double by = s.cloudBase + (s.cloudTop - s.cloudBase) * (0.2 + random.nextDouble() * 0.6);
            double bz = s.z + Math.sin(ang) * rr;
            long seed = random.nextInt();
            slot[0] = bx;
            slot[1] = by;
            slot[2] = bz;
            slot[3] = 0;
            slot[4] = flashLife(seed);   // total stroke length
            // Stamped after the increment above, so frameFlashes sees the stroke start at t =
            // partialTick.
            slot[5] = flashClock;
            slot[6] = seed;
            slot[7] = 0.8 + random.nextDouble() * 1.0;
            ThunderSounds.flash(slot[0], slot[1], slot[2], cam,
                    (float) Noise.clamp(0.4 + s.intensity * 0.6, 0, 1));
        }
    }

}
