/*
 * Keeps one FloodSim per flood system of a server level: tick creates a sim for each new FLOOD
 * system reported by the weather manager and drops sims whose system is gone. Each tick splits a
 * shared time budget across the floods, registers the level in a static map so block changes can
 * queue chunk rescans, and every tenth game tick sends players the tiles that changed. Grids read
 * from a save wait by flood id until that flood appears, are then loaded into its new sim, and are
 * written back unchanged while unclaimed. The FloodField queries return NaN or 0 for an unknown
 * id.
 */
package com.miredor.disasters.sim.flood;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.net.FloodPayloads;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Per-level store of the running flood simulations, one per flood system.
 */
public final class FloodSims extends SavedData implements FloodField {
    /**
     * Persists through the CompoundTag codec, mapping save on write and load on read.
     */
    public static final SavedDataType<FloodSims> TYPE =
            new SavedDataType<>(DynamicDisasters.id("flood_grids"), FloodSims::new,
                    registries -> CompoundTag.CODEC.xmap(FloodSims::load, FloodSims::save));

    /** Time budget per tick shared by all floods. */
    public static final long BUDGET_NANOS = 300_000;

    // shared per server level, the flood hook turns topology changes into rescans
    private static final Map<ServerLevel, FloodSims> LIVE = new WeakHashMap<>();

    /**
     * Keyed by flood system id; only tick adds or removes entries.
     */
    private final Int2ObjectOpenHashMap<FloodSim> sims = new Int2ObjectOpenHashMap<>();
    /** Grids kept from an older save, applied when their flood is alive again. */
    private final Int2ObjectOpenHashMap<CompoundTag> saved = new Int2ObjectOpenHashMap<>();
    /**
     * Counts ticks spent with unclaimed saved grids; once past 200 the whole saved map is dropped.
     */
    private int savedAge;

    public FloodSims(@Nullable ServerLevel level) {
    }

    /**
     * Returns the stored instance, reading it through TYPE or creating an empty one when none
     * exists.
     */
    public static FloodSims get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable FloodSim sim(int id) {
        return sims.get(id);
    }

    // FloodField
    @Override public double surface(int id, double x, double z) {
        FloodSim f = sims.get(id);
        // NaN marks an unknown flood, so callers must test with isNaN rather than compare.
        return f == null ? Double.NaN : f.grid.surface(x, z);
    }

    @Override public boolean flow(int id, double x, double z, double[] out) {
        FloodSim f = sims.get(id);
        return f != null && f.grid.flow(x, z, out);
    }

    @Override public double floor(int id, double x, double z) {
        FloodSim f = sims.get(id);
        return f == null ? Double.NaN : f.grid.floorAt(x, z);
    }

    @Override public int cellSize(int id) {
        FloodSim f = sims.get(id);
        // A cell size of 0 marks an unknown flood.
        return f == null ? 0 : f.grid.c;
    }

    /**
     * Must run once per server tick; the sim creation, removal, budgeting and syncing below all
     * rely on that cadence.
     */
    public void tick(ServerLevel level, WeatherManager m) {
        IntOpenHashSet live = new IntOpenHashSet();
        List<SystemState> floods = new ArrayList<>();
        for (SystemState s : m.systems()) {
            if (s.kind != SystemKind.FLOOD) continue;
            live.add(s.id);
            floods.add(s);
            if (!sims.containsKey(s.id)) {
                // The restored grid is loaded before the sim is stored, so its first tick already
                // sees the saved water.
                FloodSim f = new FloodSim(s, level.getSeaLevel(), level.getMinY());
                CompoundTag old = saved.remove(s.id);
                if (old != null) f.load(old);
                sims.put(s.id, f);
                setDirty();
            }
        }

        // drop the sims whose flood has ended
        if (sims.size() > live.size()) {
            // After the loop above every live flood has a sim, so a larger map always means at
            // least one stale entry.
            sims.int2ObjectEntrySet().removeIf(e -> {
                if (live.contains(e.getIntKey())) return false;
                return true;
            });
            setDirty();
        }

        if (!saved.isEmpty() && ++savedAge > 200) saved.clear(); // unclaimed saved grids expire after ~200 ticks
        if (sims.isEmpty()) {
            // Removing the level makes onBlockChanged return early, and clearing sent means later
            // floods are sent to players from scratch.
            LIVE.remove(level);
            sent.clear();
            return;
        }
        LIVE.put(level, this);

        // each flood owns the share of the budget its order allows
        long start = System.nanoTime();
        for (int i = 0; i < floods.size(); i++) {
            SystemState s = floods.get(i);
            FloodSim f = sims.get(s.id);
            // Deadlines are absolute and stepped: with three floods they fall at 100000, 200000
            // and 300000 ns after start, so time a flood leaves unused passes to the ones after
            // it.
            if (f != null) f.tick(level, s, start + BUDGET_NANOS * (i + 1) / floods.size());
        }

        // Accumulated for the average that stats reports and then resets.
        lastNanos += System.nanoTime() - start;
        lastTicks++;
        // Syncs every 10 game ticks; state is also marked dirty every 200 ticks so water levels
        // get saved.
        if (level.getGameTime() % 10 == 0) sync(level);
        if (level.getGameTime() % 200 == 0) setDirty();
    }

    /**
     * Queues a rescan of the chunk at pos in every flood whose volume contains it, when the
     * block change alters whether the block is watertight.
     */
    public static void onBlockChanged(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (LIVE.isEmpty()) return;
        FloodSims f = LIVE.get(level);
        if (f == null) return;
        // Only a change in watertightness alters the water grid, so other block changes are
        // ignored.
        if (FloodWater.watertight(before, level, pos) == FloodWater.watertight(after, level, pos)) return;
        // Same packing as the tile keys, so the lookup below finds the tile of this chunk.
        long key = FloodTile.pack(pos.getX() >> 4, pos.getZ() >> 4);
        for (FloodSim s : f.sims.values()) {
            // Blocks more than one block outside a flood's vertical span cannot affect it.
            if (pos.getY() < s.bottom - 1 || pos.getY() > s.top + 1) continue;
            // Chunks the grid has no tile for are skipped; rescan only refreshes existing tiles.
            if (s.grid.tile(key) != null) s.rescan.add(key);
        }
    }

    // per player, the version of every tile last sent to them, by flood id
    private final Map<java.util.UUID, Int2ObjectOpenHashMap<Long2IntOpenHashMap>> sent = new HashMap<>();
    private long lastNanos;
    private int lastTicks;
    /**
     * Range check uses the horizontal distance to the tile center.
     */
    private static final double RANGE = 144.0; // blocks, tiles beyond this are not sent
    private static final double NEAR = 56.0; // inside this every change ships, outside it only on far rounds

    /**
     * Tracks per player and flood the version last sent for each tile, so only changed tiles are
     * sent.
     */
    private void sync(ServerLevel level) {
        // far tiles go out only on every fourth sync
        boolean farRound = level.getGameTime() / 10 % 4 == 0;
        Set<java.util.UUID> here = new HashSet<>();
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            here.add(p.getUUID());
            Int2ObjectOpenHashMap<Long2IntOpenHashMap> per =
                    sent.computeIfAbsent(p.getUUID(), u -> new Int2ObjectOpenHashMap<>());
            // Drops the records of floods that ended.
            per.keySet().removeIf(id -> !sims.containsKey(id)); // their flood ended
            for (FloodSim f : sims.values()) {
                Long2IntOpenHashMap mine = per.computeIfAbsent(f.id, s -> new Long2IntOpenHashMap());
                List<FloodPayloads.Tile> out = new ArrayList<>();
                for (FloodTile t : f.grid.tiles()) {
                    double d2 = dist2(t, p);
                    if (d2 > RANGE * RANGE) continue;
                    if (d2 > NEAR * NEAR && !farRound) continue;
                    boolean known = mine.containsKey(t.key);
                    // A known tile is skipped when its version is unchanged; a tile never sent is
                    // skipped while it has no wet cell, so dry tiles are never sent until they get
                    // wet.
                    if (known ? mine.get(t.key) == t.version : t.wetMask == 0L) continue; // would carry nothing
                    out.add(data(t));
                    mine.put(t.key, t.version);
                }
                // tiles that are gone or well out of range are removed on the client
                for (var it = mine.keySet().iterator(); it.hasNext(); ) {
                    long key = it.nextLong();
                    FloodTile gone = f.grid.tile(key);
                    // Removal uses RANGE + 32 = 176 blocks, so a tile between 144 and 176 blocks
                    // stays on the client without updates rather than flickering in and out.
                    if (gone == null || dist2(gone, p) > (RANGE + 32) * (RANGE + 32)) {
                        // A removal entry carries the true flag and empty arrays.
                        out.add(new FloodPayloads.Tile(key, true, 0, new short[0], new short[0],
                                new byte[0], new byte[0]));
                        it.remove();
                    }
                }
                // For example 200 tiles go out as packets of 96, 96 and 8.
                for (int i = 0; i < out.size(); i += 96) { // at most 96 tiles per packet
                    PacketDistributor.sendToPlayer(p, new FloodPayloads.FloodSync(f.id, f.grid.c,
                            new ArrayList<>(out.subList(i, Math.min(out.size(), i + 96)))));
                }
            }
        }
        sent.keySet().retainAll(here); // players no longer in the level forget what they had
    }

    private static double dist2(FloodTile t, net.minecraft.server.level.ServerPlayer p) {
        // Distance from the tile's center block column to the player, ignoring height.
        double dx = t.tx * 16 + 8 - p.getX(), dz = t.tz * 16 + 8 - p.getZ();
        return dx * dx + dz * dz;
    }

    private static FloodPayloads.Tile data(FloodTile t) {
        int cells = t.cells();
        short[] s = new short[cells], fl = new short[cells];
        byte[] u = new byte[cells], v = new byte[cells];
        for (int k = 0; k < cells; k++) {
            // Short.MIN_VALUE cannot come from the clamped values below, whose range is ±32767, so
            // it marks unusable cells.
            if (!t.usable(k)) { // unusable cell, marked with the sentinel
                s[k] = fl[k] = Short.MIN_VALUE;
                continue;
            }
            // Heights are fixed point in 1/32 block: a floor of 64.5 becomes 2064.
            fl[k] = (short) Math.max(-32767, Math.min(32767, Math.round(t.floor[k] * 32f)));
            float r = t.real[k];
            // Wet cells send their surface; dry ones send the column's water surface (r == r is
            // false only for NaN) raised to at least the floor, or the floor when there is no
            // water.
            float level = t.wet(k) ? t.surface(k) : r == r ? Math.max(r, t.floor[k]) : t.floor[k];
            s[k] = (short) Math.max(-32767, Math.min(32767, Math.round(level * 32f)));
            // Flow components are sent in units of 1/24, clamped to ±127.
            u[k] = (byte) Math.max(-127, Math.min(127, Math.round(t.u[k] * 24f)));
            v[k] = (byte) Math.max(-127, Math.min(127, Math.round(t.v[k] * 24f)));
        }
        return new FloodPayloads.Tile(t.key, false, t.wetMask, s, fl, u, v);
    }

    public String stats() {
        StringBuilder sb = new StringBuilder();
        // Average milliseconds per tick since the last call, 0 when no tick ran.
        double ms = lastTicks == 0 ? 0 : lastNanos / 1e6 / lastTicks;
        sb.append(String.format(Locale.ROOT, "%d floods, %.3f ms per tick", sims.size(), ms));
        for (FloodSim f : sims.values()) {
            int wet = 0;
            for (FloodTile t : f.grid.tiles()) wet += Long.bitCount(t.wetMask);
            sb.append(String.format(Locale.ROOT,
                    " | flood %d: %d chunks (%d awake, %d waiting), %d wet cells of %d blocks, %d steps, source %s at %d %d level %.1f",
                    f.id, f.grid.tileCount(), f.grid.awake(), f.grid.wanted.size(), wet, f.grid.c,
                    f.grid.steps, f.sourceSet ? "set" : "not yet", f.srcX, f.srcZ, f.base));
        }
        // Each call starts a new measuring window.
        lastNanos = 0;
        lastTicks = 0;
        return sb.toString();
    }

    // persistence
    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (FloodSim f : sims.values()) list.add(f.save());
        // Unclaimed grids are written back so they survive another save before a flood claims
        // them.
        for (CompoundTag t : saved.values()) list.add(t); // saved grids not yet claimed by a flood
        tag.put("floods", list);
        return tag;
    }

    private static FloodSims load(CompoundTag tag) {
        FloodSims f = new FloodSims(null);
        for (net.minecraft.nbt.Tag t : tag.getListOrEmpty("floods")) {
            // An entry without an id is stored under -1.
            if (t instanceof CompoundTag c) f.saved.put(c.getIntOr("id", -1), c);
        }
        return f;
    }
}
