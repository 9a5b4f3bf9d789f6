/*
 * Declares the mod's items, two tool materials and two blocks as static entries in the ITEMS and
 * BLOCKS registers held by DDBlocks, so each field is a holder that resolves only after
 * registration. Loading the class, which calling register does, runs every initializer in
 * declaration order. Spawn eggs also read DDEntities holders, but only when the egg item is built.
 * addToTab later resolves the item holders and passes them to a creative tab in a fixed order.
 */
package com.miredor.disasters.registry;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.item.HotAirBalloonItem;
import com.miredor.disasters.item.StormCompassItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/** Materials, ingredients, gear, special items, blocks and spawn eggs. */
public final class DDItems {
    private DDItems() {}

    /** --- Materials & ingredients --- */
    public static final DeferredItem<Item> UMBRAL_ESSENCE = DDBlocks.ITEMS.registerSimpleItem("umbral_essence",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> CORONA_SCALE = DDBlocks.ITEMS.registerSimpleItem("corona_scale",
            p -> p.rarity(Rarity.UNCOMMON));
    /**
     * With no properties function it keeps the default properties: stacks of 64 and common rarity.
     */
    public static final DeferredItem<Item> CRIMSON_FANG_ITEM = DDBlocks.ITEMS.registerSimpleItem("crimson_fang");
    public static final DeferredItem<Item> BLOODIRON_SHARD = DDBlocks.ITEMS.registerSimpleItem("bloodiron_shard",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> AURORA_DUST = DDBlocks.ITEMS.registerSimpleItem("aurora_dust");
    public static final DeferredItem<Item> STORMGLASS_SHARD = DDBlocks.ITEMS.registerSimpleItem("stormglass_shard",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> CHARGED_CORE = DDBlocks.ITEMS.registerSimpleItem("charged_core",
            p -> p.rarity(Rarity.RARE));

    /** --- Gear --- */
    public static final ResourceKey<EquipmentAsset> GLASSES_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, DynamicDisasters.id("eclipse_glasses"));
    /**
     * Being equippable in the head slot lets it be worn as a helmet, GLASSES_ASSET names the model
     * drawn while it is worn, and stacksTo(1) keeps one per stack.
     */
    public static final DeferredItem<Item> ECLIPSE_GLASSES = DDBlocks.ITEMS.registerSimpleItem("eclipse_glasses",
            p -> p.stacksTo(1).rarity(Rarity.UNCOMMON)
                    .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD)
                            .setAsset(GLASSES_ASSET)
                            .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                            .build()));

    /**
     * Items in this tag repair tools made of BLOODIRON, and FANG_REPAIR does the same for
     * CRIMSON_FANG.
     */
    public static final TagKey<Item> BLOODIRON_REPAIR = TagKey.create(Registries.ITEM,
            DynamicDisasters.id("bloodiron_repair"));
    public static final TagKey<Item> FANG_REPAIR = TagKey.create(Registries.ITEM,
            DynamicDisasters.id("crimson_fang_repair"));
    /**
     * The arguments are, in order: blocks it cannot harvest (the same as for a diamond tool),
     * durability 1100, mining speed 8.0, attack damage bonus 3.5, enchantability 16 and the repair
     * tag.
     */
    public static final ToolMaterial BLOODIRON = new ToolMaterial(BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
            1100, 8.0f, 3.5f, 16, BLOODIRON_REPAIR);
    /**
     * This material is weaker but easier to enchant: it harvests only what an iron tool can, with
     * 420 durability, speed 7.0, damage bonus 2.0 and enchantability 18.
     */
    public static final ToolMaterial CRIMSON_FANG = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL,
            420, 7.0f, 2.0f, 18, FANG_REPAIR);

    /**
     * sword adds the material bonus to the given damage. Here 2.0 + 2.0 = 4 on top of the player's
     * base 1 gives 5 damage, and -1.6 from base speed 4 gives 2.4 attacks per second.
     */
    public static final DeferredItem<Item> CRIMSON_DAGGER = DDBlocks.ITEMS.registerItem("crimson_dagger",
            p -> new Item(p) {
                /** Heals the attacker a little on every hit. */
                @Override
                public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
                    super.postHurtEnemy(stack, target, attacker);
                    // This runs only after a hit lands. 1.0 is half a heart, and heal cannot raise
                    // health past the maximum.
                    attacker.heal(1.0f);
                }
            },
            p -> p.sword(CRIMSON_FANG, 2.0f, -1.6f).rarity(Rarity.UNCOMMON));
    /**
     * A plain Item with sword stats: a bonus of 3.0 + 3.5 = 6.5 gives 7.5 damage, at 4 - 2.5 = 1.5
     * attacks per second.
     */
    public static final DeferredItem<Item> BLOODIRON_BLADE = DDBlocks.ITEMS.registerItem("bloodiron_blade",
            Item::new, p -> p.sword(BLOODIRON, 3.0f, -2.5f).rarity(Rarity.RARE));

    /** --- Special items --- */
    public static final DeferredItem<HotAirBalloonItem> HOT_AIR_BALLOON =
            DDBlocks.ITEMS.registerItem("hot_air_balloon", HotAirBalloonItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<StormCompassItem> STORM_COMPASS =
            DDBlocks.ITEMS.registerItem("storm_compass", StormCompassItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.RARE));

    /** --- Blocks --- */
    public static final DeferredBlock<Block> AURORA_LANTERN = DDBlocks.BLOCKS.registerSimpleBlock("aurora_lantern",
            p -> p.mapColor(MapColor.COLOR_LIGHT_GREEN).strength(1.0f).sound(SoundType.LANTERN)
                    .lightLevel(s -> 15));

    /**
     * It has destroy time 1.5, blast resistance 6.0 and light 7 in every state. noOcclusion lets
     * faces behind it render. The predicates make it never a mob spawn spot, never a redstone
     * conductor, and never suffocating or view-blocking. Breaking it without a suitable tool drops
     * nothing.
     */
    public static final DeferredBlock<TransparentBlock> STORMGLASS =
            DDBlocks.BLOCKS.registerBlock("stormglass", TransparentBlock::new, p -> p
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(1.5f, 6.0f).sound(SoundType.AMETHYST)
                    .lightLevel(s -> 7).noOcclusion().requiresCorrectToolForDrops()
                    .isValidSpawn(Blocks::never).isRedstoneConductor((s, g, q) -> false)
                    .isSuffocating((s, g, q) -> false).isViewBlocking((s, g, q) -> false));

    /**
     * Each block item takes its block's name, so it must be declared after the block holder it
     * wraps.
     */
    public static final DeferredItem<BlockItem> AURORA_LANTERN_ITEM =
            DDBlocks.ITEMS.registerSimpleBlockItem(AURORA_LANTERN);
    public static final DeferredItem<BlockItem> STORMGLASS_ITEM =
            DDBlocks.ITEMS.registerSimpleBlockItem(STORMGLASS);

    /** --- Spawn eggs --- */
    public static final DeferredItem<SpawnEggItem> UMBRA_STALKER_EGG = egg("umbra_stalker", DDEntities.UMBRA_STALKER);
    public static final DeferredItem<SpawnEggItem> ECLIPSE_MOTH_EGG = egg("eclipse_moth", DDEntities.ECLIPSE_MOTH);
    public static final DeferredItem<SpawnEggItem> CRIMSON_HOWLER_EGG = egg("crimson_howler", DDEntities.CRIMSON_HOWLER);
    public static final DeferredItem<SpawnEggItem> BLOODBOUND_MARAUDER_EGG = egg("bloodbound_marauder", DDEntities.BLOODBOUND_MARAUDER);
    public static final DeferredItem<SpawnEggItem> AURORA_WISP_EGG = egg("aurora_wisp", DDEntities.AURORA_WISP);
    public static final DeferredItem<SpawnEggItem> STORMGLASS_GOLEM_EGG = egg("stormglass_golem", DDEntities.STORMGLASS_GOLEM);
    public static final DeferredItem<SpawnEggItem> SUN_EATER_EGG = egg("sun_eater", DDEntities.SUN_EATER);
    public static final DeferredItem<SpawnEggItem> HALO_WATCHER_EGG = egg("halo_watcher", DDEntities.HALO_WATCHER);
    public static final DeferredItem<SpawnEggItem> GOREWING_EGG = egg("gorewing", DDEntities.GOREWING);
    public static final DeferredItem<SpawnEggItem> BLOOD_SHAMAN_EGG = egg("blood_shaman", DDEntities.BLOOD_SHAMAN);

    /**
     * Registers "<mob>_spawn_egg", so "gorewing" becomes "gorewing_spawn_egg". type.get() sits
     * inside the properties function, so the entity type is resolved when the item is built during
     * registration, not when the field is initialised.
     */
    private static DeferredItem<SpawnEggItem> egg(String mob, Supplier<? extends EntityType<?>> type) {
        return DDBlocks.ITEMS.registerItem(mob + "_spawn_egg", SpawnEggItem::new, p -> p.spawnEgg(type.get()));
    }

    /**
     * The body is empty. Calling it only forces this class to load, which adds every entry above
     * to DDBlocks' registers before those registers fire.
     */
    public static void register(IEventBus modBus) {}

    /** Creative-mode tab population. */
    public static void addToTab(CreativeModeTab.Output out) {
        // Tab order is this list's order, not declaration order, so the compass comes before the
        // balloon. get() resolves each holder, so this can only run after items are registered.
        for (var i : List.of(UMBRAL_ESSENCE, CORONA_SCALE, CRIMSON_FANG_ITEM, BLOODIRON_SHARD, AURORA_DUST, STORMGLASS_SHARD,
                CHARGED_CORE, ECLIPSE_GLASSES, CRIMSON_DAGGER, BLOODIRON_BLADE, STORM_COMPASS, HOT_AIR_BALLOON,
                AURORA_LANTERN_ITEM, STORMGLASS_ITEM,
                UMBRA_STALKER_EGG, ECLIPSE_MOTH_EGG, CRIMSON_HOWLER_EGG, BLOODBOUND_MARAUDER_EGG, AURORA_WISP_EGG,
                STORMGLASS_GOLEM_EGG, SUN_EATER_EGG, HALO_WATCHER_EGG, GOREWING_EGG, BLOOD_SHAMAN_EGG)) {
            out.accept(i.get());
        }
    }
}
