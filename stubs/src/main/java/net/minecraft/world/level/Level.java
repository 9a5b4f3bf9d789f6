// Stand-in of the host (Minecraft): a world of blocks and entities: the plain generated terrain plus the edits made
// since (kept per chunk with heightmaps that follow them), biomes from the same rule, block entities, time and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds blocks, light sources, biome edits, time and weather in a WorldData that a client-side
 * Level can share with a server-side one, and generates any chunk it is asked for on the spot from
 * the seeded generator. It answers the host's calls more plainly than the game does: one dimension
 * type, every chunk counted as loaded, light that does not spread through blocks, rays sampled in
 * steps, and breakage checked only for the block above.
 */
public abstract class Level implements BlockGetter {

    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));

    /**
     * The state of a world that a server level and the client's view of it can share: blocks (generated plus
     * edits), block light sources, time and weather.
     */
    protected static final class WorldData {
        final long seed;
        final ChunkGenerator generator;
        final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
        /** Light-emitting edited blocks: packed position -> emission. */
        final Long2IntOpenHashMap emitters = new Long2IntOpenHashMap();
        final WorldBorder border = new WorldBorder();
        long gameTime;
        long dayTime;
        float rainLevel, oRainLevel, thunderLevel, oThunderLevel;
        boolean raining, thundering;
        /** Biomes set by /fillbiome, by column (packed as the chunks are). */
        final Long2ObjectOpenHashMap<Holder<Biome>> biomeEdits = new Long2ObjectOpenHashMap<>();

        WorldData(long seed, boolean flat) {
            this.seed = seed;
            this.generator = new ChunkGenerator(seed, Level::biome, flat);
        }
    }

    protected final WorldData data;
    private final EnvironmentAttributeSystem environmentAttributes;
    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    public final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    /** The players among the entities (kept apart: chunk loading asks for them often). */
    protected final List<Player> playerList = new ArrayList<>();
    private final TickRateManager tickRateManager = new TickRateManager();
    private DamageSources damageSources;

    /** A client-side level of its own (seed 0). */
    protected Level() {
        this(new WorldData(0L, false), true, OVERWORLD);
    }

    /** A client-side view sharing the blocks, time and weather of another level (the integrated server's). */
    protected Level(Level shared) {
        this(shared.data, true, shared.dimension);
    }

    /** A server-side level over a fresh plain world. */
    protected Level(long seed, ResourceKey<Level> dimension) {
        this(seed, dimension, false);
    }

    /** A server-side level over a fresh world: plain, or flat (the flat world type). */
    protected Level(long seed, ResourceKey<Level> dimension, boolean flat) {
        this(new WorldData(seed, flat), false, dimension);
    }

    private Level(WorldData data, boolean clientSide, ResourceKey<Level> dimension) {
        this.data = data;
        this.clientSide = clientSide;
        this.dimension = dimension;
        this.environmentAttributes = EnvironmentAttributeSystem.create(this);
    }

    /** The level's sky, light and fog attributes: the host's dynamic layers and those added to them. */
    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    // ------------------------------------------------------------------ identity and shape

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        // Always the overworld type, whatever the dimension key, unlike the game, where each level
        // has its own dimension type; so canHaveWeather gives the overworld type's answer in every
        // dimension here.
        return DimensionType.OVERWORLD;
    }

    public long getSeed() {
        return data.seed;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public int getSeaLevel() {
        return ChunkGenerator.SEA_LEVEL;
    }

    public int getMinY() {
        return ChunkGenerator.MIN_Y;
    }

    /** The height of the world in blocks. */
    public int getHeight() {
        return ChunkGenerator.HEIGHT;
    }

    /** The highest y a block can be at. */
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public WorldBorder getWorldBorder() {
        return data.border;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Difficulty getDifficulty() {
        MinecraftServer s = getServer();
        return s != null ? s.getDifficulty() : Difficulty.NORMAL;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The game passes the chunk's inhabited time and the moon brightness here; this stub
        // passes 0 and 1.0 for every position, so only the difficulty setting and the day time
        // change the result.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0f);
    }

    // ------------------------------------------------------------------ chunks

    private static long chunkKey(int cx, int cz) {
        return (long) cx & 0xFFFFFFFFL | ((long) cz & 0xFFFFFFFFL) << 32;
    }

    /** The chunk, made (generated) if it never was; loading it is the server level's business. */
    protected LevelChunk chunk(int cx, int cz) {
        synchronized (data.chunks) {
            LevelChunk c = data.chunks.get(chunkKey(cx, cz));
            if (c == null) {
                c = new LevelChunk(this, data.generator, cx, cz);
                data.chunks.put(chunkKey(cx, cz), c);
            }
            return c;
        }
    }

    /** Stand-in: every chunk made so far (for saving). */
    protected List<LevelChunk> allChunks() {
        synchronized (data.chunks) {
            return new ArrayList<>(data.chunks.values());
        }
    }

    /** Whether the chunk is loaded (a client sees every chunk). */
    public boolean hasChunk(int cx, int cz) {
        // True for any chunk, unlike the game, where a chunk that is not loaded gives false; so
        // getChunk with load false never returns null here, and reading any chunk generates it at
        // once.
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunkAt(pos);
    }

    public LevelChunk getChunk(int cx, int cz) {
        return chunk(cx, cz);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean load) {
        if (!load && !hasChunk(cx, cz)) return null;
        return getChunk(cx, cz);
    }

    public ChunkGenerator generator() {
        return data.generator;
    }

    // ------------------------------------------------------------------ blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height the game gives void air; this stub gives plain air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return chunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        return chunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets the block; swaps its block entity (made from the new block, or dropped); keeps the heightmaps. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos p = pos.immutable();
        LevelChunk c = chunk(p.getX() >> 4, p.getZ() >> 4);
        BlockState old = c.setBlockState(p, state);
        if (old == state) return false;
        int light = state.getLightEmission();
        synchronized (data.emitters) {
            if (light > 0) data.emitters.put(p.asLong(), light);
            else data.emitters.remove(p.asLong());
        }
        BlockEntity be = c.getBlockEntities().get(p);
        if (be != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) {
            c.getBlockEntities().remove(p);
            be.setRemoved();
            be = null;
        } else if (be != null) {
            be.setBlockState(state);
        }
        if (be == null && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity nb = eb.newBlockEntity(p, state);
            if (nb != null) {
                nb.setLevel(this);
                c.getBlockEntities().put(p, nb);
                blockEntityAdded(nb);
                nb.onLoad();
            }
        }
        onBlockStateChange(p, old, state);
        onBlockChanged(p, old, state);
        // Neighbour update (plain): what stood on the block and can no longer stay there breaks.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) {
            BlockPos up = p.above();
            BlockState above = getBlockState(up);
            if (!above.isAir() && !above.liquid() && !above.canSurvive(this, up)) {
                Block.dropResources(above, this, up);
                setBlock(up, above.getFluidState().createLegacyBlock(), flags, recursionLeft - 1);
            }
        }
        return true;
    }

    /** The host's hook for a block state change at a position, old and new state (empty here; mixins inject into it). */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Called after a block changed (the server level hooks neighbour updates and the mod's events here). */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
    }

    /** Called when a block entity is placed (the server level starts its ticker). */
    protected void blockEntityAdded(BlockEntity be) {
    }

    /** A block entity asks to be saved (setChanged). */
    public void blockEntityChanged(BlockPos pos) {
        chunk(pos.getX() >> 4, pos.getZ() >> 4).markUnsaved();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * isMoving is ignored; the game adds the moved-by-piston update flag when it is true.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState f = getFluidState(pos);
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /** Breaks the block: drops its items if asked, leaves its fluid (or air). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // The breaker is ignored; the game passes it on to the drops (its tool) and to the
        // block-destroy game event, and also plays the break effects, none of which happens here.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState f = state.getFluidState();
        if (drop) Block.dropResources(state, this, pos);
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /**
     * Empty in this stub; the game tells all six neighbours of the change here, so only the
     * block-above check inside setBlock reacts to edits.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (getBlockState(n).getSignal(this, n, d) > 0) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ heights, light, sky

    public int getHeight(Heightmap.Types type, int x, int z) {
        return chunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Open to the sky: at or above the column's motion-blocking top. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Plain light: sky 15 in the open, else 0; block light fades by one a block from each light source. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The game spreads light through blocks, and opaque blocks stop it; here block light is a
        // source's emission less its taxicab distance to the position, through any blocks. For
        // example, a source of 15 three blocks across and one up gives 11, wall or not. Sky light
        // is only 15 or 0, so it does not fade under an overhang.
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = 0;
        synchronized (data.emitters) {
            for (Long2IntOpenHashMap.Entry e : data.emitters.long2IntEntrySet()) {
                long k = e.getLongKey();
                int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY())
                        + Math.abs(BlockPos.getZ(k) - pos.getZ());
                best = Math.max(best, e.getIntValue() - d);
            }
        }
        return best;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    /** The sky light the level's attributes give (15 by day), less rain and thunder. */
    public int getSkyDarken() {
        int dark = Math.round(15 - environmentAttributes.getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL));
        dark += (int) (getRainLevel(1f) * 3 + getThunderLevel(1f) * 2);
        return Math.min(dark, 11);
    }

    // ------------------------------------------------------------------ biomes and registries

    private static final Map<ResourceKey<Biome>, Holder.Reference<Biome>> BIOMES = new LinkedHashMap<>();

    /** The biome holders the plain world uses, with their climate and tags. */
    static synchronized Holder<Biome> biome(ResourceKey<Biome> key) {
        if (BIOMES.isEmpty()) {
            addBiome(Biomes.PLAINS, true, 0.8f, 0.4f);
            addBiome(Biomes.SNOWY_PLAINS, true, 0.0f, 0.5f);
            addBiome(Biomes.DESERT, false, 2.0f, 0.0f);
            addBiome(Biomes.SWAMP, true, 0.8f, 0.9f);
            addBiome(Biomes.MANGROVE_SWAMP, true, 0.8f, 0.9f);
            addBiome(Biomes.RIVER, true, 0.5f, 0.5f, BiomeTags.IS_RIVER);
            addBiome(Biomes.BEACH, true, 0.8f, 0.4f, BiomeTags.IS_BEACH);
            addBiome(Biomes.OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN);
            addBiome(Biomes.DEEP_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN);
            addBiome(Biomes.WARM_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN);
            addBiome(Biomes.LUKEWARM_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN);
            addBiome(Biomes.DEEP_LUKEWARM_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN);
            addBiome(Biomes.COLD_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN);
            addBiome(Biomes.DEEP_COLD_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN);
            addBiome(Biomes.FROZEN_OCEAN, true, 0.0f, 0.5f, BiomeTags.IS_OCEAN);
            addBiome(Biomes.DEEP_FROZEN_OCEAN, true, 0.5f, 0.5f, BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN);
        }
        Holder.Reference<Biome> h = BIOMES.get(key);
        if (h == null) throw new IllegalStateException("Missing biome " + key);
        return h;
    }

    @SafeVarargs
    private static void addBiome(ResourceKey<Biome> key, boolean precipitation, float temperature, float downfall,
                                 TagKey<Biome>... tags) {
        java.util.Set<TagKey<Biome>> set = new java.util.HashSet<>(java.util.Arrays.asList(tags));
        BIOMES.put(key, new Holder.Reference<>(key, new Biome(precipitation, temperature, downfall), set));
    }

    /**
     * Looks the biome up by column and ignores y, unlike the game, whose biomes can change with
     * height.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        synchronized (data.biomeEdits) {
            Holder<Biome> edited = data.biomeEdits.get(chunkKey(pos.getX(), pos.getZ()));
            if (edited != null) return edited;
        }
        return data.generator.biomeAt(pos.getX(), pos.getZ());
    }

    /**
     * Stand-in (/fillbiome): the biome of the columns x0..x1, z0..z1 (biomes here are per column), or back to the
     * generated one where it is that; false for an unknown biome. Kept in the world's save.
     */
    public boolean setBiome(int x0, int z0, int x1, int z1, Identifier id) {
        Holder<Biome> biome;
        try {
            biome = biome(ResourceKey.create(Registries.BIOME, id));
        } catch (IllegalStateException e) {
            return false;
        }
        synchronized (data.biomeEdits) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    if (data.generator.biomeAt(x, z) == biome) data.biomeEdits.remove(chunkKey(x, z));
                    else data.biomeEdits.put(chunkKey(x, z), biome);
                }
            }
        }
        return true;
    }

    /** Stand-in: the /fillbiome columns (x, z) and their biome ids, for the save. */
    protected Map<Long, String> biomeEdits() {
        Map<Long, String> out = new LinkedHashMap<>();
        synchronized (data.biomeEdits) {
            data.biomeEdits.forEach((k, b) -> out.put(k, b.getRegisteredName()));
        }
        return out;
    }

    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }

    public boolean isRainingAt(BlockPos pos) {
        return getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    private RegistryAccess registryAccess;
    private final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> damageTypes = new HashMap<>();

    public RegistryAccess registryAccess() {
        if (registryAccess == null) {
            RegistryAccess ra = new RegistryAccess();
            HolderLookup.Simple<Biome> biomes = new HolderLookup.Simple<>();
            biome(Biomes.PLAINS);
            synchronized (Level.class) {
                for (Holder.Reference<Biome> h : BIOMES.values()) biomes.add(h);
            }
            ra.put(Registries.BIOME, biomes);
            ra.put(Registries.DAMAGE_TYPE, new HolderLookup.RegistryLookup<DamageType>() {
                @Override
                public java.util.Optional<Holder.Reference<DamageType>> get(ResourceKey<DamageType> key) {
                    return java.util.Optional.of(damageType(key));
                }
            });
            registryAccess = ra;
        }
        return registryAccess;
    }

    /**
     * A damage type by key, read from its data file (data/NS/damage_type/PATH.json on the class path: message_id,
     * exhaustion); vanilla's few used ones without a file are made plainly.
     */
    synchronized Holder.Reference<DamageType> damageType(ResourceKey<DamageType> key) {
        Holder.Reference<DamageType> h = damageTypes.get(key);
        if (h != null) return h;
        Identifier id = key.location();
        String file = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
        DamageType type;
        try (var in = Level.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                type = new DamageType(o.get("message_id").getAsString(),
                        o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.1f);
            } else if (id.getNamespace().equals("minecraft")) {
                type = new DamageType(id.getPath(), 0.1f);
            } else {
                throw new IllegalStateException("Missing damage type " + id + " (no " + file + ")");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        java.util.Set<TagKey<DamageType>> tags = new java.util.HashSet<>();
        if (id.getNamespace().equals("minecraft") && java.util.Set.of("in_fire", "on_fire", "lava", "hot_floor",
                "campfire", "fireball", "unattributed_fireball").contains(id.getPath())) {
            tags.add(DamageTypeTags.IS_FIRE);
        }
        h = new Holder.Reference<>(key, type, tags);
        damageTypes.put(key, h);
        return h;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(this::damageType);
        return damageSources;
    }

    // ------------------------------------------------------------------ time and weather

    public long getGameTime() {
        return data.gameTime;
    }

    protected void setGameTime(long time) {
        data.gameTime = time;
    }

    public long getDayTime() {
        return data.dayTime;
    }

    public void setDayTime(long time) {
        data.dayTime = time;
    }

    /** The overworld's clock (time of day, counting days). */
    public long getOverworldClockTime() {
        return data.dayTime;
    }

    public boolean canHaveWeather() {
        return dimensionType().hasSkyLight() && !dimensionType().hasCeiling();
    }

    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, data.oRainLevel, data.rainLevel);
    }

    public void setRainLevel(float level) {
        float v = Mth.clamp(level, 0f, 1f);
        data.oRainLevel = v;
        data.rainLevel = v;
    }

    public float getThunderLevel(float partialTick) {
        return Mth.lerp(partialTick, data.oThunderLevel, data.thunderLevel) * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        float v = Mth.clamp(level, 0f, 1f);
        data.oThunderLevel = v;
        data.thunderLevel = v;
    }

    public boolean isRaining() {
        return getRainLevel(1f) > 0.2f;
    }

    public boolean isThundering() {
        return getThunderLevel(1f) > 0.9f;
    }

    /** Sets the weather the level eases toward. */
    protected void setWeather(boolean raining, boolean thundering) {
        data.raining = raining;
        data.thundering = thundering;
    }

    /** Time and weather move on by one tick (the weather eases toward what is set). */
    protected void tickTime() {
        data.gameTime++;
        data.dayTime++;
        data.oRainLevel = data.rainLevel;
        data.oThunderLevel = data.thunderLevel;
        data.rainLevel = Mth.clamp(data.rainLevel + (data.raining ? 0.01f : -0.01f), 0f, 1f);
        data.thunderLevel = Mth.clamp(data.thunderLevel + (data.thundering ? 0.01f : -0.01f), 0f, 1f);
    }

    // ------------------------------------------------------------------ entities

    /** Adds the entity to the level (it ticks from the next tick on). */
    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) {
            if (entities.contains(entity)) return false;
            entities.add(entity);
            if (entity instanceof Player p) playerList.add(p);
        }
        if (entity.level() != this) entity.setLevel(this);
        entity.onAddedToLevel();
        return true;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        synchronized (entities) {
            for (Player p : playerList) if (!p.isRemoved()) out.add(p);
        }
        return out;
    }

    protected List<Entity> entitySnapshot() {
        synchronized (entities) {
            return new ArrayList<>(entities);
        }
    }

    /** The removed entities leave the level's list, each told so (onRemovedFromLevel). */
    protected void dropRemovedEntities() {
        List<Entity> gone = new ArrayList<>();
        synchronized (entities) {
            entities.removeIf(e -> {
                if (e.isRemoved()) gone.add(e);
                return e.isRemoved();
            });
            playerList.removeIf(Entity::isRemoved);
        }
        for (Entity e : gone) e.onRemovedFromLevel();
    }

    public Entity getEntity(int id) {
        for (Entity e : entitySnapshot()) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entitySnapshot()) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (test.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** Entities touching the box, but the one left out, that pass the test (null test: all). */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && (test == null || test.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, null);
    }

    public Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance, false);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (Player p : players()) {
            if (!creativeToo && (p.isSpectator() || p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** No block collision shape inside the box (entities are not counted). */
    public boolean noCollision(AABB box) {
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX - 1e-7), y1 = Mth.floor(box.maxY - 1e-7), z1 = Mth.floor(box.maxZ - 1e-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    p.set(x, y, z);
                    VoxelShape s = getBlockState(p).getCollisionShape(this, p);
                    for (AABB b : s.toAabbs()) if (b.move(x, y, z).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity argument is ignored; the game also checks the world border and the collision
        // shapes of entities such as boats for it.
        return noCollision(box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    // ------------------------------------------------------------------ rays

    /** Walks the ray block by block and stops at the first shape (collision or outline) or fluid asked for. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Samples the segment at eight points per block of length instead of walking every block
        // the ray crosses, as the game does, so a block whose corner falls between two samples is
        // missed. For example, a 3-block ray gives 24 steps and 25 samples. The face reported on a
        // hit is the one facing back along the ray, not the face the shape was struck on.
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale(i / (double) steps));
            BlockPos p = BlockPos.containing(at);
            if (p.equals(last)) continue;
            last = p;
            BlockState s = getBlockState(p);
            VoxelShape shape = ctx.block() == ClipContext.Block.COLLIDER ? s.getCollisionShape(this, p) : s.getShape(this, p);
            for (AABB b : shape.toAabbs()) {
                var hit = b.move(p).clip(from, to);
                if (hit.isPresent()) return new BlockHitResult(hit.get(), Direction.getApproximateNearest(-d.x, -d.y, -d.z), p, false);
            }
            FluidState f = s.getFluidState();
            boolean fluid = switch (ctx.fluid()) {
                case NONE -> false;
                case SOURCE_ONLY -> f.isSource();
                case ANY -> !f.isEmpty();
                case WATER -> f.is(net.minecraft.tags.FluidTags.WATER);
            };
            // A fluid hit reports the sample point, not where the ray meets the fluid's surface as
            // in the game.
            if (fluid) return new BlockHitResult(at, Direction.getApproximateNearest(-d.x, -d.y, -d.z), p, false);
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }

    // ------------------------------------------------------------------ effects (no-ops: nothing is drawn or heard)

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
                                         double dz) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }
}
