/*
 * Holds the registers for data attachments and entity types, plus resource keys for four damage
 * types. register attaches both registers to the mod event bus so that their entries are created
 * during registration.
 */
package com.miredor.disasters.registry;

import com.mojang.serialization.Codec;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.entity.DebrisEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DDRegistries {
    private DDRegistries() {}

    /**
     * PLACED_BLOCKS gives each holder its own new empty set. Loading copies the saved longs into a
     * set, which drops duplicates, and saving copies the set into a list in the hash set's
     * iteration order.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "dynamic_disasters");
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("dynamic_disasters");

    /** Set of packed block positions, saved as a list of longs under "positions". */
    public static final Supplier<AttachmentType<LongOpenHashSet>> PLACED_BLOCKS = ATTACHMENTS.register("placed_blocks",
            () -> AttachmentType.builder(() -> new LongOpenHashSet())
                    .serialize(Codec.LONG.listOf().xmap(LongOpenHashSet::new, ArrayList::new)
                            .fieldOf("positions"))
                    .build());

    /**
     * It has a 0.9 by 0.9 box. Clients within 10 chunks track it and get a position update every
     * tick, and noLootTable means it drops nothing when killed.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DebrisEntity>> DEBRIS =
            ENTITIES.registerEntityType("debris", DebrisEntity::new, MobCategory.MISC,
                    b -> b.sized(0.9f, 0.9f).clientTrackingRange(10).updateInterval(1).noLootTable());

    // custom damage types
    public static final ResourceKey<DamageType> FLYING_DEBRIS = ResourceKey.create(Registries.DAMAGE_TYPE,
            DynamicDisasters.id("flying_debris"));
    /**
     * These are only keys. Damage types are a data-driven registry, so each key, FLYING_DEBRIS
     * included, resolves only when the loaded data defines an entry with that id.
     */
    public static final ResourceKey<DamageType> HAIL = ResourceKey.create(Registries.DAMAGE_TYPE,
            DynamicDisasters.id("hail"));
    public static final ResourceKey<DamageType> HEATSTROKE = ResourceKey.create(Registries.DAMAGE_TYPE,
            DynamicDisasters.id("heatstroke"));
    public static final ResourceKey<DamageType> FLOOD = ResourceKey.create(Registries.DAMAGE_TYPE,
            DynamicDisasters.id("flood"));

    /**
     * This must run while the mod is being constructed, before the registry events fire, or
     * neither register's entries are ever created.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        ENTITIES.register(modBus);
    }
}
