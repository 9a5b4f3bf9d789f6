/*
 * Wires the mod into the loader: the constructor registers the two config specs, the network setup
 * and the deferred registries on the mod bus, then attaches game-bus listeners that route server
 * events into the disaster systems. Per-level simulation is driven from onLevelTick after every
 * level tick, while sky state is pushed to single players when they log in, respawn or change
 * dimension. Deflector and shelter state is cleared on server stop, and the autotest hooks are
 * added only when a system property is set on a dedicated server.
 */
package com.miredor.disasters;

import com.miredor.disasters.command.DDCommands;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.damage.Shelter;
import com.miredor.disasters.dev.DDServerAutotest;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.net.DDNetwork;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.registry.DDRegistries;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.WeatherManager;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod entry point. */
@Mod(DynamicDisasters.MOD_ID)
public final class DynamicDisasters {

    public static final String MOD_ID = "dynamic_disasters";
    public static final Logger LOG = LoggerFactory.getLogger("DynamicDisasters");

    public DynamicDisasters(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SYNCED, DDConfig.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, DDConfig.CLIENT_SPEC);
        // Only adds a listener; payload registration happens later, when the loader fires the
        // event DDNetwork::register accepts.
        modBus.addListener(DDNetwork::register);

        // Deferred registration.
        DDRegistries.register(modBus);
        // Each registry class hands its deferred register to the mod bus here, so entries are
        // created during the registry phase and not at construction time.
        DDItems.register(modBus);
        DDBlocks.register(modBus);
        DDEntities.register(modBus);
        DDSounds.register(modBus);

        // Sim tick.
        NeoForge.EVENT_BUS.addListener(DynamicDisasters::onLevelTick);

        // Session-scoped state must not survive a server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { Deflectors.clear(); Shelter.clear(); });
        // A method reference on the game bus; the event it receives is taken from onMount's
        // parameter type.
        NeoForge.EVENT_BUS.addListener(HotAirBalloonEntity::onMount);

        // Skyglass needs an initial sync and a correction on respawn/dimension change.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> syncSky(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> syncSky(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> syncSky(e.getEntity()));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> DDCommands.register(e.getDispatcher()));

        // Boats ride the flood instead of sinking with it.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            // Post fires after the entity's own tick, so floatBoat acts on the position the boat's
            // movement has just produced.
            if (e.getEntity() instanceof AbstractBoat boat) FloodWater.floatBoat(boat);
        });

        // Blocks a player places are marked, for protectPlayerBuilds; a block a player breaks loses its mark.
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            // Only placements by a player on a server level are marked, so blocks set by
            // dispensers, mobs or client-side prediction stay unmarked.
            if (e.getEntity() instanceof Player && e.getLevel() instanceof ServerLevel level) {
                Protection.PlacedBlocks.mark(level, e.getPos(), true);
            }
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            // No check on who breaks the block, so any break on the server clears the mark.
            if (e.getLevel() instanceof ServerLevel level) Protection.PlacedBlocks.mark(level, e.getPos(), false);
        });

        // Flood water adjusts the air drawn while the entity can't breathe.
        NeoForge.EVENT_BUS.addListener((LivingBreatheEvent e) -> {
            // The current consumption is passed in, so airCost can scale or replace the default
            // amount; entities that can breathe are left alone.
            if (!e.canBreathe()) {
                e.setConsumeAirAmount(FloodWater.airCost(e.getEntity(), e.getConsumeAirAmount()));
            }
        });

        // Smoke-test hooks, only on a dedicated server started with -Ddisasters.autotest=true.
        if (Boolean.getBoolean("disasters.autotest") && FMLEnvironment.getDist() == Dist.DEDICATED_SERVER) {
            // Boolean.getBoolean is true only when the property's value is "true", ignoring case,
            // so any other value skips the hooks.
            DDServerAutotest.register();
        }

        LOG.info("Dynamic Disasters loading");
    }

    /**
     * For example, id("hail") gives the identifier dynamic_disasters:hail.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Sky state is always read from the overworld's SkyEvents, whatever dimension the player is
     * in; non-server players are ignored.
     */
    private static void syncSky(Player p) {
        if (p instanceof ServerPlayer sp) {
            ServerLevel overworld = sp.level().getServer().overworld();
            SkyEvents.get(overworld).sync(overworld, sp);
        }
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        // Skips client levels and any tick where the tick-rate manager reports the game is not
        // running normally, such as while frozen.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        WeatherManager.get(level).tick();

        SkyEvents.tick(level);
        // The glasses pass runs when game time is a multiple of 10, e.g. at 20 and 30, which is
        // twice a second at 20 ticks per second.
        if (level.getGameTime() % 10 == 0) SkyEvents.glasses(level);
    }
}
