/*
 * Runs a supercell's tornado on the server tick and checks that its phases come in order and that
 * WeatherManager drops it. Each test builds its own cell and tornado through TestGame after
 * quietWeather has set the natural storm cap to zero and cleared the weather. restoreWeather then
 * clears again and puts the cap back, so the shared game is left as it was found.
 */
package com.miredor.disasters.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A supercell's tornado run by the server's own tick (the mod's level tick listener drives WeatherManager). */
class TornadoLifecycleTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final WeatherManager m = WeatherManager.get(level);
    private int stormCap;

    @BeforeEach
    void quiet() {
        // No natural storms may join the scene.
        stormCap = game.quietWeather();
    }

    @AfterEach
    void restore() {
        game.restoreWeather(stormCap);
    }

    @Test
    void phasesAdvanceInOrderAndTheTornadoIsReaped() {
        TornadoState t = game.tornado(game.supercell(600, 300), 2, 900);
        List<Integer> phases = new ArrayList<>();
        int ticks = 0;
        // The phase is sampled before each tick, and the 3000-tick bound ends the loop should the
        // tornado never be removed.
        while (m.tornado(t.id) != null && ticks < 3000) {
            if (phases.isEmpty() || phases.get(phases.size() - 1) != t.phase) phases.add(t.phase);
            game.tick(1);
            ticks++;
        }
        // forming -> mature -> rope -> dissipating, then gone from the manager.
        assertEquals(List.of(0, 1, 2, 3), phases);
        assertNull(m.tornado(t.id));
        assertTrue(ticks < 1200, "reaped within its lifetime plus the break-up, took " + ticks);
    }

    @Test
    void aTornadoWhoseParentIsGoneRopesOutAtOnce() {
        SystemState cell = game.supercell(600, 300);
        // With 6000 ticks of life, a rope-out soon after 60 ticks comes from losing the parent,
        // not from age.
        TornadoState t = game.tornado(cell, 1, 6000);
        // 60 ticks is well past the 20 forming ticks that TestGame sets.
        game.tick(60);
        assertEquals(1, t.phase);
        m.removeSystem(cell);
        game.tick(1);
        assertTrue(t.phase >= 2, "phase " + t.phase);
    }
}
