/*
 * Declares the block, item, block-entity and creative-tab registers for the "dynamic_disasters"
 * namespace and fills them from static field initializers and one static block, which run top to
 * bottom when the class loads. A loop over InstrumentType creates one block and one block item per
 * type and stores them in two EnumMaps. The instrument block-entity type and the creative tab
 * later read those maps. Block-entity and tab factories call get() on holders only when their own
 * registry is filled, after blocks and items exist. Nothing binds until register(modBus) attaches
 * all four registers to the mod bus.
 */
package com.miredor.disasters.registry;

import com.miredor.disasters.block.InstrumentBlock;
import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.StormDrainBlock;
import com.miredor.disasters.block.TornadoDeflectorBlock;
import com.miredor.disasters.block.entity.DeflectorBlockEntity;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.block.entity.StormDrainBlockEntity;
import com.miredor.disasters.item.DeflectorItem;
import com.miredor.disasters.item.HandbookItem;
import com.miredor.disasters.item.WeatherBalloonItem;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block, item, block entity and creative tab registry for Dynamic Disasters.
 *
 * One DeferredBlock and one BlockItem is registered per instrument type.
 */
public final class DDBlocks {
    /**
     * Only static registry fields and helpers live here, so the class is never instantiated.
     */
    private DDBlocks() {}

    /**
     * Every block in this class goes through this register; holders stay unbound until
     * register(modBus) hands it to the event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("dynamic_disasters");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("dynamic_disasters");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "dynamic_disasters");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "dynamic_disasters");

    /** Instrument blocks, keyed by instrument type. */
    public static final Map<InstrumentType, DeferredBlock<InstrumentBlock>> INSTRUMENTS =
            new EnumMap<>(InstrumentType.class);
    /**
     * Filled in the same loop as INSTRUMENTS, so both maps always have the same key set; the
     * creative tab and its icon read block items from here by type.
     */
    public static final Map<InstrumentType, DeferredItem<BlockItem>> INSTRUMENT_ITEMS =
            new EnumMap<>(InstrumentType.class);

    static {
        // Instruments. The listed types are full cubes; any other type is a partial-shape
        // device without occlusion.
        for (InstrumentType t : InstrumentType.values()) {
            // Types listed here keep the default full-block occlusion. Every other type is treated
            // as a partial shape: SEISMOGRAPH yields true and keeps the defaults, while any
            // unlisted type yields false and gets the non-occluding settings below.
            boolean fullCube = switch (t) {
                case SEISMOGRAPH, BALLOON_LAUNCHER, DOPPLER_RADAR, DUAL_POL_RADAR,
                     FORECAST_COMPUTER, STATION_CONTROLLER, RADAR_CONSOLE,
                     DATA_LOGGER, ALARM_INTERFACE, CREATIVE_CONTROLLER -> true;
                default -> false;
            };
            // The id comes from t.id(), and both lambdas capture this iteration's t, so each
            // factory builds an InstrumentBlock for its own type.
            DeferredBlock<InstrumentBlock> holder = BLOCKS.registerBlock(
                    t.id(),
                    p -> new InstrumentBlock(t, p),
                    p -> {
                        // CREATIVE_CONTROLLER gets a destroy time of -1.0, which makes a block
                        // unbreakable in survival; every other type takes 2.5. All types share an
                        // explosion resistance of 6.0.
                        p.mapColor(MapColor.METAL)
                                .strength(t == InstrumentType.CREATIVE_CONTROLLER ? -1.0f : 2.5f, 6.0f)
                                .sound(SoundType.COPPER)
                                .requiresCorrectToolForDrops();
                        // Partial shapes must not cull neighbouring faces. The never predicates
                        // also stop them from conducting redstone, suffocating entities or
                        // blocking the view.
                        if (!fullCube) {
                            p.noOcclusion()
                                    .isRedstoneConductor(DDBlocks::never)
                                    .isSuffocating(DDBlocks::never)
                                    .isViewBlocking((s, l, pos, b) -> false);
                        }
                        // With no loot table, the creative controller drops nothing even when
                        // removed.
                        if (t == InstrumentType.CREATIVE_CONTROLLER) p.noLootTable();
                        return p;
                    });
            // Recorded so that INSTRUMENT_BE and block(type) can find the holder by type.
            INSTRUMENTS.put(t, holder);
            // The block item reuses the block's id. Only CREATIVE_CONTROLLER changes its item
            // properties, to EPIC rarity; other types pass p through unchanged.
            INSTRUMENT_ITEMS.put(t, ITEMS.registerSimpleBlockItem(
                    t.id(), holder,
                    p -> t == InstrumentType.CREATIVE_CONTROLLER ? p.rarity(Rarity.EPIC) : p));
        }
    }

    // Shelter construction blocks.
    public static final DeferredBlock<Block> REINFORCED_CONCRETE = BLOCKS.registerSimpleBlock(
            "reinforced_concrete",
            p -> p.mapColor(MapColor.COLOR_GRAY).strength(12.0f, 1200.0f)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE));

    /**
     * Vanilla Blocks.never in isValidSpawn keeps mobs from spawning on the glass, and the
     * resistance of 1200.0 matches the other shelter blocks.
     */
    public static final DeferredBlock<TransparentBlock> REINFORCED_GLASS = BLOCKS.registerBlock(
            "reinforced_glass", TransparentBlock::new,
            p -> p.strength(6.0f, 1200.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.GLASS).noOcclusion()
                    .isValidSpawn((s, l, pos, t) -> Blocks.never(s, l, pos, t))
                    .isRedstoneConductor(DDBlocks::never)
                    .isSuffocating(DDBlocks::never)
                    .isViewBlocking((s, l, pos, b) -> false));

    /**
     * With DESTROY, a piston drops the door as an item instead of pushing it.
     */
    public static final DeferredBlock<DoorBlock> SHELTER_DOOR = BLOCKS.registerBlock(
            "shelter_door",
            p -> new DoorBlock(BlockSetType.COPPER, p),
            p -> p.mapColor(MapColor.METAL)
                    .strength(10.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * The trapdoor uses the copper block set type, like the shelter door, and mobs cannot spawn on
     * it.
     */
    public static final DeferredBlock<TrapDoorBlock> STORM_SHUTTER = BLOCKS.registerBlock(
            "storm_shutter",
            p -> new TrapDoorBlock(BlockSetType.COPPER, p),
            p -> p.mapColor(MapColor.METAL).strength(8.0f, 600.0f).requiresCorrectToolForDrops()
                    .noOcclusion()
                    .isValidSpawn((s, l, pos, t) -> Blocks.never(s, l, pos, t)));

    /**
     * A plain full block built from properties alone, with no custom class.
     */
    public static final DeferredBlock<Block> FLOOD_BARRIER = BLOCKS.registerSimpleBlock(
            "flood_barrier",
            p -> p.mapColor(MapColor.COLOR_YELLOW).strength(6.0f, 600.0f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL));

    /**
     * STORM_DRAIN_BE is bound to this block. It uses the same non-occluding, no-spawn and
     * never-predicate settings as the reinforced glass.
     */
    public static final DeferredBlock<StormDrainBlock> STORM_DRAIN = BLOCKS.registerBlock(
            "storm_drain", StormDrainBlock::new,
            p -> p.mapColor(MapColor.METAL).strength(3.0f, 6.0f)
                    .requiresCorrectToolForDrops().sound(SoundType.IRON).noOcclusion()
                    .isValidSpawn((s, l, pos, t) -> Blocks.never(s, l, pos, t))
                    .isRedstoneConductor(DDBlocks::never)
                    .isSuffocating(DDBlocks::never)
                    .isViewBlocking((s, l, pos, b) -> false));

    // Block items.
    public static final DeferredItem<BlockItem> REINFORCED_CONCRETE_ITEM =
            ITEMS.registerSimpleBlockItem(REINFORCED_CONCRETE);
    /**
     * Simple block items take the id of the block they wrap.
     */
    public static final DeferredItem<BlockItem> REINFORCED_GLASS_ITEM =
            ITEMS.registerSimpleBlockItem(REINFORCED_GLASS);
    /**
     * DoubleHighBlockItem places both halves of the door. useBlockDescriptionPrefix makes the
     * item's translation key follow the block's. SHELTER_DOOR.get() runs only inside the factory,
     * once the block registry has been filled.
     */
    public static final DeferredItem<DoubleHighBlockItem> SHELTER_DOOR_ITEM =
            ITEMS.registerItem("shelter_door",
                    p -> new DoubleHighBlockItem(SHELTER_DOOR.get(), p),
                    p -> p.useBlockDescriptionPrefix());
    /**
     * A plain block item with default properties, like the flood barrier and storm drain items
     * that follow.
     */
    public static final DeferredItem<BlockItem> STORM_SHUTTER_ITEM =
            ITEMS.registerSimpleBlockItem(STORM_SHUTTER);
    public static final DeferredItem<BlockItem> FLOOD_BARRIER_ITEM =
            ITEMS.registerSimpleBlockItem(FLOOD_BARRIER);
    public static final DeferredItem<BlockItem> STORM_DRAIN_ITEM =
            ITEMS.registerSimpleBlockItem(STORM_DRAIN);

    // ---------------------------------------------------------------- Deflectors

    /** Standard tornado deflector. */
    public static final DeferredBlock<TornadoDeflectorBlock> TORNADO_DEFLECTOR = BLOCKS.registerBlock(
            "tornado_deflector",
            p -> new TornadoDeflectorBlock(false, p),
            p -> deflectorProperties(p, 5.0f, 30.0f, 10));

    /** Stormward Aegis: tougher variant with a brighter glow. */
    public static final DeferredBlock<TornadoDeflectorBlock> STORMWARD_AEGIS = BLOCKS.registerBlock(
            "stormward_aegis",
            p -> new TornadoDeflectorBlock(true, p),
            p -> deflectorProperties(p, 8.0f, 1200.0f, 13)
                    .mapColor(MapColor.COLOR_BLACK));

    /** Deflector items wrap their deflector block in a DeflectorItem. */
    public static final DeferredItem<DeflectorItem> TORNADO_DEFLECTOR_ITEM = ITEMS.registerItem(
            "tornado_deflector",
            p -> new DeflectorItem(TORNADO_DEFLECTOR.get(), p),
            p -> p.useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

    /**
     * Differs from the standard deflector item only in the block it wraps and its EPIC rarity,
     * against UNCOMMON.
     */
    public static final DeferredItem<DeflectorItem> STORMWARD_AEGIS_ITEM = ITEMS.registerItem(
            "stormward_aegis",
            p -> new DeflectorItem(STORMWARD_AEGIS.get(), p),
            p -> p.useBlockDescriptionPrefix().rarity(Rarity.EPIC));

    // Simple items.
    public static final DeferredItem<Item> DEFLECTOR_ROTOR = ITEMS.registerSimpleItem("deflector_rotor");
    /**
     * Registered as plain items with no block of their own; none of the four rotor items is added
     * to the creative tab below.
     */
    public static final DeferredItem<Item> DEFLECTOR_ROTOR_ON = ITEMS.registerSimpleItem("deflector_rotor_on");
    public static final DeferredItem<Item> AEGIS_ROTOR = ITEMS.registerSimpleItem("aegis_rotor");
    public static final DeferredItem<Item> AEGIS_ROTOR_ON = ITEMS.registerSimpleItem("aegis_rotor_on");
    /**
     * Components with default item properties, each listed in the creative tab.
     */
    public static final DeferredItem<Item> WEATHER_SENSOR = ITEMS.registerSimpleItem("weather_sensor");
    public static final DeferredItem<Item> CIRCUIT_BOARD = ITEMS.registerSimpleItem("circuit_board");
    public static final DeferredItem<Item> RADAR_DISH = ITEMS.registerSimpleItem("radar_dish");

    // ---------------------------------------------------------------- Items

    public static final DeferredItem<WeatherBalloonItem> WEATHER_BALLOON = ITEMS.registerItem(
            "weather_balloon", WeatherBalloonItem::new, p -> p.stacksTo(16));

    /**
     * Stacks to 1, against 16 for the weather balloon.
     */
    public static final DeferredItem<HandbookItem> STORM_HANDBOOK = ITEMS.registerItem(
            "storm_handbook", HandbookItem::new, p -> p.stacksTo(1));

    // ---------------------------------------------------------------- Block entities

    public static final Supplier<BlockEntityType<DeflectorBlockEntity>> DEFLECTOR_BE =
            BLOCK_ENTITIES.register("deflector", () ->
                    new BlockEntityType<>(DeflectorBlockEntity::new, Set.of(
                            TORNADO_DEFLECTOR.get(),
                            STORMWARD_AEGIS.get())));

    /**
     * The valid-block set is built from INSTRUMENTS when the block-entity registry fills, so a
     * newly added InstrumentType is accepted with no change here.
     */
    public static final Supplier<BlockEntityType<InstrumentBlockEntity>> INSTRUMENT_BE =
            BLOCK_ENTITIES.register("instrument", () -> {
                Set<Block> valid = new HashSet<>();
                for (var h : INSTRUMENTS.values()) valid.add(h.get());
                return new BlockEntityType<>(InstrumentBlockEntity::new, valid);
            });

    public static final Supplier<BlockEntityType<StormDrainBlockEntity>> STORM_DRAIN_BE =
            BLOCK_ENTITIES.register("storm_drain", () ->
                    new BlockEntityType<>(StormDrainBlockEntity::new,
                            Set.of(STORM_DRAIN.get())));

    // ---------------------------------------------------------------- Creative tab

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.dynamic_disasters"))
                    .icon(() -> new ItemStack(
                            INSTRUMENT_ITEMS.get(InstrumentType.DOPPLER_RADAR).get()))
                    .displayItems((parameters, output) -> {
                        // The order of accept calls sets the tab order: components, then
                        // instruments in enum order, then shelter blocks, deflectors, and finally
                        // the entries from DDItems.
                        output.accept(STORM_HANDBOOK.get());
                        output.accept(WEATHER_SENSOR.get());
                        output.accept(CIRCUIT_BOARD.get());
                        output.accept(RADAR_DISH.get());
                        output.accept(WEATHER_BALLOON.get());
                        for (InstrumentType t : InstrumentType.values()) {
                            // The creative controller is listed only when the tab parameters
                            // report permissions; all other instrument types are always shown.
                            if (t == InstrumentType.CREATIVE_CONTROLLER && !parameters.hasPermissions()) continue;
                            output.accept(INSTRUMENT_ITEMS.get(t).get());
                        }
                        output.accept(REINFORCED_CONCRETE_ITEM.get());
                        output.accept(REINFORCED_GLASS_ITEM.get());
                        output.accept(SHELTER_DOOR_ITEM.get());
                        output.accept(STORM_SHUTTER_ITEM.get());
                        output.accept(FLOOD_BARRIER_ITEM.get());
                        output.accept(STORM_DRAIN_ITEM.get());
                        output.accept(TORNADO_DEFLECTOR_ITEM.get());
                        output.accept(STORMWARD_AEGIS_ITEM.get());
                        // Items registered in DDItems.
                        com.miredor.disasters.registry.DDItems.addToTab(output);
                    })
                    .build());

    // ---------------------------------------------------------------- Helpers

    /** Shared property builder for the two deflector tiers; they glow while engaged. */
    private static BlockBehaviour.Properties deflectorProperties(
            BlockBehaviour.Properties p, float destroyTime, float explosionResistance, int lightLevel) {
        // The glow reads the ENGAGED property of each state of the block being built, so any block
        // given these properties must declare ENGAGED. For example, TORNADO_DEFLECTOR passes 10
        // and emits light 10 while engaged and 0 otherwise; STORMWARD_AEGIS passes 13 and then
        // overrides the map colour to black.
        return p.mapColor(MapColor.METAL)
                .strength(destroyTime, explosionResistance)
                .sound(SoundType.COPPER)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .isRedstoneConductor(DDBlocks::never)
                .isSuffocating(DDBlocks::never)
                .isViewBlocking((s, l, pos, b) -> false)
                .lightLevel(state -> state.getValue(TornadoDeflectorBlock.ENGAGED)
                        ? lightLevel : 0);
    }

    /** Always-false predicate for isRedstoneConductor and isSuffocating. */
    private static boolean never(BlockState s, BlockGetter l, BlockPos p) { return false; }

    /**
     * Every InstrumentType is put into INSTRUMENTS by the static loop, so the map lookup always
     * finds a holder; get() only succeeds once the block registry has been filled.
     */
    public static InstrumentBlock block(InstrumentType type) {
        return INSTRUMENTS.get(type).get();
    }

    /** Returns {@code true} for any block that is part of a weather-proof shelter. */
    public static boolean isShelterBlock(Block b) {
        // Compares identities against the resolved holders. The members are the five shelter
        // construction blocks other than the storm drain, plus both deflector tiers; instruments
        // and the storm drain return false.
        return b == REINFORCED_CONCRETE.get()
                || b == REINFORCED_GLASS.get()
                || b == SHELTER_DOOR.get()
                || b == STORM_SHUTTER.get()
                || b == FLOOD_BARRIER.get()
                || b == TORNADO_DEFLECTOR.get()
                || b == STORMWARD_AEGIS.get();
    }

    /**
     * Must run with the mod event bus during mod construction; without it none of the holders in
     * this class ever bind.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
    }
}
