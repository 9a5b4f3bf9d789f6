/*
 * Runs disasters commands to put a supercell and a tornado into the world, installs client
 * handlers for StormSync and TornadoSync, and compares what arrives through the codecs with the
 * server state captured when each payload was received. Clearing the world must then produce an
 * empty tornado list. A second test sends GameplaySetting payloads to the server to flip a config
 * value and then put it back. The handlers are reset to no-ops at the end so later ticks don't
 * fill these lists.
 */
package com.miredor.disasters.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GameplaySettings;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The payloads DDNetwork registers travel through their stream codecs to the other side's handlers. */
class DDNetworkTest {

    @Test
    void stormsAndTornadoesNearThePlayerAreSyncedToItsClient() {
        TestGame g = TestGame.get();
        // Clearing first makes index 0 of systems() and tornadoes() the ones spawned here.
        g.run("/disasters clear");
        g.run("/disasters spawn storm supercell 300 instant");
        g.run("/disasters spawn tornado 3 cone 200 instant");
        WeatherManager m = WeatherManager.get(g.level());
        SystemState storm = m.systems().get(0);
        TornadoState tornado = m.tornadoes().get(0);
        // What the client decodes, next to the server's state at the moment it was sent.
        List<Object[]> storms = new ArrayList<>();
        List<DDPayloads.TornadoSync> tornadoes = new ArrayList<>();
        NetworkRegistry.registerClientHandler(DDPayloads.StormSync.TYPE,
                (p, ctx) -> storms.add(new Object[] {p, storm.x, g.level().getGameTime()}));
        NetworkRegistry.registerClientHandler(DDPayloads.TornadoSync.TYPE, (p, ctx) -> tornadoes.add(p));
        long before = g.level().getGameTime();
        g.tick(10);
        assertFalse(storms.isEmpty() || tornadoes.isEmpty());
        DDPayloads.StormSync s = (DDPayloads.StormSync) storms.get(0)[0];
        // Sent during one of those ticks, with the game time of its sending.
        assertTrue(s.gameTime() >= before && s.gameTime() <= (long) storms.get(0)[2], s.gameTime() + " " + before);
        SystemState got = s.systems().stream().filter(x -> x.id == storm.id).findFirst().orElseThrow();
        // Compared with x at arrival, so the storm's later movement does not matter.
        assertEquals((double) storms.get(0)[1], got.x, 1e-3);
        assertEquals(storm.kind, got.kind);
        // The latest tornado payload reflects the tornado's current state.
        TornadoState t = tornadoes.get(tornadoes.size() - 1).tornadoes().get(0);
        assertEquals(tornado.id, t.id);
        assertEquals(tornado.targetRadius, t.targetRadius, 1e-3);
        // The tornado leaves: clients are told to stop drawing it.
        g.run("/disasters clear");
        g.tick(10);
        // The tornado list in the last payload is empty, not merely missing.
        assertTrue(tornadoes.get(tornadoes.size() - 1).tornadoes().isEmpty());
        NetworkRegistry.registerClientHandler(DDPayloads.StormSync.TYPE, (p, ctx) -> {});
        NetworkRegistry.registerClientHandler(DDPayloads.TornadoSync.TYPE, (p, ctx) -> {});
    }

    @Test
    void aClientsGameplaySettingReachesTheServer() {
        TestGame g = TestGame.get();
        // The setting key for summonedStormsChase, as GameplaySettings builds it.
        String key = GameplaySettings.on("summonedStormsChase");
        boolean was = DDConfig.SERVER.summonedStormsChase.get();
        // The value is sent as 1 or 0, the opposite of the current setting.
        NetworkRegistry.toServer(g.player, new DDPayloads.GameplaySetting(key, was ? 0 : 1));
        assertEquals(!was, DDConfig.SERVER.summonedStormsChase.get());
        // Sending the original value restores the config for later tests.
        NetworkRegistry.toServer(g.player, new DDPayloads.GameplaySetting(key, was ? 1 : 0));
        assertEquals(was, DDConfig.SERVER.summonedStormsChase.get());
    }
}
