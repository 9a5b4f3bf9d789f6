/*
 * Registers the mod's network payloads and pushes weather state from the server to each player.
 * register declares ten server-to-client payload types and two client-to-server types. The two
 * incoming handlers hand the payload to GameplaySettings or StationLogic. syncSystems and
 * syncTornadoes go through every player in the level, filter the WeatherManager's storm systems or
 * tornadoes by horizontal distance from that player, and send each player its own filtered
 * snapshot. clearTornadoes sends an empty tornado list to the same players.
 */
package com.miredor.disasters.net;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GameplaySettings;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers payload handlers and runs the per-player atmosphere/tornado sync. */
public final class DDNetwork {

    /**
     * Handed to the registrar for every payload registered below, so changing it changes the
     * version of the whole set at once.
     */
    private static final String VERSION = "1";

    /** Storms broadcast in range of players within this many blocks. */
    public static final double SYNC_RADIUS = 5000.0;
    /** Tornadoes broadcast for rendering within this many blocks. */
    public static final double TORNADO_SYNC_RADIUS = 3500.0;

    private DDNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead even when the other side has not registered these
        // payload types.
        PayloadRegistrar r = event.registrar(VERSION).optional();

        // server -> client
        r.playToClient(DDPayloads.StormSync.TYPE, DDPayloads.StormSync.CODEC);
        r.playToClient(DDPayloads.TornadoSync.TYPE, DDPayloads.TornadoSync.CODEC);
        r.playToClient(DDPayloads.DebrisBurst.TYPE, DDPayloads.DebrisBurst.CODEC);
        r.playToClient(DDPayloads.SkyEventSync.TYPE, DDPayloads.SkyEventSync.CODEC);
        r.playToClient(FloodPayloads.FloodSync.TYPE, FloodPayloads.FloodSync.CODEC);
        r.playToClient(DDPayloads.MeteorCommand.TYPE, DDPayloads.MeteorCommand.CODEC);
        r.playToClient(DDPayloads.PullInfo.TYPE, DDPayloads.PullInfo.CODEC);
        r.playToClient(InstrumentPayloads.View.TYPE, InstrumentPayloads.View.CODEC);
        r.playToClient(InstrumentPayloads.RadarView.TYPE, InstrumentPayloads.RadarView.CODEC);
        r.playToClient(InstrumentPayloads.Alert.TYPE, InstrumentPayloads.Alert.CODEC);

        // client -> server
        r.playToServer(DDPayloads.GameplaySetting.TYPE, DDPayloads.GameplaySetting.CODEC,
                (p, ctx) -> {
                    // A handler acts only when the sender is a ServerPlayer; for any other Player
                    // the payload is dropped without a reply.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        GameplaySettings.apply(sp, p.key(), p.value());
                    }
                });
        // instrument actions are handled by the station logic
        r.playToServer(InstrumentPayloads.Action.TYPE, InstrumentPayloads.Action.CODEC,
                (p, ctx) -> {
                    Player player = ctx.player();
                    // Station logic gets both the player and the whole payload, so it decides what
                    // the action means.
                    if (player instanceof ServerPlayer sp) {
                        StationLogic.handle(sp, p);
                    }
                });
    }

    /** Send each player the storms near them. */
    public static void syncSystems(ServerLevel level, WeatherManager m) {
        Atmosphere atmo = m.atmosphere();
        // The near-field radius is the simulation radius plus a 500-block margin, capped at
        // SYNC_RADIUS: a simulation radius of 3000 gives 3500, while 6000 is capped to 5000.
        double radius = Math.min(SYNC_RADIUS, DDConfig.SERVER.simulationRadius.get() + 500.0);
        for (ServerPlayer p : level.players()) {
            List<SystemState> near = new ArrayList<>();
            for (SystemState s : m.systems()) {
                // Reach adds the system's own radius and length, so a large system whose centre
                // lies past the near-field radius is still sent. For example, radius 3500, system
                // radius 400 and length 1000 give a reach of 4900.
                double reach = radius + s.radius + s.length;
                // Squared distance is compared against reach squared, which avoids a square root.
                // Only X and Z are passed, so a player's height never affects the check.
                if (s.distSq(p.getX(), p.getZ()) < reach * reach) {
                    near.add(s);
                }
            }
            double cloud = atmo.backgroundCloudiness(p.getX(), p.getZ());
            // The sample is written into a fresh Sample object; its lclHeight and cape feed the
            // cumulus deck heights below.
            Atmosphere.Sample env = atmo.sample(p.getX(), p.getZ(), new Atmosphere.Sample());
            // cumulus deck thickness scales with CAPE (taller cells -> thicker deck)
            float cuBase = (float) Math.max(level.getSeaLevel() + 70,
                    Math.min(215.0, level.getSeaLevel() + 80 + env.lclHeight * 0.04));
            // cuBase is sea level + 80 + lclHeight × 0.04, capped at 215 and floored at sea level
            // + 70; sea level 63 with lclHeight 1000 gives 183. cuTop adds 20 blocks plus up to 60
            // more as CAPE rises to 2000, so CAPE 1000 gives a top of 233.
            float cuTop = cuBase + (float) (20.0 + 60.0 * Math.min(1.0, env.cape / 2000.0));
            // The steering wind and cloudiness are sampled at this player's position, and rain and
            // thunder are read with a partial tick of 1.0.
            PacketDistributor.sendToPlayer(p, new DDPayloads.StormSync(
                    level.getGameTime(), m.seed(),
                    (float) atmo.steerU(p.getX(), p.getZ()),
                    (float) atmo.steerV(p.getX(), p.getZ()),
                    (float) cloud,
                    cuBase, cuTop,
                    level.getRainLevel(1.0f), level.getThunderLevel(1.0f),
                    (float) atmo.seasonWarmth(),
                    near));
        }
    }

    /** Send each player the tornadoes near them. */
    public static void syncTornadoes(ServerLevel level, WeatherManager m) {
        for (ServerPlayer p : level.players()) {
            List<TornadoState> near = new ArrayList<>();
            for (TornadoState t : m.tornadoes()) {
                // Unlike storms, tornadoes are filtered by centre distance alone against the fixed
                // 3500-block radius, which is 12,250,000 when squared.
                if (t.distSq(p.getX(), p.getZ()) < (double) TORNADO_SYNC_RADIUS * TORNADO_SYNC_RADIUS) {
                    near.add(t);
                }
            }
            // A player with no tornado in range still gets a sync, with an empty list.
            PacketDistributor.sendToPlayer(p, new DDPayloads.TornadoSync(level.getGameTime(), near));
        }
    }

    /** One empty sync so clients stop rendering tornadoes. */
    public static void clearTornadoes(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            // List.of() is encoded as a count of zero with no entries.
            PacketDistributor.sendToPlayer(p, new DDPayloads.TornadoSync(level.getGameTime(), List.of()));
        }
    }
}
