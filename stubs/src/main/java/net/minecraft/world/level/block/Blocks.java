// Stand-in of the host (Minecraft): the vanilla blocks the mod and the plain terrain use, with their tags.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.Tags;

/**
 * Registers a subset of vanilla blocks with Minecraft's strength, sound, light and fire values,
 * but many are plain Block in place of Minecraft's own classes, so they lack those classes'
 * properties, block entities and behaviour; each is bound in code only to the tags listed beside
 * it.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = reg("air", new Block(p(0f, 0f, MapColor.NONE, SoundType.STONE).air().noCollision().replaceable().noLootTable()));
    public static final Block STONE = reg("stone", new Block(p(1.5f, 6f, MapColor.STONE, SoundType.STONE)), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DEEPSLATE = reg("deepslate", new Block(p(3f, 6f, MapColor.DEEPSLATE, SoundType.DEEPSLATE)), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block BEDROCK = reg("bedrock", new Block(p(-1f, 3600000f, MapColor.STONE, SoundType.STONE).noLootTable()));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(p(2f, 6f, MapColor.STONE, SoundType.STONE)));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block(p(2f, 6f, MapColor.STONE, SoundType.STONE)));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(p(1.5f, 6f, MapColor.STONE, SoundType.STONE)));
    public static final Block CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", new Block(p(1.5f, 6f, MapColor.STONE, SoundType.STONE)));
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", new Block(p(3.5f, 6f, MapColor.DEEPSLATE, SoundType.DEEPSLATE_BRICKS)));
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", new Block(p(3.5f, 6f, MapColor.DEEPSLATE, SoundType.POLISHED_DEEPSLATE)));
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", new Block(p(55f, 1200f, MapColor.DEEPSLATE, SoundType.DEEPSLATE)));
    public static final Block BRICKS = reg("bricks", new Block(p(2f, 6f, MapColor.COLOR_RED, SoundType.STONE)));
    public static final Block SANDSTONE = reg("sandstone", new Block(p(0.8f, 0.8f, MapColor.SAND, SoundType.STONE)));
    public static final Block RED_SANDSTONE = reg("red_sandstone", new Block(p(0.8f, 0.8f, MapColor.COLOR_ORANGE, SoundType.STONE)));
    public static final Block QUARTZ_BLOCK = reg("quartz_block", new Block(p(0.8f, 0.8f, MapColor.QUARTZ, SoundType.STONE)));
    public static final Block PRISMARINE_BRICKS = reg("prismarine_bricks", new Block(p(1.5f, 6f, MapColor.DIAMOND, SoundType.STONE)));
    public static final Block TERRACOTTA = reg("terracotta", new Block(p(1.25f, 4.2f, MapColor.COLOR_ORANGE, SoundType.STONE)), BlockTags.TERRACOTTA);
    public static final Block WHITE_CONCRETE = reg("white_concrete", new Block(p(1.8f, 1.8f, MapColor.SNOW, SoundType.STONE)), Tags.Blocks.CONCRETES);
    public static final Block OBSIDIAN = reg("obsidian", new Block(p(50f, 1200f, MapColor.COLOR_BLACK, SoundType.STONE)));
    /**
     * Gives no light here; Minecraft's crying obsidian glows at level 10.
     */
    public static final Block CRYING_OBSIDIAN = reg("crying_obsidian", new Block(p(50f, 1200f, MapColor.COLOR_BLACK, SoundType.STONE)));
    public static final Block NETHERRACK = reg("netherrack", new Block(p(0.4f, 0.4f, MapColor.NETHER, SoundType.NETHERRACK)), BlockTags.BASE_STONE_NETHER);
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(p(0.5f, 0.5f, MapColor.NETHER, SoundType.STONE).lightLevel(s -> 3)));
    public static final Block COAL_ORE = reg("coal_ore", new Block(p(3f, 3f, MapColor.STONE, SoundType.STONE)), Tags.Blocks.ORES);
    public static final Block IRON_ORE = reg("iron_ore", new Block(p(3f, 3f, MapColor.STONE, SoundType.STONE)), Tags.Blocks.ORES);
    public static final Block IRON_BLOCK = reg("iron_block", new Block(p(5f, 6f, MapColor.METAL, SoundType.METAL)), BlockTags.BEACON_BASE_BLOCKS);
    public static final Block NETHERITE_BLOCK = reg("netherite_block", new Block(p(50f, 1200f, MapColor.COLOR_BLACK, SoundType.NETHERITE_BLOCK)), BlockTags.BEACON_BASE_BLOCKS);
    public static final Block AMETHYST_BLOCK = reg("amethyst_block", new Block(p(1.5f, 1.5f, MapColor.COLOR_PURPLE, SoundType.AMETHYST)));
    public static final Block BUDDING_AMETHYST = reg("budding_amethyst", new Block(p(1.5f, 1.5f, MapColor.COLOR_PURPLE, SoundType.AMETHYST)));
    public static final Block LODESTONE = reg("lodestone", new Block(p(3.5f, 3.5f, MapColor.METAL, SoundType.LODESTONE)));

    public static final Block GRASS_BLOCK = reg("grass_block", new Block(p(0.6f, 0.6f, MapColor.GRASS, SoundType.GRASS)), BlockTags.DIRT);
    public static final Block DIRT = reg("dirt", new Block(p(0.5f, 0.5f, MapColor.DIRT, SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(p(0.5f, 0.5f, MapColor.DIRT, SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(p(0.5f, 0.5f, MapColor.DIRT, SoundType.ROOTED_DIRT)), BlockTags.DIRT);
    public static final Block PODZOL = reg("podzol", new Block(p(0.5f, 0.5f, MapColor.PODZOL, SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block MYCELIUM = reg("mycelium", new Block(p(0.6f, 0.6f, MapColor.COLOR_PURPLE, SoundType.GRASS)), BlockTags.DIRT);
    public static final Block MUD = reg("mud", new Block(p(0.5f, 0.5f, MapColor.DIRT, SoundType.MUD)), BlockTags.DIRT);
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(p(0.1f, 0.1f, MapColor.COLOR_GREEN, SoundType.MOSS)), BlockTags.DIRT);
    public static final Block DIRT_PATH = reg("dirt_path", new Block(p(0.65f, 0.65f, MapColor.DIRT, SoundType.GRASS).shape(Block.box(0, 0, 0, 16, 15, 16))));
    public static final Block FARMLAND = reg("farmland", new FarmlandBlock(p(0.6f, 0.6f, MapColor.DIRT, SoundType.GRAVEL).shape(Block.box(0, 0, 0, 16, 15, 16))));
    public static final Block CLAY = reg("clay", new Block(p(0.6f, 0.6f, MapColor.CLAY, SoundType.GRAVEL)));
    public static final Block SAND = reg("sand", new Block(p(0.5f, 0.5f, MapColor.SAND, SoundType.SAND)), BlockTags.SAND);
    public static final Block RED_SAND = reg("red_sand", new Block(p(0.5f, 0.5f, MapColor.COLOR_ORANGE, SoundType.SAND)), BlockTags.SAND);
    public static final Block GRAVEL = reg("gravel", new Block(p(0.6f, 0.6f, MapColor.STONE, SoundType.GRAVEL)));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(p(0.2f, 0.2f, MapColor.SNOW, SoundType.SNOW)));
    public static final Block SNOW = reg("snow", new SnowLayerBlock(p(0.1f, 0.1f, MapColor.SNOW, SoundType.SNOW)));
    /**
     * Has no collision at all here, where Minecraft's powder snow decides collision per entity,
     * letting leather-booted walkers stand on it.
     */
    public static final Block POWDER_SNOW = reg("powder_snow", new Block(p(0.25f, 0.25f, MapColor.SNOW, SoundType.POWDER_SNOW).noCollision()));
    /**
     * A plain block here, with none of the slipperiness or melting of Minecraft's ice.
     */
    public static final Block ICE = reg("ice", new Block(p(0.5f, 0.5f, MapColor.ICE, SoundType.GLASS).noOcclusion()));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(p(0.5f, 0.5f, MapColor.ICE, SoundType.GLASS)));
    public static final Block BLUE_ICE = reg("blue_ice", new Block(p(2.8f, 2.8f, MapColor.ICE, SoundType.GLASS)));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", new Block(p(1.5f, 3f, MapColor.COLOR_BROWN, SoundType.POINTED_DRIPSTONE).noOcclusion().shape(Block.column(6, 0, 16))));

    public static final Block OAK_LOG = reg("oak_log", new RotatedPillarBlock(p(2f, 2f, MapColor.WOOD, SoundType.WOOD).ignitedByLava()), BlockTags.LOGS).fire(5, 5);
    public static final Block STRIPPED_OAK_LOG = reg("stripped_oak_log", new RotatedPillarBlock(p(2f, 2f, MapColor.WOOD, SoundType.WOOD).ignitedByLava()), BlockTags.LOGS).fire(5, 5);
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(p(2f, 3f, MapColor.WOOD, SoundType.WOOD).ignitedByLava()), BlockTags.PLANKS).fire(5, 20);
    public static final Block DARK_OAK_PLANKS = reg("dark_oak_planks", new Block(p(2f, 3f, MapColor.COLOR_BROWN, SoundType.WOOD).ignitedByLava()), BlockTags.PLANKS).fire(5, 20);
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(p(2f, 3f, MapColor.PODZOL, SoundType.WOOD).ignitedByLava()), BlockTags.PLANKS).fire(5, 20);
    /**
     * Has no state properties, while Minecraft's stairs carry facing, half, shape and
     * waterlogging.
     */
    public static final Block OAK_STAIRS = reg("oak_stairs", new Block(p(2f, 3f, MapColor.WOOD, SoundType.WOOD).ignitedByLava().noOcclusion()), BlockTags.STAIRS, BlockTags.WOODEN_STAIRS).fire(5, 20);
    /**
     * The shape stays the bottom half whatever the slab type, and there is no waterlogging, unlike
     * Minecraft's slabs, whose shape follows the type.
     */
    public static final Block OAK_SLAB = reg("oak_slab", slab(p(2f, 3f, MapColor.WOOD, SoundType.WOOD).ignitedByLava().shape(Block.box(0, 0, 0, 16, 8, 16))), BlockTags.SLABS, BlockTags.WOODEN_SLABS).fire(5, 20);
    /** Stairs facing one of the four horizontal directions. */
    public static final Block SPRUCE_STAIRS = reg("spruce_stairs", new Block(p(2f, 3f, MapColor.PODZOL, SoundType.WOOD).ignitedByLava().noOcclusion()) {
        @Override
        protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
            // Facing is the only property; half, shape and waterlogging are absent.
            builder.add(HorizontalDirectionalBlock.FACING);
        }
    }, BlockTags.STAIRS, BlockTags.WOODEN_STAIRS).fire(5, 20);
    public static final Block SPRUCE_SLAB = reg("spruce_slab", slab(p(2f, 3f, MapColor.PODZOL, SoundType.WOOD).ignitedByLava().shape(Block.box(0, 0, 0, 16, 8, 16))), BlockTags.SLABS, BlockTags.WOODEN_SLABS).fire(5, 20);
    /**
     * A fixed post 4 sixteenths wide and 1.5 blocks tall with no connection properties;
     * Minecraft's fences join their neighbours.
     */
    public static final Block OAK_FENCE = reg("oak_fence", new Block(p(2f, 3f, MapColor.WOOD, SoundType.WOOD).ignitedByLava().shape(Block.column(4, 0, 24))), BlockTags.FENCES, BlockTags.WOODEN_FENCES).fire(5, 20);
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock(p(0.2f, 0.2f, MapColor.PLANT, SoundType.GRASS).noOcclusion().ignitedByLava()), BlockTags.LEAVES).fire(30, 60);
    public static final Block BIRCH_LOG = reg("birch_log", new RotatedPillarBlock(p(2f, 2f, MapColor.WOOD, SoundType.WOOD).ignitedByLava()), BlockTags.LOGS).fire(5, 5);
    public static final Block BIRCH_LEAVES = reg("birch_leaves", new LeavesBlock(p(0.2f, 0.2f, MapColor.PLANT, SoundType.GRASS).noOcclusion().ignitedByLava()), BlockTags.LEAVES).fire(30, 60);
    public static final Block WHITE_WOOL = reg("white_wool", new Block(p(0.8f, 0.8f, MapColor.SNOW, SoundType.WOOL).ignitedByLava()), BlockTags.WOOL).fire(30, 60);
    public static final Block HAY_BLOCK = reg("hay_block", new RotatedPillarBlock(p(0.5f, 0.5f, MapColor.COLOR_YELLOW, SoundType.GRASS)).fire(60, 20));
    public static final Block BAMBOO = reg("bamboo", new Block(p(1f, 1f, MapColor.PLANT, SoundType.BAMBOO).noOcclusion().shape(Block.column(6, 0, 16))).fire(60, 60));
    public static final Block MELON = reg("melon", new Block(p(1f, 1f, MapColor.COLOR_LIGHT_GREEN, SoundType.WOOD)));
    public static final Block PUMPKIN = reg("pumpkin", new Block(p(1f, 1f, MapColor.COLOR_ORANGE, SoundType.WOOD)));
    public static final Block CACTUS = reg("cactus", new Block(p(0.4f, 0.4f, MapColor.PLANT, SoundType.WOOL).noOcclusion().shape(Block.column(14, 0, 16))));
    public static final Block SUGAR_CANE = reg("sugar_cane", new Block(plant(MapColor.PLANT)));

    public static final Block SHORT_GRASS = reg("short_grass", new VegetationBlock(plant(MapColor.PLANT).replaceable())).fire(60, 100);
    public static final Block FERN = reg("fern", new VegetationBlock(plant(MapColor.PLANT).replaceable())).fire(60, 100);
    public static final Block DEAD_BUSH = reg("dead_bush", new VegetationBlock(plant(MapColor.WOOD).replaceable())).fire(60, 100);
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock(plant(MapColor.PLANT).replaceable())).fire(60, 100);
    public static final Block LARGE_FERN = reg("large_fern", new DoublePlantBlock(plant(MapColor.PLANT).replaceable())).fire(60, 100);
    public static final Block DANDELION = reg("dandelion", new VegetationBlock(plant(MapColor.PLANT)), BlockTags.FLOWERS).fire(60, 100);
    public static final Block POPPY = reg("poppy", new VegetationBlock(plant(MapColor.PLANT)), BlockTags.FLOWERS).fire(60, 100);
    public static final Block SUNFLOWER = reg("sunflower", new DoublePlantBlock(plant(MapColor.PLANT)), BlockTags.FLOWERS).fire(60, 100);
    public static final Block OAK_SAPLING = reg("oak_sapling", new VegetationBlock(plant(MapColor.PLANT)), BlockTags.SAPLINGS);
    /** A crop with its age (0 to 7, grown). */
    public static final Block WHEAT = reg("wheat", new VegetationBlock(plant(MapColor.PLANT)) {
        @Override
        protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.AGE_7);
        }
    }, BlockTags.CROPS);
    public static final Block VINE = reg("vine", new VineBlock(plant(MapColor.PLANT).replaceable())).fire(15, 100);

    /**
     * Never drops, having no loot table, as with the other glass marked so; Minecraft's glass
     * drops itself when mined with silk touch.
     */
    public static final Block GLASS = reg("glass", new TransparentBlock(p(0.3f, 0.3f, MapColor.NONE, SoundType.GLASS).noOcclusion().noLootTable()), BlockTags.IMPERMEABLE, Tags.Blocks.GLASS_BLOCKS);
    public static final Block GLASS_PANE = reg("glass_pane", new IronBarsBlock(p(0.3f, 0.3f, MapColor.NONE, SoundType.GLASS).noOcclusion().noLootTable()), Tags.Blocks.GLASS_PANES);
    public static final Block TINTED_GLASS = reg("tinted_glass", new TransparentBlock(p(0.3f, 0.3f, MapColor.NONE, SoundType.GLASS).noOcclusion()), BlockTags.IMPERMEABLE, Tags.Blocks.GLASS_BLOCKS);
    public static final Block BLUE_STAINED_GLASS = reg("blue_stained_glass", new TransparentBlock(p(0.3f, 0.3f, MapColor.NONE, SoundType.GLASS).noOcclusion().noLootTable()), BlockTags.IMPERMEABLE, Tags.Blocks.GLASS_BLOCKS);
    public static final Block RED_STAINED_GLASS_PANE = reg("red_stained_glass_pane", new IronBarsBlock(p(0.3f, 0.3f, MapColor.NONE, SoundType.GLASS).noOcclusion().noLootTable()), Tags.Blocks.GLASS_PANES);
    public static final Block OAK_DOOR = reg("oak_door", new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p(3f, 3f, MapColor.WOOD, SoundType.WOOD).noOcclusion().ignitedByLava()), BlockTags.WOODEN_DOORS);
    /** A full-strength redstone signal to every side. */
    public static final Block REDSTONE_BLOCK = reg("redstone_block", new Block(p(5f, 6f, MapColor.FIRE, SoundType.METAL)) {
        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        @Override
        protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction dir) { return 15; }
    });
    /**
     * A plain block with no rotation or block entity, unlike Minecraft's standing sign.
     */
    public static final Block OAK_SIGN = reg("oak_sign", new Block(p(1f, 1f, MapColor.WOOD, SoundType.WOOD).noCollision().ignitedByLava()), BlockTags.ALL_SIGNS);
    public static final Block IRON_BARS = reg("iron_bars", new IronBarsBlock(p(5f, 6f, MapColor.NONE, SoundType.IRON).noOcclusion()), BlockTags.BARS);
    public static final Block IRON_CHAIN = reg("iron_chain", new Block(p(5f, 6f, MapColor.NONE, SoundType.CHAIN).noOcclusion().shape(Block.column(3, 0, 16))), BlockTags.CHAINS);
    public static final Block ANVIL = reg("anvil", new Block(p(5f, 1200f, MapColor.METAL, SoundType.ANVIL).noOcclusion()), BlockTags.ANVIL);
    public static final Block TORCH = reg("torch", new Block(p(0f, 0f, MapColor.NONE, SoundType.WOOD).noCollision().lightLevel(s -> 14)));
    /**
     * No facing property here; Minecraft's wall torch records the wall it hangs on.
     */
    public static final Block WALL_TORCH = reg("wall_torch", new Block(p(0f, 0f, MapColor.NONE, SoundType.WOOD).noCollision().lightLevel(s -> 14)));
    public static final Block SOUL_TORCH = reg("soul_torch", new Block(p(0f, 0f, MapColor.NONE, SoundType.WOOD).noCollision().lightLevel(s -> 10)));
    public static final Block SOUL_WALL_TORCH = reg("soul_wall_torch", new Block(p(0f, 0f, MapColor.NONE, SoundType.WOOD).noCollision().lightLevel(s -> 10)));
    public static final Block LANTERN = reg("lantern", new Block(p(3.5f, 3.5f, MapColor.METAL, SoundType.LANTERN).noOcclusion().lightLevel(s -> 15).shape(Block.column(6, 0, 9))));
    public static final Block SOUL_LANTERN = reg("soul_lantern", new Block(p(3.5f, 3.5f, MapColor.METAL, SoundType.LANTERN).noOcclusion().lightLevel(s -> 10).shape(Block.column(6, 0, 9))));
    /**
     * Always gives light 15, whereas Minecraft's campfire gives light only while lit.
     */
    public static final Block CAMPFIRE = reg("campfire", new CampfireBlock(p(2f, 2f, MapColor.PODZOL, SoundType.WOOD).noOcclusion().lightLevel(s -> 15).shape(Block.box(0, 0, 0, 16, 7, 16))));
    public static final Block FLOWER_POT = reg("flower_pot", new Block(p(0f, 0f, MapColor.NONE, SoundType.STONE).noOcclusion().shape(Block.column(6, 0, 6))), BlockTags.FLOWER_POTS);
    /**
     * Its shape always hugs one fixed side, where Minecraft's ladder faces any horizontal
     * direction with a matching shape.
     */
    public static final Block LADDER = reg("ladder", new Block(p(0.4f, 0.4f, MapColor.NONE, SoundType.LADDER).noOcclusion().shape(Block.box(0, 0, 13, 16, 16, 16))));
    public static final Block SCAFFOLDING = reg("scaffolding", new Block(p(0f, 0f, MapColor.SAND, SoundType.SCAFFOLDING).noOcclusion()));
    /**
     * Lever and stone button are plain blocks here with no facing, powered state or redstone
     * signal, unlike Minecraft's.
     */
    public static final Block LEVER = reg("lever", new Block(p(0.5f, 0.5f, MapColor.NONE, SoundType.WOOD).noCollision()));
    public static final Block STONE_BUTTON = reg("stone_button", new Block(p(0.5f, 0.5f, MapColor.NONE, SoundType.STONE).noCollision()), BlockTags.BUTTONS);
    /**
     * A plain block that fire can burn away but that never primes or explodes, unlike Minecraft's
     * TNT.
     */
    public static final Block TNT = reg("tnt", new Block(p(0f, 0f, MapColor.FIRE, SoundType.GRASS)).fire(15, 100));
    public static final Block BEACON = reg("beacon", new Block(p(3f, 3f, MapColor.DIAMOND, SoundType.GLASS).noOcclusion().lightLevel(s -> 15)));
    public static final Block ENCHANTING_TABLE = reg("enchanting_table", new Block(p(5f, 1200f, MapColor.COLOR_RED, SoundType.STONE).shape(Block.box(0, 0, 0, 16, 12, 16))));
    public static final Block CONDUIT = reg("conduit", new Block(p(3f, 3f, MapColor.DIAMOND, SoundType.GLASS).noOcclusion().lightLevel(s -> 15).shape(Block.column(6, 5, 11))));
    /**
     * No charge property and no light, whereas Minecraft's anchor glows more as it is charged.
     */
    public static final Block RESPAWN_ANCHOR = reg("respawn_anchor", new Block(p(50f, 1200f, MapColor.COLOR_BLACK, SoundType.STONE)));
    public static final Block SPAWNER = reg("spawner", new Block(p(5f, 5f, MapColor.STONE, SoundType.SPAWNER).noOcclusion()));
    /**
     * Lacks the facing and eye properties of Minecraft's end portal frame.
     */
    public static final Block END_PORTAL_FRAME = reg("end_portal_frame", new Block(p(-1f, 3600000f, MapColor.COLOR_GREEN, SoundType.GLASS).shape(Block.box(0, 0, 0, 16, 13, 16))));
    public static final Block BARRIER = reg("barrier", new Block(p(-1f, 3600000.8f, MapColor.NONE, SoundType.STONE).noOcclusion().noLootTable()));

    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, p(100f, 100f, MapColor.WATER, SoundType.EMPTY).noCollision().replaceable().liquid().noLootTable()));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, p(100f, 100f, MapColor.FIRE, SoundType.EMPTY).noCollision().replaceable().liquid().noLootTable().lightLevel(s -> 15)));
    public static final Block FIRE = reg("fire", new BaseFireBlock(p(0f, 0f, MapColor.FIRE, SoundType.WOOL).noCollision().replaceable().noLootTable().lightLevel(s -> 15)), BlockTags.FIRE);
    public static final Block SOUL_FIRE = reg("soul_fire", new BaseFireBlock(p(0f, 0f, MapColor.COLOR_LIGHT_BLUE, SoundType.WOOL).noCollision().replaceable().noLootTable().lightLevel(s -> 10)), BlockTags.FIRE);

    /** The spawn test that always says no (glass, drains...). */
    public static Boolean never(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        return false;
    }

    private static Properties p(float destroy, float resistance, MapColor color, SoundType sound) {
        return Properties.of().strength(destroy, resistance).mapColor(color).sound(sound);
    }

    /** A slab with its type (top, bottom or double; a bottom one when placed plainly). */
    private static Block slab(Properties properties) {
        return new Block(properties) {
            {
                registerDefaultState(defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE,
                        net.minecraft.world.level.block.state.properties.SlabType.BOTTOM));
            }

            @Override
            protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE);
            }
        };
    }

    private static Properties plant(MapColor color) {
        return Properties.of().noCollision().instabreak().mapColor(color).sound(SoundType.GRASS)
                .pushReaction(PushReaction.DESTROY);
    }

    @SafeVarargs
    private static Block reg(String name, Block block, TagKey<Block>... tags) {
        Identifier id = Identifier.withDefaultNamespace(name);
        block.properties().setId(ResourceKey.create(Registries.BLOCK, id));
        for (TagKey<Block> t : tags) block.tags().add(t);
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
