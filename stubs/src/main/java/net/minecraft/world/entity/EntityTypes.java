// Stand-in of the host (Minecraft): the vanilla entity types the code creates or meets.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;

/**
 * Only these vanilla types are registered here, each with just its category and size (the player
 * also with eye height, no save and no summon). The game's types also set a client tracking range
 * and an update interval, for example 6 and 20 for items.
 */
public final class EntityTypes {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt",
            EntityType.Builder.of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = vanilla("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<Marker> MARKER = vanilla("marker",
            EntityType.Builder.<Marker>of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand",
            EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Boat> OAK_BOAT = vanilla("oak_boat",
            EntityType.Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = vanilla("cow",
            EntityType.Builder.<net.minecraft.world.entity.animal.cow.Cow>of(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.ChestBoat> BIRCH_CHEST_BOAT = vanilla("birch_chest_boat",
            EntityType.Builder.<net.minecraft.world.entity.vehicle.boat.ChestBoat>of(net.minecraft.world.entity.vehicle.boat.ChestBoat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = vanilla("pig",
            EntityType.Builder.<net.minecraft.world.entity.animal.pig.Pig>of(net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Player> PLAYER = vanilla("player",
            EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave().noSummon());

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(id));
    }
}
