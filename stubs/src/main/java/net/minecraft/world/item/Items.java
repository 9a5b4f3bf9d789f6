// Stand-in of the host (Minecraft): the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    /** Vanilla blocks are registered first, so a name that is a block gets that block's item. */
    private static final Block BLOCKS_FIRST = Blocks.AIR;

    /**
     * Air is a plain item here, while the host's air item is registered for the air block.
     */
    public static final Item AIR = plain("air");
    public static final Item PAPER = register("paper");
    public static final Item STRING = register("string");
    public static final Item COAL = register("coal");
    public static final Item CHARCOAL = register("charcoal");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item OAK_BOAT = boat("oak_boat", EntityTypes.OAK_BOAT);
    public static final Item COAL_BLOCK = register("coal_block");
    public static final Item CAMPFIRE = register("campfire");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item STICK = register("stick");
    public static final Item TORCH = register("torch");
    public static final Item SOUL_TORCH = register("soul_torch");
    public static final Item REDSTONE_TORCH = register("redstone_torch");
    public static final Item LANTERN = register("lantern");
    public static final Item SOUL_LANTERN = register("soul_lantern");
    public static final Item GLOWSTONE = register("glowstone");
    public static final Item SEA_LANTERN = register("sea_lantern");
    public static final Item SHROOMLIGHT = register("shroomlight");
    public static final Item JACK_O_LANTERN = register("jack_o_lantern");
    /**
     * Wool is grouped in a Colored record here, while the host lists each wool item as its own
     * field, such as WHITE_WOOL.
     */
    public static final Colored WOOL = new Colored(register("white_wool"), register("red_wool"), register("yellow_wool"));
    public static final Item IRON_HELMET = armour("iron_helmet", EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = armour("iron_chestplate", EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = armour("iron_leggings", EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = armour("iron_boots", EquipmentSlot.FEET);
    public static final Item DIAMOND_HELMET = armour("diamond_helmet", EquipmentSlot.HEAD);
    public static final Item DIAMOND_CHESTPLATE = armour("diamond_chestplate", EquipmentSlot.CHEST);
    public static final Item DIAMOND_LEGGINGS = armour("diamond_leggings", EquipmentSlot.LEGS);
    public static final Item DIAMOND_BOOTS = armour("diamond_boots", EquipmentSlot.FEET);
    public static final Item NETHERITE_HELMET = armour("netherite_helmet", EquipmentSlot.HEAD);
    public static final Item NETHERITE_CHESTPLATE = armour("netherite_chestplate", EquipmentSlot.CHEST);
    public static final Item NETHERITE_LEGGINGS = armour("netherite_leggings", EquipmentSlot.LEGS);
    public static final Item NETHERITE_BOOTS = armour("netherite_boots", EquipmentSlot.FEET);

    /** One item per dye colour (only the colours the mod names). */
    public record Colored(Item white, Item red, Item yellow) {
    }

    private static Item plain(String name) {
        return add(name, new Item.Properties());
    }

    /**
     * Armour here gets only a stack limit of one and an equippable component with its slot, with
     * no asset, equip sound, durability or armour attributes as the host's armour items have.
     */
    private static Item armour(String name, EquipmentSlot slot) {
        return add(name, new Item.Properties().stacksTo(1)
                .component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                        Equippable.builder(slot).build()));
    }

    /** A boat item: it places a boat of its entity type. */
    private static Item boat(String name, EntityType<? extends AbstractBoat> type) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id,
                new BoatItem(type, new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /** The block's item when the name is a vanilla block, otherwise a plain item. */
    private static Item register(String name) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
        return block != null ? Item.byBlock(block) : plain(name);
    }

    private static Item add(String name, Item.Properties p) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(p.setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
