/*
 * Registers the mod's entity types under "dynamic_disasters", giving each a hitbox size, tracking
 * range and, for the mobs, an eye height. register(modBus) attaches the register and a listener
 * for EntityAttributeCreationEvent. That listener supplies default attributes for the ten MONSTER
 * types, built by each class's createAttributes. The three MISC types (bolt and two balloons)
 * receive no attributes.
 */
package com.miredor.disasters.registry;

import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.entity.WeatherBalloonEntity;
import com.miredor.disasters.entity.event.AuroraBolt;
import com.miredor.disasters.entity.event.AuroraWisp;
import com.miredor.disasters.entity.event.BloodShaman;
import com.miredor.disasters.entity.event.BloodboundMarauder;
import com.miredor.disasters.entity.event.CrimsonHowler;
import com.miredor.disasters.entity.event.EclipseMoth;
import com.miredor.disasters.entity.event.Gorewing;
import com.miredor.disasters.entity.event.HaloWatcher;
import com.miredor.disasters.entity.event.StormglassGolem;
import com.miredor.disasters.entity.event.SunEater;
import com.miredor.disasters.entity.event.UmbraStalker;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DDEntities {
    private DDEntities() {}

    /**
     * Holders below stay unbound until register(modBus) attaches this register to the bus.
     */
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("dynamic_disasters");

    /**
     * sized takes width then height in blocks; the eye height of 2.35 sits just below the 2.6 top.
     * A tracking range of 10 chunks is shared by every MONSTER type here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UmbraStalker>> UMBRA_STALKER =
            ENTITIES.registerEntityType("umbra_stalker", UmbraStalker::new, MobCategory.MONSTER,
                    b -> b.sized(0.7f, 2.6f).eyeHeight(2.35f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<EclipseMoth>> ECLIPSE_MOTH =
            ENTITIES.registerEntityType("eclipse_moth", EclipseMoth::new, MobCategory.MONSTER,
                    b -> b.sized(1.2f, 0.8f).eyeHeight(0.5f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<CrimsonHowler>> CRIMSON_HOWLER =
            ENTITIES.registerEntityType("crimson_howler", CrimsonHowler::new, MobCategory.MONSTER,
                    b -> b.sized(1.0f, 1.1f).eyeHeight(0.95f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<BloodboundMarauder>> BLOODBOUND_MARAUDER =
            ENTITIES.registerEntityType("bloodbound_marauder", BloodboundMarauder::new,
                    MobCategory.MONSTER, b -> b.sized(0.7f, 2.1f).eyeHeight(1.85f).clientTrackingRange(10));

    /**
     * Both small floating mobs, this wisp and the halo watcher, are fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AuroraWisp>> AURORA_WISP =
            ENTITIES.registerEntityType("aurora_wisp", AuroraWisp::new, MobCategory.MONSTER,
                    b -> b.sized(0.6f, 0.6f).eyeHeight(0.3f).clientTrackingRange(10).fireImmune());

    /**
     * At 1.6 by 2.9, this is the largest mob hitbox in the class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormglassGolem>> STORMGLASS_GOLEM =
            ENTITIES.registerEntityType("stormglass_golem", StormglassGolem::new, MobCategory.MONSTER,
                    b -> b.sized(1.6f, 2.9f).eyeHeight(2.5f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<SunEater>> SUN_EATER =
            ENTITIES.registerEntityType("sun_eater", SunEater::new, MobCategory.MONSTER,
                    b -> b.sized(1.5f, 1.2f).eyeHeight(0.9f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<HaloWatcher>> HALO_WATCHER =
            ENTITIES.registerEntityType("halo_watcher", HaloWatcher::new, MobCategory.MONSTER,
                    b -> b.sized(0.9f, 0.9f).eyeHeight(0.45f).clientTrackingRange(10).fireImmune());

    public static final DeferredHolder<EntityType<?>, EntityType<Gorewing>> GOREWING =
            ENTITIES.registerEntityType("gorewing", Gorewing::new, MobCategory.MONSTER,
                    b -> b.sized(1.3f, 0.9f).eyeHeight(0.55f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<BloodShaman>> BLOOD_SHAMAN =
            ENTITIES.registerEntityType("blood_shaman", BloodShaman::new, MobCategory.MONSTER,
                    b -> b.sized(0.7f, 2.0f).eyeHeight(1.75f).clientTrackingRange(10));

    /**
     * The bolt is a small 0.3125 cube, tracked within 4 chunks, with its position synced every 10
     * ticks and no loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AuroraBolt>> AURORA_BOLT =
            ENTITIES.registerEntityType("aurora_bolt", AuroraBolt::new, MobCategory.MISC,
                    b -> b.sized(0.3125f, 0.3125f).clientTrackingRange(4).updateInterval(10).noLootTable());

    /**
     * The hitbox is 9.0 tall. noSave keeps it from being written with the chunk, so it is gone
     * after unloading. noSummon blocks the summon command. Position syncs every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WeatherBalloonEntity>> WEATHER_BALLOON =
            ENTITIES.registerEntityType("weather_balloon", WeatherBalloonEntity::new, MobCategory.MISC,
                    b -> b.sized(1.4f, 9.0f).clientTrackingRange(16).updateInterval(2).noLootTable()
                            .noSave().noSummon().fireImmune());

    /**
     * Unlike the weather balloon, this balloon has no noSave or noSummon, so it is saved with the
     * world.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HotAirBalloonEntity>> HOT_AIR_BALLOON =
            ENTITIES.registerEntityType("hot_air_balloon", HotAirBalloonEntity::new, MobCategory.MISC,
                    b -> b.sized(1.6f, 1.2f).clientTrackingRange(16).updateInterval(2).noLootTable().fireImmune());

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Without this listener, the ten mob types would have no default attributes registered.
        modBus.addListener(DDEntities::attributes);
    }

    /**
     * Each put pairs a resolved entity type with its class's built attribute set, so a new MONSTER
     * type must be added both as a holder and here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(UMBRA_STALKER.get(), UmbraStalker.createAttributes().build());
        event.put(ECLIPSE_MOTH.get(), EclipseMoth.createAttributes().build());
        event.put(CRIMSON_HOWLER.get(), CrimsonHowler.createAttributes().build());
        event.put(BLOODBOUND_MARAUDER.get(), BloodboundMarauder.createAttributes().build());
        event.put(AURORA_WISP.get(), AuroraWisp.createAttributes().build());
        event.put(STORMGLASS_GOLEM.get(), StormglassGolem.createAttributes().build());
        event.put(SUN_EATER.get(), SunEater.createAttributes().build());
        event.put(HALO_WATCHER.get(), HaloWatcher.createAttributes().build());
        event.put(GOREWING.get(), Gorewing.createAttributes().build());
        event.put(BLOOD_SHAMAN.get(), BloodShaman.createAttributes().build());
    }
}
