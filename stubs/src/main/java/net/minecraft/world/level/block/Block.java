// Stand-in of the host (Minecraft): a kind of block, with its states, shape and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds a block's states and default state as Minecraft does, but keeps state ids, tags, fire
 * values and drop fallbacks itself: tags come from code or class-path JSON instead of loaded data
 * packs, and fire values sit on the block instead of in Minecraft's fire tables.
 */
public class Block extends BlockBehaviour implements ItemLike {

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every state made so far, by id (for getId/stateById). */
    private static final List<BlockState> BY_ID = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    /** Stand-in: the block tags this block is in (vanilla ones are bound by Blocks). */
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private Holder.Reference<Block> holder;
    /** Stand-in: fire behaviour (NeoForge reads it through isFlammable/getFlammability). */
    private int flammability;
    private int fireSpread;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(b);
        this.stateDefinition = b.create((owner, values, def) -> {
            BlockState s = new BlockState(owner, values);
            // Each state takes the next id as it is made, even for blocks never registered,
            // whereas Minecraft numbers only registered blocks' states, in registry order.
            synchronized (BY_ID) {
                BY_ID.add(s);
            }
            return s;
        });
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** This block's default state with the values of the properties it shares with the given state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState withPropertiesOf(BlockState other) {
        BlockState s = defaultBlockState();
        for (var e : other.getValues().entrySet()) {
            if (s.hasProperty(e.getKey())) s = s.setValue((net.minecraft.world.level.block.state.properties.Property) e.getKey(), (Comparable) e.getValue());
        }
        return s;
    }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState();
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    /** Stand-in: sets how readily fire catches and spreads on this block (0 = not flammable). */
    public Block fire(int spread, int flammability) {
        this.fireSpread = spread;
        this.flammability = flammability;
        return this;
    }

    public int getFlammability(BlockState state) {
        return flammability;
    }

    public int getFireSpreadSpeed(BlockState state) {
        return fireSpread;
    }

    /** Stand-in: the tags this block is in. */
    public Set<TagKey<Block>> tags() {
        return tags;
    }

    private static final java.util.Map<TagKey<Block>, Set<net.minecraft.resources.Identifier>> DATA_TAGS = new java.util.HashMap<>();

    /** Whether the block is in the tag: bound in code, or listed in the tag's data files. */
    public boolean isIn(TagKey<Block> tag) {
        if (tags.contains(tag)) return true;
        net.minecraft.resources.Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id != null && dataTag(tag).contains(id);
    }

    /** The ids listed by data/NS/tags/block/PATH.json files on the class path ("#tag" entries followed). */
    private static synchronized Set<net.minecraft.resources.Identifier> dataTag(TagKey<Block> tag) {
        Set<net.minecraft.resources.Identifier> out = DATA_TAGS.get(tag);
        if (out != null) return out;
        out = new HashSet<>();
        DATA_TAGS.put(tag, out);
        String file = "data/" + tag.location().getNamespace() + "/tags/block/" + tag.location().getPath() + ".json";
        try {
            var urls = Block.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (var in = new java.io.InputStreamReader(urls.nextElement().openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                    var values = com.google.gson.JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values");
                    for (var v : values) {
                        String s = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                        if (s.startsWith("#")) {
                            out.addAll(dataTag(TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                                    net.minecraft.resources.Identifier.parse(s.substring(1)))));
                        } else {
                            out.add(net.minecraft.resources.Identifier.parse(s));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        if (holder == null) {
            ResourceKey<Block> key = BuiltInRegistries.BLOCK.getResourceKey(this).orElse(properties.id);
            holder = new Holder.Reference<>(key, this, tags);
        }
        return holder;
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unknown" : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** A column centred in the block, width and heights in sixteenths. */
    public static VoxelShape column(double width, double minY, double maxY) {
        double h = width / 2.0;
        return box(8 - h, minY, 8 - h, 8 + h, maxY, 8 + h);
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (BY_ID) {
            int i = BY_ID.indexOf(state);
            return Math.max(i, 0);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * What breaking the state yields: what its block's loot table (loot_table/blocks/ID) gives; the host's own blocks,
     * whose tables the stand-in does not ship, yield their own item, unless they have none or no loot.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        return getDrops(state, level, pos, be, null, ItemStack.EMPTY);
    }

    /**
     * Breaker and tool are ignored here, whereas Minecraft hands them to the loot table, so silk
     * touch or fortune never change these drops.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be,
                                           Entity breaker, ItemStack tool) {
        Block b = state.getBlock();
        if (b.properties.noLootTable || state.isAir() || b.properties.liquid) return List.of();
        net.minecraft.resources.Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        net.minecraft.world.level.storage.loot.LootTable table = id == null ? null
                : net.minecraft.world.level.storage.loot.LootTable.get(id.withPath("blocks/" + id.getPath()));
        if (table != null) return table.getRandomItems(state, level.getRandom());
        if (id != null && !id.getNamespace().equals("minecraft")) return List.of();
        // A two-high block drops from its lower half only.
        var half = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
        if (state.hasProperty(half) && state.getValue(half)
                == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) return List.of();
        // With no table found, a minecraft block yields itself: stone gives stone here, where
        // Minecraft's table gives cobblestone.
        Item item = b.asItem();
        if (item == null || item == Items.AIR) return List.of();
        return List.of(new ItemStack(item));
    }

    /**
     * Only spawns the drops; Minecraft's version also runs the state's after-break step, such as
     * dropping experience.
     */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, level.getBlockEntity(pos))) popResource(level, pos, s);
        }
    }

    public static void popResource(net.minecraft.world.level.Level level, BlockPos pos, ItemStack stack) {
        // Spawns at the exact block centre and ignores the block-drop game rule, unlike Minecraft,
        // which adds a small random offset and skips drops when that rule is off.
        if (level.isClientSide() || stack.isEmpty()) return;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
