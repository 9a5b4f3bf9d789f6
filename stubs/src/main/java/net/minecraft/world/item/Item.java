// Stand-in of the host (Minecraft): an item type; its behaviour hooks do nothing unless overridden.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {

    /** The item that stands for each block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private static final Map<TagKey<Item>, Set<Identifier>> TAGS = new HashMap<>();

    private final String descriptionId;
    private final int maxStackSize;
    private final Rarity rarity;
    final Map<DataComponentType<?>, Object> components;
    private final float attackDamage;
    private final float attackSpeed;
    private final ToolMaterial material;

    public Item(Properties properties) {
        Identifier id = properties.id != null ? properties.id.location() : null;
        this.descriptionId = id == null ? "item.unregistered"
                : id.toLanguageKey(properties.blockPrefix ? "block" : "item");
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.components = new HashMap<>(properties.components);
        this.attackDamage = properties.attackDamage;
        this.attackSpeed = properties.attackSpeed;
        this.material = properties.material;
    }

    /**
     * The item of a block: the BlockItem made for it, or for a vanilla block without one a BlockItem
     * made and registered under the block's id on first use; AIR for any other.
     */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        if (item != null) return item;
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null || !id.getNamespace().equals("minecraft") || BuiltInRegistries.ITEM.containsKey(id)) {
            return Items.AIR;
        }
        return Registry.register(BuiltInRegistries.ITEM, id,
                new BlockItem(block, new Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /** The item ids a tag's data file lists (nested #tags included); empty without a file. */
    static synchronized Set<Identifier> tagged(TagKey<Item> tag) {
        Set<Identifier> ids = TAGS.get(tag);
        if (ids != null) return ids;
        ids = new HashSet<>();
        TAGS.put(tag, ids);
        String file = "data/" + tag.location().getNamespace() + "/tags/item/" + tag.location().getPath() + ".json";
        try (InputStream in = Item.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("values")) {
                    String v = e.getAsString();
                    if (v.startsWith("#")) ids.addAll(tagged(TagKey.create(Registries.ITEM, Identifier.parse(v.substring(1)))));
                    else ids.add(Identifier.parse(v));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /** Attack damage a wielder adds over its base (0 for items that are not weapons). */
    public float getAttackDamage() {
        return attackDamage;
    }

    public float getAttackSpeed() {
        return attackSpeed;
    }

    public @Nullable ToolMaterial getMaterial() {
        return material;
    }

    /** Use on a block; PASS does nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Use in the air: an equippable item is put on in its slot (what was there comes to the hand); else PASS. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        Equippable equippable = held.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return InteractionResult.PASS;
        ItemStack worn = player.getItemBySlot(equippable.slot());
        if (ItemStack.isSameItemSameComponents(held, worn)) return InteractionResult.FAIL;
        player.setItemSlot(equippable.slot(), held);
        player.setItemInHand(hand, worn);
        return InteractionResult.SUCCESS;
    }

    /** Every server tick while the stack is in an entity's inventory (slot null outside hands and armour). */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    /** After the wielder has hit a target with this item. */
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : descriptionId;
    }

    /** What a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        ResourceKey<Item> id;
        boolean blockPrefix;
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        float attackDamage;
        float attackSpeed;
        ToolMaterial material;
        EntityType<?> spawnEgg;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The item reads its name from its block's key ("block.ns.path"). */
        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            return this;
        }

        public Properties stacksTo(int max) {
            maxStackSize = max;
            return this;
        }

        public Properties rarity(Rarity r) {
            rarity = r;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** A sword: damage = material bonus + attackDamage, speed = 4 + attackSpeed; stacks to 1. */
        public Properties sword(ToolMaterial m, float attackDamage, float attackSpeed) {
            this.material = m;
            this.attackDamage = m.attackDamageBonus() + attackDamage;
            this.attackSpeed = 4.0f + attackSpeed;
            this.maxStackSize = 1;
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            spawnEgg = type;
            return this;
        }
    }
}
