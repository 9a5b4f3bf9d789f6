// Stand-in of the host (Minecraft): a level run by the server: chunks loaded around players (and forced ones),
// entities and block entities ticked, saved data per type, the world spawn.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {

    /** Chunks within this many chunks of a player are loaded. */
    public static final int VIEW_DISTANCE = 8;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(this);
    private final GameRules gameRules = new GameRules();
    private final LongOpenHashSet forced = new LongOpenHashSet();
    /** Chunks loaded on demand (getChunk) stay loaded until the end of the tick. */
    private final LongOpenHashSet loadedThisTick = new LongOpenHashSet();
    private final List<TickingBlockEntity> tickers = new ArrayList<>();
    private PoiManager poiManager;
    /** Told of each block change, as the block updates reach the clients viewing this level. */
    private final List<BlockChangeListener> blockChangeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A client level viewing this level, told of its block changes. */
    public interface BlockChangeListener {
        void blockChanged(BlockPos pos, BlockState oldState, BlockState newState);
    }

    private record TickingBlockEntity(BlockEntity be, BlockEntityTicker<BlockEntity> ticker) {
    }

    public ServerLevel(MinecraftServer server, long seed) {
        this(server, seed, false);
    }

    /** {@code flat}: the flat world type (see ChunkGenerator) instead of the plain terrain. */
    public ServerLevel(MinecraftServer server, long seed, boolean flat) {
        super(seed, OVERWORLD, flat);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    /** The old constructor (seed 0). */
    public ServerLevel(MinecraftServer server) {
        this(server, 0L);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PoiManager getPoiManager() {
        if (poiManager == null) poiManager = new PoiManager();
        return poiManager;
    }

    public LevelData.RespawnData getRespawnData() {
        return new LevelData.RespawnData(new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0f, 0f);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        synchronized (entities) {
            for (var p : playerList) if (p instanceof ServerPlayer sp && !sp.isRemoved()) out.add(sp);
        }
        return out;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    // ------------------------------------------------------------------ chunk loading

    private static long key(int cx, int cz) {
        return (long) cx & 0xFFFFFFFFL | ((long) cz & 0xFFFFFFFFL) << 32;
    }

    /** Loaded: near a player, forced, or loaded on demand this tick. */
    @Override
    public boolean hasChunk(int cx, int cz) {
        long k = key(cx, cz);
        synchronized (forced) {
            if (forced.contains(k) || loadedThisTick.contains(k)) return true;
        }
        synchronized (entities) {
            for (var p : playerList) {
                if (p.isRemoved()) continue;
                int pcx = p.blockPosition().getX() >> 4, pcz = p.blockPosition().getZ() >> 4;
                if (Math.abs(pcx - cx) <= VIEW_DISTANCE && Math.abs(pcz - cz) <= VIEW_DISTANCE) return true;
            }
        }
        return false;
    }

    /** Loads (generates) the chunk if it is not loaded. */
    @Override
    public LevelChunk getChunk(int cx, int cz) {
        if (!hasChunk(cx, cz)) {
            synchronized (forced) {
                loadedThisTick.add(key(cx, cz));
            }
        }
        return chunk(cx, cz);
    }

    /** The chunks forced loaded (chunk x in the low 32 bits, z in the high ones). */
    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() {
        synchronized (forced) {
            return new LongOpenHashSet(forced);
        }
    }

    public boolean setChunkForced(int cx, int cz, boolean add) {
        synchronized (forced) {
            return add ? forced.add(key(cx, cz)) : forced.remove(key(cx, cz));
        }
    }

    /** Loaded chunk or null (never loads). */
    LevelChunk chunkNow(int cx, int cz) {
        return hasChunk(cx, cz) ? chunk(cx, cz) : null;
    }

    // ------------------------------------------------------------------ block entities

    @Override
    @SuppressWarnings("unchecked")
    protected void blockEntityAdded(BlockEntity be) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntityTicker<BlockEntity> t = (BlockEntityTicker<BlockEntity>) eb.getTicker(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
            if (t != null) {
                synchronized (tickers) {
                    tickers.add(new TickingBlockEntity(be, t));
                }
            }
        }
    }

    private void tickBlockEntities() {
        List<TickingBlockEntity> list;
        synchronized (tickers) {
            tickers.removeIf(t -> t.be().isRemoved());
            list = new ArrayList<>(tickers);
        }
        for (TickingBlockEntity t : list) {
            BlockEntity be = t.be();
            BlockPos p = be.getBlockPos();
            if (be.isRemoved() || !hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
            t.ticker().tick(this, p, be.getBlockState(), be);
        }
    }

    /** A block entity's update packet, if it has one, goes to the players whose view holds its chunk. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        BlockEntity be = getBlockEntity(pos);
        var packet = be == null ? null : be.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer p : players()) {
            if (p.connection != null && Math.abs((p.getBlockX() >> 4) - (pos.getX() >> 4)) <= VIEW_DISTANCE
                    && Math.abs((p.getBlockZ() >> 4) - (pos.getZ() >> 4)) <= VIEW_DISTANCE) p.connection.send(packet);
        }
    }

    // ------------------------------------------------------------------ effects

    /** Particles sent to the players near them (drawing is a no-op here); returns how many were sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().isEmpty() ? 0 : count;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean always, double x, double y,
                                                         double z, int count, double dx, double dy, double dz,
                                                         double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** The spot a bolt near the position would strike: the top of a lightning rod nearby, else the surface. */
    public BlockPos findLightningTargetAround(BlockPos pos) {
        BlockPos top = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 16; dz++) {
                BlockPos c = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos.offset(dx, 0, dz)).below();
                if (getBlockState(c).is(BlockTags.LIGHTNING_RODS)) return c.above();
            }
        }
        return top;
    }

    public void addBlockChangeListener(BlockChangeListener listener) {
        blockChangeListeners.add(listener);
    }

    /** The server level's own block state change hook (empty here; mixins inject into it). */
    @Override
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    // ------------------------------------------------------------------ block ticks

    /** The block ticks waiting for their game time: position -> the block that asked and when. */
    private final java.util.Map<BlockPos, ScheduledTick> blockTicks = new java.util.HashMap<>();

    private record ScheduledTick(net.minecraft.world.level.block.Block block, long due) {
    }

    /** The block at the position gets a tick in {@code delay} ticks (if it is still that block then). */
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        synchronized (blockTicks) {
            blockTicks.put(pos.immutable(), new ScheduledTick(block, getGameTime() + delay));
        }
    }

    /**
     * A block placed where another stood is told so (it may schedule its ticks); the block update goes to the client
     * levels viewing this level.
     */
    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        if (now.getBlock() != old.getBlock()) now.onPlace(this, pos, old, false);
        for (BlockChangeListener l : blockChangeListeners) l.blockChanged(pos, old, now);
    }

    /** The scheduled block ticks that are due, in loaded chunks. */
    private void tickBlocks() {
        List<java.util.Map.Entry<BlockPos, ScheduledTick>> due = new ArrayList<>();
        synchronized (blockTicks) {
            var it = blockTicks.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                BlockPos p = e.getKey();
                if (e.getValue().due() > getGameTime() || !hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
                due.add(e);
                it.remove();
            }
        }
        for (var e : due) {
            BlockState s = getBlockState(e.getKey());
            if (s.getBlock() == e.getValue().block()) s.tick(this, e.getKey(), random);
        }
    }

    public boolean canSpreadFireAround(BlockPos pos) {
        return true;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setWeather(raining, thundering);
    }

    // ------------------------------------------------------------------ tick

    /**
     * One tick: time (the time of day only while the advance_time rule holds) and weather, block entities, entities
     * (each between EntityTickEvent.Pre and Post). Frozen (/tick freeze): only the players tick.
     */
    public void tick(BooleanSupplier hasTime) {
        boolean frozen = tickRateManager().isFrozen();
        if (!frozen) {
            long day = getDayTime();
            tickTime();
            if (!gameRules.get(GameRules.ADVANCE_TIME)) setDayTime(day);
            tickBlocks();
            tickBlockEntities();
        }
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved() || e.isPassenger() || frozen && !(e instanceof net.minecraft.world.entity.player.Player)) continue;
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e));
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            // Riders tick after their vehicle and are carried along with it.
            for (Entity rider : new ArrayList<>(e.getPassengers())) if (!rider.isRemoved()) rider.rideTick();
        }
        dropRemovedEntities();
        synchronized (forced) {
            loadedThisTick.clear();
        }
    }

    // ------------------------------------------------------------------ save and load

    /** The players' saved data by id: loaded with the world, renewed at each save. */
    private final java.util.Map<String, net.minecraft.nbt.CompoundTag> savedPlayers = new java.util.LinkedHashMap<>();

    /** What was saved of the player with this id, or null (a player who never played here). */
    public net.minecraft.nbt.CompoundTag savedPlayer(java.util.UUID id) {
        return savedPlayers.get(id.toString());
    }

    private static final com.mojang.serialization.Codec<Object> PLAIN = com.mojang.serialization.Codec.of(o -> o, o -> o);

    /**
     * Saves the level to the world folder (level.dat: time, weather, edited blocks with their block entities, the
     * chunks' saved attachments, the saved data), as Java-serialized plain data.
     */
    public void save(java.nio.file.Path worldDir) {
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("flat", generator().isFlat());
        out.put("gameTime", getGameTime());
        out.put("dayTime", getDayTime());
        out.put("rain", getRainLevel(1f));
        out.put("thunder", getThunderLevel(1f));
        java.util.List<Object> blocks = new ArrayList<>();
        for (LevelChunk c : allChunks()) {
            for (var e : c.edits().entrySet()) {
                BlockEntity be = c.getBlockEntity(e.getKey());
                blocks.add(java.util.List.of(e.getKey().asLong(), toPlain(BlockState.CODEC.encode(e.getValue())),
                        be == null ? "" : toPlain(be.saveWithoutMetadata())));
            }
        }
        out.put("blocks", blocks);
        java.util.List<Object> attached = new ArrayList<>();
        for (LevelChunk c : allChunks()) {
            for (var e : c.attachments().entrySet()) saveAttachment(attached, c, e.getKey(), e.getValue());
        }
        out.put("attachments", attached);
        out.put("biomes", new java.util.LinkedHashMap<>(biomeEdits()));
        java.util.Map<String, Object> saved = new java.util.LinkedHashMap<>();
        dataStorage.saveAll((id, d) -> saved.put(id.toString(), toPlain(d)));
        out.put("data", saved);
        // The entities that are saved, each with its type; the players by id (kept for the next time they join).
        java.util.List<Object> entityTags = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved()) continue;
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            if (e instanceof net.minecraft.world.entity.player.Player) {
                e.saveWithoutId(new net.minecraft.world.level.storage.ValueOutput(t));
                savedPlayers.put(e.getUUID().toString(), t);
            } else if (e.shouldBeSaved()) {
                t.putString("id", net.minecraft.world.entity.EntityType.getKey(e.getType()).toString());
                e.saveWithoutId(new net.minecraft.world.level.storage.ValueOutput(t));
                entityTags.add(toPlain(t));
            }
        }
        out.put("entities", entityTags);
        java.util.Map<String, Object> playerTags = new java.util.LinkedHashMap<>();
        savedPlayers.forEach((id, t) -> playerTags.put(id, toPlain(t)));
        out.put("players", playerTags);
        try {
            java.nio.file.Files.createDirectories(worldDir);
            try (var o = new java.io.ObjectOutputStream(java.nio.file.Files.newOutputStream(worldDir.resolve("level.dat")))) {
                o.writeObject(out);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** What {@link #save} wrote in the folder, or null. */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> read(java.nio.file.Path worldDir) {
        java.nio.file.Path f = worldDir.resolve("level.dat");
        if (!java.nio.file.Files.exists(f)) return null;
        try (var i = new java.io.ObjectInputStream(java.nio.file.Files.newInputStream(f))) {
            return (java.util.Map<String, Object>) i.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
    }

    /** Whether the world saved in the folder was made flat (its generation is kept with it, as the host does). */
    public static boolean savedFlat(java.nio.file.Path worldDir) {
        java.util.Map<String, Object> in = read(worldDir);
        return in != null && Boolean.TRUE.equals(in.get("flat"));
    }

    /** Loads what {@link #save} wrote, if the folder has it. */
    @SuppressWarnings("unchecked")
    public void load(java.nio.file.Path worldDir) {
        java.util.Map<String, Object> in = read(worldDir);
        if (in == null) return;
        setGameTime((Long) in.get("gameTime"));
        setDayTime((Long) in.get("dayTime"));
        setRainLevel((Float) in.get("rain"));
        setThunderLevel((Float) in.get("thunder"));
        setWeather(getRainLevel(1f) > 0, getThunderLevel(1f) > 0);
        for (Object o : (java.util.List<Object>) in.get("blocks")) {
            java.util.List<Object> b = (java.util.List<Object>) o;
            BlockPos pos = BlockPos.of((Long) b.get(0));
            setBlock(pos, BlockState.CODEC.decode(fromPlain(b.get(1))), 0);
            BlockEntity be = getBlockEntity(pos);
            if (be != null && fromPlain(b.get(2)) instanceof net.minecraft.nbt.CompoundTag t) be.loadWithComponents(t);
        }
        for (Object o : (java.util.List<Object>) in.getOrDefault("attachments", java.util.List.of())) {
            java.util.List<Object> a = (java.util.List<Object>) o;
            var type = (net.neoforged.neoforge.attachment.AttachmentType<Object>) net.neoforged.neoforge.registries.NeoForgeRegistries
                    .ATTACHMENT_TYPES.getValue(net.minecraft.resources.Identifier.parse((String) a.get(2)));
            if (type == null || type.serializer() == null) continue;
            type.serializer().decode((net.minecraft.nbt.CompoundTag) fromPlain(a.get(3)))
                    .ifPresent(v -> chunk((Integer) a.get(0), (Integer) a.get(1)).setData(type, v));
        }
        for (var e : ((java.util.Map<Long, String>) in.getOrDefault("biomes", java.util.Map.of())).entrySet()) {
            int x = (int) (long) e.getKey(), z = (int) (e.getKey() >> 32);
            setBiome(x, z, x, z, net.minecraft.resources.Identifier.parse(e.getValue()));
        }
        for (var e : ((java.util.Map<String, Object>) in.get("data")).entrySet()) {
            dataStorage.putLoaded(net.minecraft.resources.Identifier.parse(e.getKey()), fromPlain(e.getValue()));
        }
        for (Object o : (java.util.List<Object>) in.getOrDefault("entities", java.util.List.of())) {
            net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag) fromPlain(o);
            var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getOptional(net.minecraft.resources.Identifier.parse(t.getStringOr("id", ""))).orElse(null);
            if (type == null) continue;
            Entity e = type.create(this, net.minecraft.world.entity.EntitySpawnReason.LOAD);
            e.load(new net.minecraft.world.level.storage.ValueInput(t));
            addFreshEntity(e);
        }
        for (var e : ((java.util.Map<String, Object>) in.getOrDefault("players", java.util.Map.of())).entrySet()) {
            savedPlayers.put(e.getKey(), (net.minecraft.nbt.CompoundTag) fromPlain(e.getValue()));
        }
    }

    /** A chunk's attached data of one type, when the type is saved: chunk x, z, type id, its tag. */
    @SuppressWarnings("unchecked")
    private static <T> void saveAttachment(java.util.List<Object> out, LevelChunk c,
                                           net.neoforged.neoforge.attachment.AttachmentType<T> type, Object value) {
        if (type.serializer() == null) return;
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        type.serializer().encode((T) value, t);
        out.add(java.util.List.of(c.x(), c.z(),
                net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), toPlain(t)));
    }

    /** Compound tags become maps tagged "#tag", lists stay lists; plain values stay as they are. */
    private static Object toPlain(Object o) {
        if (o instanceof net.minecraft.nbt.CompoundTag t) {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("#tag", Boolean.TRUE);
            for (String k : t.keySet()) m.put(k, toPlain(t.get(k)));
            return m;
        }
        if (o instanceof java.util.List<?> l) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object x : l) out.add(toPlain(x));
            return l instanceof net.minecraft.nbt.ListTag ? java.util.Map.of("#list", out) : out;
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object o) {
        if (o instanceof java.util.Map<?, ?> m && m.containsKey("#list")) {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            for (Object x : (java.util.List<Object>) m.get("#list")) l.add((net.minecraft.nbt.Tag) fromPlain(x));
            return l;
        }
        if (o instanceof java.util.Map<?, ?> m) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            for (var e : ((java.util.Map<String, Object>) m).entrySet()) {
                if (!e.getKey().equals("#tag")) t.store(e.getKey(), PLAIN, fromPlain(e.getValue()));
            }
            return t;
        }
        if (o instanceof java.util.List<?> l) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object x : l) out.add(fromPlain(x));
            return out;
        }
        return o;
    }

    public PlayerList getPlayerList() {
        return server.getPlayerList();
    }
}
