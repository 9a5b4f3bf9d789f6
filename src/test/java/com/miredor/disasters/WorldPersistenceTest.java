package com.miredor.disasters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.flood.FloodSims;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** The world folder keeps the mod's saved data and the edited blocks across a restart of the server. */
class WorldPersistenceTest {

    @Test
    void stormsSkyEventsFloodsAndBlocksSurviveARestart() {
        TestGame g = TestGame.get();
        g.run("/disasters clear");
        g.run("/disasters spawn storm supercell 300 instant");
        g.run("/disasters spawn tornado 2 rope 200 instant");
        g.run("/disasters spawn disaster flood");
        g.run("/disasters event start bloodmoon 10");
        int y = g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, -20, -20);
        g.run("/setblock -20 " + y + " -20 minecraft:oak_planks");
        g.tick(1000);
        WeatherManager m = WeatherManager.get(g.level());
        SystemState storm = m.systems().get(0);
        TornadoState tornado = m.tornadoes().get(0);
        SystemState flood = m.systems().stream().filter(s -> s.kind == com.miredor.disasters.sim.model.SystemKind.FLOOD)
                .findFirst().orElseThrow();
        double depth = FloodSims.get(g.level()).surface(flood.id, 0.5, 0.5) - FloodSims.get(g.level()).floor(flood.id, 0.5, 0.5);
        assertTrue(depth > 0.05, "depth " + depth);
        long skyEnd = SkyEvents.get(g.level()).end;
        long time = g.level().getGameTime();

        TestGame again = TestGame.restart();
        assertNotSame(g.level(), again.level());
        assertEquals(time, again.level().getGameTime());
        WeatherManager after = WeatherManager.get(again.level());
        SystemState storm2 = after.system(storm.id);
        assertNotNull(storm2);
        assertEquals(storm.x, storm2.x, 1e-6);
        assertEquals(storm.intensity, storm2.intensity);
        TornadoState tornado2 = after.tornado(tornado.id);
        assertNotNull(tornado2);
        assertEquals(tornado.z, tornado2.z, 1e-6);
        SkyEvents sky = SkyEvents.get(again.level());
        assertEquals(SkyEvents.Kind.BLOOD_MOON, sky.kind);
        assertEquals(skyEnd, sky.end);
        assertTrue(again.level().getBlockState(new BlockPos(-20, y, -20)).is(Blocks.OAK_PLANKS));
        // The flood's water grid comes back with the flood: the same depth where the player stands.
        again.tick(1);
        FloodSims sims = FloodSims.get(again.level());
        assertEquals(depth, sims.surface(flood.id, 0.5, 0.5) - sims.floor(flood.id, 0.5, 0.5), 0.05);

        again.run("/disasters clear");
        again.run("/disasters event stop");
    }
}
