// Stand-in of the host (Minecraft): a kind of entity: its factory, size and flags.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * getKey returns the identifier given at build time, where Minecraft looks the type up in its
 * registry.
 */
public class EntityType<T extends Entity> {

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final boolean canSummon;
    private final boolean hasLootTable;
    private final Identifier id;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                       boolean fireImmune, boolean canSerialize, boolean canSummon, boolean hasLootTable, Identifier id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
        this.canSummon = canSummon;
        this.hasLootTable = hasLootTable;
        this.id = id;
    }

    /** A new entity of this type in the level (not yet added to it). */
    public T create(Level level, EntitySpawnReason reason) {
        // Ignores the spawn reason and never refuses; Minecraft returns null when the type's
        // feature flags are not enabled in the level.
        return factory.create(this, level);
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.id;
    }

    /** What a spawn item applies to the entity it places (nothing in the stand-in). */
    public static <T extends Entity> Function<T, T> createDefaultStackConfig(ServerLevel level, ItemStack stack, Player player) {
        return e -> e;
    }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSerialize() { return canSerialize; }

    public boolean canSummon() { return canSummon; }

    /** The loot table its deaths drop from (loot_table/entities/ID), null for a type made with noLootTable. */
    public Identifier getDefaultLootTable() { return hasLootTable ? id.withPath("entities/" + id.getPath()) : null; }

    public String getDescriptionId() {
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private Float eyeHeight;
        private boolean fireImmune;
        private boolean canSerialize = true;
        private boolean canSummon = true;
        private boolean hasLootTable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /**
         * This and updateInterval drop their argument here; Minecraft keeps both values on the
         * built type.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public Builder<T> updateInterval(int ticks) { return this; }

        public Builder<T> noLootTable() {
            this.hasLootTable = false;
            return this;
        }

        public Builder<T> noSave() {
            this.canSerialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return build(key.identifier());
        }

        EntityType<T> build(Identifier id) {
            // Always fixed here, while Minecraft's builder makes scalable dimensions unless told
            // otherwise.
            EntityDimensions dims = EntityDimensions.fixed(width, height);
            if (eyeHeight != null) dims = dims.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, dims, fireImmune, canSerialize, canSummon, hasLootTable, id);
        }
    }
}
