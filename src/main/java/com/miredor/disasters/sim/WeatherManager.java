package com.miredor.disasters.sim;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.DropPool;
import com.miredor.disasters.damage.WindEffects;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.net.DDNetwork;
import com.miredor.disasters.sim.flood.FloodSims;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Server-side authority for the weather simulation. Holds all live systems
 * and TornadoStates, ticks them, handles spawning, merging, and cleanup.
 *
 * Extends SavedData so systems, tornadoes and the id counter persist across
 * world reloads.
 */
public final class WeatherManager extends SavedData implements WeatherView {
    /**
     * Cadences are in game ticks. tick() tests gameTime % interval, so firing follows the world
     * clock, not this manager's age.
     */
    public static final int EVOLVE_INTERVAL = 20;
    public static final int SPAWN_INTERVAL = 100;
    public static final int SYNC_INTERVAL = 10;

    /** Save key and codec of the per-level weather data. */
    public static final SavedDataType<WeatherManager> TYPE = new SavedDataType<>(
            DynamicDisasters.id("weather"),
            WeatherManager::new,
            level -> CompoundTag.CODEC.xmap(tag -> WeatherManager.load(level, tag), WeatherManager::save));

    // level: which save this belongs to.
    private final @Nullable ServerLevel level;

    private final List<SystemState> systems = new ArrayList<>();
    private final List<TornadoState> tornadoes = new ArrayList<>();
    // tornadoes added while the tornado list is being iterated
    private final List<TornadoState> pendingTornadoes = new ArrayList<>();
    private boolean tickingTornadoes;

    // views.
    private final List<SystemState> systemsView = Collections.unmodifiableList(systems);
    private final List<TornadoState> tornadoesView = Collections.unmodifiableList(tornadoes);

    // fast ID lookup kept in sync by add/remove.
    private final Int2ObjectOpenHashMap<SystemState> byId = new Int2ObjectOpenHashMap<>();
    // per-system environment cache, refreshed periodically by env().
    private final Int2ObjectOpenHashMap<Atmosphere.Sample> envCache = new Int2ObjectOpenHashMap<>();

    private int nextId = 1;
    private boolean tornadoesSent = false;
    private @Nullable Atmosphere atmosphere;
    private final net.minecraft.util.RandomSource random = RandomSource.create();
    private com.miredor.disasters.sim.flood.@Nullable FloodSims floods;

    public WeatherManager(net.minecraft.server.level.@Nullable ServerLevel level) {
        this.level = level;
    }

    /** The save's instance (created empty on first load). */
    public static WeatherManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }
    public net.minecraft.server.level.ServerLevel level() {
        // Throws when the manager was built without a level.
        return java.util.Objects.requireNonNull(level);
    }
    public Atmosphere atmosphere() {
        if (atmosphere == null) atmosphere = new Atmosphere(level());
        return atmosphere;
    }
    public int nextId() {
        // Dirty because the counter is saved. Without it, ids issued since the last save could be
        // handed out again after a reload.
        setDirty();
        return nextId++;
    }
    public net.minecraft.util.RandomSource random() {
        return random;
    }

    // ── views ────────────────────────────────────────────────────────────────

    @Override public java.util.List<SystemState> systems() { return systemsView; }
    @Override public java.util.List<TornadoState> tornadoes() { return tornadoesView; }
    @Override public double time() { return level().getGameTime(); }
    @Override public long seed() { return atmosphere().seed(); }
    @Override public double backgroundU(double x, double z) { return atmosphere().steerU(x, z); }
    @Override public double backgroundV(double x, double z) { return atmosphere().steerV(x, z); }

    /** Standing water: this level's FloodSims. */
    @Override public com.miredor.disasters.sim.flood.FloodSims floodField() {
        if (floods == null) floods = com.miredor.disasters.sim.flood.FloodSims.get(level());
        return floods;
    }

    /** This level's drain columns; null without a level. */
    @Override public com.miredor.disasters.sim.flood.StormDrains stormDrains() {
        return level == null ? null : com.miredor.disasters.sim.flood.StormDrains.of(level);
    }

    /** Whether any water-producing system is alive, cached once per game tick. */
    private long waterCheckedAt = Long.MIN_VALUE;
    private boolean water;
    @Override public boolean hasWater() {
        // Without a level there is no game time to cache on, so the check runs on every call.
        if (level == null) return WeatherView.anyWater(systems);
        long now = level.getGameTime();
        if (now != waterCheckedAt) {
            waterCheckedAt = now;
            water = WeatherView.anyWater(systems);
        }
        return water;
    }

    /** The system with this id, or null — TornadoState.parent lookups. */
    public @Nullable SystemState system(int id) { return byId.get(id); }

    /** The tornado with this id, or null. */
    public @Nullable TornadoState tornado(int id) {
        for (int i = 0; i < tornadoes.size(); i++) if (tornadoes.get(i).id == id) return tornadoes.get(i);
        return null;
    }

    /** Primary (non-satellite) tornadoes of a parent system with phase below 3. */
    public int tornadoCount(int parent) {
        int n = 0;
        for (int i = 0; i < tornadoes.size(); i++) {
            TornadoState t = tornadoes.get(i);
            if (t.parent == parent && t.satelliteOf < 0 && t.phase < 3) n++;
        }
        return n;
    }

    /** The only ways systems enter/leave. Lookup map stays consistent. */
    public void addSystem(SystemState s) { systems.add(s); byId.put(s.id, s); setDirty(); }
    public void addTornado(TornadoState t) {
        // While tick() iterates the tornado list, a direct add would break its iterator. Queued
        // tornadoes join after the loop.
        if (tickingTornadoes) { pendingTornadoes.add(t); setDirty(); }
        else { tornadoes.add(t); setDirty(); }
    }

    public void removeSystem(SystemState s) {
        systems.remove(s);
        byId.remove(s.id);
        // Also drops the cached sample so the cache does not keep entries for dead systems.
        envCache.remove(s.id);
        setDirty();
    }
    /**
     * nextId is left as is, so ids are not reused after a clear.
     */
    public void clearAll() {
        systems.clear();
        tornadoes.clear();
        byId.clear();
        envCache.clear();
        setDirty();
    }
    public boolean enabled() {
        ServerLevel l = level();
        // Only weather capability and the dimension list gate the simulation here. The
        // localWeather option is not consulted.
        if(!l.canHaveWeather()) return false;
        List<?> dims = DDConfig.SERVER.dimensions.get();
        return dims.contains(l.dimension().identifier().toString());
    }

    // ── queries & terrain ───────────────────────────────────────────────────

    public double groundHeight(double x, double z) {
        ServerLevel l = level();
        // Floor, not a cast, so negative coordinates land in the right block. For x=-0.5, floor
        // gives -1 where a cast gives 0, and -1 >> 4 is chunk -1.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);

        // loaded chunks use the heightmap; otherwise fall back to the climate height
        if (l.hasChunk(bx >> 4, bz >> 4)) {
            return l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }
        return atmosphere().climate(x, z).height();
    }

    public boolean isWater(double x, double z) {
        ServerLevel l = level();
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // loaded chunks check the top fluid; otherwise fall back to the climate
        if (l.hasChunk(bx >> 4, bz >> 4)) {
            // getHeight returns the free Y above the top block, hence -1 to test the top block
            // itself.
            net.minecraft.core.BlockPos top = new net.minecraft.core.BlockPos(bx, l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1, bz);
            return l.getFluidState(top).is(net.minecraft.tags.FluidTags.WATER);
        }
        Atmosphere.Climate c = atmosphere().climate(x, z);
        return c.ocean() || c.river();
    }

    /**
     * Cached climate env for a system position. Resampled when missing or during
     * 20 of every 100 ages, staggered per system by its id; an existing sample
     * object is reused.
     */
    public Atmosphere.Sample env(SystemState s) {
        Atmosphere.Sample e = envCache.get(s.id);
        // Because evolveAll runs every 20 ticks and age grows by 1 per tick, exactly one of its
        // calls per 100 ages falls in the 20-wide window. Each system is resampled about every 100
        // ticks. With id 7 the window is ages 93-112, 193-212, and so on.
        if (e == null || (s.age + s.id) % 100 < 20) {
            e = atmosphere().sample(s.x, s.z, e != null ? e : new Atmosphere.Sample());
            envCache.put(s.id, e);
        }
        return e;
    }

    // ── the per-tick step ──────────────────────────────────────────────────

    /** Called every server tick. */
    public void tick() {
        ServerLevel l = level();

        if (!enabled()) {
            // Clears once. Later disabled ticks find the lists empty and do nothing.
            if (!systems.isEmpty() || !tornadoes.isEmpty()) clearAll();
            return;
        }

        long gt = l.getGameTime();

        // chase step, before movement
        Chase.tick(this);

        // 1. move every system
        for (SystemState s : systems) {
            s.x += s.vx;
            s.z += s.vz;
            s.age++;
        }

        // 2. tornado evolution
        tickingTornadoes = true;
        Iterator<TornadoState> it = tornadoes.iterator();
        while (it.hasNext()) {
            TornadoState t = it.next();
            // byId.get returns null when the parent system is gone; TornadoLogic receives that
            // null.
            if (!TornadoLogic.tick(this, t, byId.get(t.parent), random)) {
                it.remove();
                setDirty();
                continue;
            }
            // terrain deflectors
            com.miredor.disasters.disaster.Deflectors.apply(this, t);
        }
        tickingTornadoes = false;
        // Tornadoes queued during the loop are first ticked on the next tick.
        if (!pendingTornadoes.isEmpty()) {
            tornadoes.addAll(pendingTornadoes);
            pendingTornadoes.clear();
        }

        // 2b. wind effects on the world and accumulated drops
        com.miredor.disasters.damage.WindEffects.tick(l, this);
        com.miredor.disasters.damage.DropPool.flush(l);

        // 3. evolve systems on a slower cadence
        if (gt % EVOLVE_INTERVAL == 0) evolveAll();

        // 4. spawn on a slower cadence
        if (gt % SPAWN_INTERVAL == 0) Spawner.spawnTick(this);

        // 5. lightning
        Lightning.tick(l, this);

        // 6. disaster effects
        DisasterLogic.tickEffects(l, this);

        // 7. sync to clients
        if (gt % SYNC_INTERVAL == 0) DDNetwork.syncSystems(l, this);
        // Sends every 2 ticks while tornadoes exist, plus once more after the last one ends so
        // clients receive the empty list.
        if (gt % 2L == 0 && (!tornadoes.isEmpty() || tornadoesSent)) {
            DDNetwork.syncTornadoes(l, this);
            tornadoesSent = !tornadoes.isEmpty();
        }

        // 8. periodic save (SavedData dirty flag batches writes)
        if (gt % 200L == 0) setDirty();
    }

    private void evolveAll() {
        ServerLevel l = level();
        List<ServerPlayer> players = l.players();
        double simR = DDConfig.SERVER.simulationRadius.get();

        Iterator<SystemState> it = systems.iterator();
        // Removal is deferred because removeSystem edits the list the iterator walks.
        List<SystemState> removed = new ArrayList<>();
        while (it.hasNext()) {
            SystemState s = it.next();
            Atmosphere.Sample env = env(s);

            switch (s.kind) {
                case STORM_CELL, RAIN_SYSTEM -> {
                    StormLogic.evolve(this, s, env, random);
                    TornadoLogic.genesisCheck(this, s, env, random);
                }
                case TROPICAL_CYCLONE -> CycloneLogic.evolve(this, s, env, random);
                default -> DisasterLogic.evolve(this, s, env, random);
            }

            boolean finished = s.kind == SystemKind.STORM_CELL || s.kind == SystemKind.RAIN_SYSTEM
                ? StormLogic.finished(s) : s.kind == SystemKind.TROPICAL_CYCLONE
                ? CycloneLogic.finished(s) : DisasterLogic.finished(s);
            // systems with FLAG_COMMAND are kept regardless of player distance
            boolean far = !s.has(SystemState.FLAG_COMMAND) && !nearAnyPlayer(players, s.x, s.z, simR + s.radius + s.length);
            if (!finished && !far) continue;
            removed.add(s);
        }
        for (SystemState s : removed) removeSystem(s);

        // cell merging — nearby storm cells consolidate into one stronger cell
        mergeCells();
    }

    /**
     * When two storm cells (not squall segments) overlap closely, merge the
     * weaker into the stronger one.
     */
    private void mergeCells() {
        for (int i = 0; i < systems.size(); i++) {
            SystemState a = systems.get(i);
            if (a.kind != SystemKind.STORM_CELL || a.cellType == CellType.SQUALL_SEGMENT) continue;
            for (int j = i + 1; j < systems.size(); j++) {
                SystemState b = systems.get(j);
                if (b.kind != SystemKind.STORM_CELL || b.cellType == CellType.SQUALL_SEGMENT) continue;
                // Radii 200 and 100 give lim 105, so centres closer than 105 blocks merge.
                double lim = (a.radius + b.radius) * 0.35;
                if (a.distSq(b.x, b.z) < lim * lim) {
                    // keep the one with the larger radius * intensity
                    SystemState keep = a.radius * a.intensity >= b.radius * b.intensity ? a : b;
                    SystemState gone = keep == a ? b : a;
                    // Radii 200 and 100 give sqrt(40000 + 5000) ≈ 212, capped at 900.
                    keep.radius = (float) Math.min(900, Math.sqrt(keep.radius * keep.radius
                        + gone.radius * gone.radius * 0.5));
                    keep.peak = Math.min(1f, Math.max(keep.peak, gone.peak) + 0.05f);
                    // The survivor lives at least half of the absorbed cell's remaining time
                    // longer.
                    keep.lifetime = Math.max(keep.lifetime, keep.age + (gone.lifetime - gone.age) / 2);
                    // the survivor takes the higher cell type
                    if (gone.cellType.ordinal() > keep.cellType.ordinal()) {
                        keep.cellType = gone.cellType;
                        keep.p2 = gone.p2;
                    }
                    // tornadoes follow whichever cloud survived
                    for (int t = 0; t < tornadoes.size(); t++) {
                        TornadoState tt = tornadoes.get(t);
                        // Reparent before removal so no tornado points at a dead id.
                        if (tt.parent == gone.id) tt.parent = keep.id;
                    }
                    removeSystem(gone);
                    // Removal shifts the indices being walked, so further merges wait for the next
                    // evolve, 20 ticks later.
                    return; // one merge per pass
                }
            }
        }
    }

    public static boolean nearAnyPlayer(java.util.List<ServerPlayer> players, double x, double z, double dist) {
        // Squared distances avoid the square root. A player exactly at dist does not count.
        double d2 = dist * dist;
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            double dx = p.getX() - x, dz = p.getZ() - z;
            if (dx * dx + dz * dz < d2) return true;
        }
        return false;
    }

    // ── persistence ─────────────────────────────────────────────────────────

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // envCache, pendingTornadoes and the random source are not written. The cache refills on
        // demand.
        tag.putInt("nextId", nextId);
        ListTag sys = new ListTag();
        for (int i = 0; i < systems.size(); i++) sys.add(systems.get(i).save());
        tag.put("systems", sys);
        ListTag tor = new ListTag();
        for (TornadoState t : tornadoes) tor.add(t.save());
        tag.put("tornadoes", tor);
        return tag;
    }

    private static WeatherManager load(@Nullable ServerLevel level, CompoundTag tag) {
        WeatherManager m = new WeatherManager(level);
        // A save without the key starts ids at 1 again.
        m.nextId = tag.getIntOr("nextId", 1);
        for (Tag t : tag.getListOrEmpty("systems"))
            if (t instanceof CompoundTag c) {
                SystemState s = SystemState.load(c);
                m.systems.add(s);
                m.byId.put(s.id, s);
            }
        for (Tag t : tag.getListOrEmpty("tornadoes"))
            if (t instanceof CompoundTag c) m.tornadoes.add(TornadoState.load(c));
        return m;
    }
}
