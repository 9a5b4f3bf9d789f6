/*
 * Declares the mod's sound events as deferred registry entries under the "dynamic_disasters"
 * namespace, one holder constant per sound. Each constant calls the private register helper, which
 * queues a supplier that builds a variable-range SoundEvent. Nothing is created when the class
 * initializes: the shared SOUNDS register builds the events only after the public
 * register(IEventBus) attaches it to the mod event bus and that bus fires its registry event. A
 * holder can be resolved only after that has happened.
 */
package com.miredor.disasters.registry;

import com.miredor.disasters.DynamicDisasters;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom sound events of the mod. */
public final class DDSounds {

    /**
     * Must stay above every holder field. Static fields initialize in textual order, and each
     * holder calls register(String), which uses SOUNDS. If SOUNDS were declared later, it would
     * still be null at that point and class initialization would fail.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "dynamic_disasters");

    /**
     * Each holder is created eagerly but bound lazily. The string is the registry path, so the
     * full id is "dynamic_disasters:<name>". Each path must be unique within this register.
     * Resolving a holder before the registry event has run fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN = register("siren");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALERT = register("alert");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_LAUNCH = register("balloon_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_POP = register("balloon_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADAR_PING = register("radar_ping");
    public static final DeferredHolder<SoundEvent, SoundEvent> TORNADO_ROAR = register("tornado_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND_STRONG = register("wind_strong");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL = register("hail");

    // --- hail ----------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_LOOP = register("hail_loop");
    /**
     * The field name and the registered path match for these hail entries. Client sound
     * definitions are keyed by that path, so renaming a string here also changes which definition
     * the event refers to.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF = register("hail_roof");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_STONE = register("hail_hit_stone");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_WOOD = register("hail_hit_wood");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_SOFT = register("hail_hit_soft");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_METAL = register("hail_hit_metal");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_GLASS = register("hail_hit_glass");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_WATER = register("hail_hit_water");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_HIT_LEAVES = register("hail_hit_leaves");
    /**
     * Light and severe loop variants are separate registry entries. Choosing between them is left
     * to whichever code plays them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_LOOP_LIGHT = register("hail_loop_light");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_LOOP_SEVERE = register("hail_loop_severe");

    // --- hail roof loops and hits ---------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF_METAL = register("hail_roof_metal");
    /**
     * The path spells out the surface material in full, for example "hail_roof_hit_metal", so each
     * material gets its own entry and its own client sound definition.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF_STONE = register("hail_roof_stone");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF_HIT_WOOD = register("hail_roof_hit_wood");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF_HIT_METAL = register("hail_roof_hit_metal");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAIL_ROOF_HIT_STONE = register("hail_roof_hit_stone");

    /**
     * Sits outside the section headers but registers in the same way as every other entry.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EARTHQUAKE = register("earthquake");

    // --- hot air balloon -------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BURNER_LOOP = register("hot_air_balloon.burner_loop");
    /**
     * Dotted paths such as "hot_air_balloon.burner_loop" are ordinary registry paths; the dot is
     * only part of the name. The field names drop the prefix, so searching by path needs the full
     * string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BURNER_IGNITE = register("hot_air_balloon.burner_ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_CREAK = register("hot_air_balloon.creak");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_TEAR = register("hot_air_balloon.tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_CRASH = register("hot_air_balloon.crash");
    public static final DeferredHolder<SoundEvent, SoundEvent> BALLOON_VENT = register("hot_air_balloon.vent");

    // --- thunder -----------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> THUNDER_CLOSE = register("thunder.close");
    /**
     * Close, mid and distant variants are three separate events, not one event played at three
     * volumes.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THUNDER_MID = register("thunder.mid");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUNDER_DISTANT = register("thunder.distant");

    // --- water -------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOOD_RUSH = register("flood_rush");
    /**
     * Water sounds use flat underscore paths, unlike the dotted groups below.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TSUNAMI_ROAR = register("tsunami_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRAIN_GURGLE = register("drain_gurgle");

    // --- sky events ----------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> EVENT_ECLIPSE = register("event.eclipse");
    /**
     * The "event." prefix groups these paths under a shared namespace-local prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EVENT_BLOOD_MOON = register("event.blood_moon");
    public static final DeferredHolder<SoundEvent, SoundEvent> EVENT_AURORA = register("event.aurora");

    // --- mobs ------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_AMBIENT = register("umbra_stalker.ambient");
    /**
     * Mob paths follow "<mob>.<action>", but the field prefixes are shortened: STALKER_ maps to
     * "umbra_stalker.", MOTH_ to "eclipse_moth.", HOWLER_ to "crimson_howler.", and so on. When
     * you add a sound for one of these mobs, copy the full path prefix from its siblings, not the
     * field prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_HURT = register("umbra_stalker.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_DEATH = register("umbra_stalker.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_TELEPORT = register("umbra_stalker.teleport");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_AMBIENT = register("eclipse_moth.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_HURT = register("eclipse_moth.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_DEATH = register("eclipse_moth.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWLER_AMBIENT = register("crimson_howler.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWLER_HOWL = register("crimson_howler.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWLER_HURT = register("crimson_howler.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWLER_DEATH = register("crimson_howler.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> MARAUDER_AMBIENT = register("bloodbound_marauder.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MARAUDER_HURT = register("bloodbound_marauder.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MARAUDER_DEATH = register("bloodbound_marauder.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> MARAUDER_SWING = register("bloodbound_marauder.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> WISP_AMBIENT = register("aurora_wisp.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WISP_HURT = register("aurora_wisp.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> WISP_DEATH = register("aurora_wisp.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> WISP_ZAP = register("aurora_wisp.zap");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOLEM_AMBIENT = register("stormglass_golem.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOLEM_HURT = register("stormglass_golem.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOLEM_DEATH = register("stormglass_golem.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOLEM_SLAM = register("stormglass_golem.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOLEM_STEP = register("stormglass_golem.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUN_EATER_AMBIENT = register("sun_eater.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUN_EATER_HURT = register("sun_eater.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUN_EATER_DEATH = register("sun_eater.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUN_EATER_LASH = register("sun_eater.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHER_AMBIENT = register("halo_watcher.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHER_HURT = register("halo_watcher.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHER_DEATH = register("halo_watcher.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHER_CHARGE = register("halo_watcher.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHER_BEAM = register("halo_watcher.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOREWING_AMBIENT = register("gorewing.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOREWING_HURT = register("gorewing.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOREWING_DEATH = register("gorewing.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOREWING_SWOOP = register("gorewing.swoop");
    public static final DeferredHolder<SoundEvent, SoundEvent> GOREWING_FLAP = register("gorewing.flap");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAMAN_AMBIENT = register("blood_shaman.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAMAN_HURT = register("blood_shaman.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAMAN_DEATH = register("blood_shaman.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAMAN_CAST = register("blood_shaman.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAMAN_HEX = register("blood_shaman.hex");

    // --- deflector -----------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> DEFLECTOR_HUM = register("deflector_hum");
    /**
     * The last holder. Any new field must also stay below SOUNDS so it initializes after it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DEFLECTOR_STRAIN = register("deflector_strain");

    /**
     * Private constructor; the class only holds static constants and is never instantiated.
     */
    private DDSounds() {
    }

    /**
     * Overload of register, distinguished only by parameter type. This one adds a single entry and
     * returns its holder; the IEventBus version below attaches the whole register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // The supplier runs at registration time, not here. createVariableRangeEvent gives the
        // event no fixed audible distance, so its reach grows with the volume it is played at. The
        // event's own location comes from DynamicDisasters.id(name), built from the same name as
        // the registry path.
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(DynamicDisasters.id(name)));
    }

    /**
     * Must be called once with the mod's event bus during mod construction, before registry events
     * fire. Otherwise none of the suppliers above ever run and every holder stays unbound.
     */
    public static void register(IEventBus modBus) {
        // Hands the whole queued set to the bus, which creates all entries together in declaration
        // order.
        SOUNDS.register(modBus);
    }
}
