/*
 * Checks that a server restart through TestGame keeps the mod's state: weather systems and
 * tornadoes at their positions, the blood moon's kind and end time, a placed block, a flood's
 * water depth, summoned entities with their positions and leaving flag, the player's position, and
 * a balloon's torn state. Each test records values on the running game, calls TestGame.restart and
 * compares them on the new level, then removes what it made.
 */
package com.miredor.disasters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.entity.event.UmbraStalker;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.flood.FloodSims;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.testing.TestGame;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The world folder keeps the mod's saved data, the edited blocks, the entities and the player across a restart of the server. */
class WorldPersistenceTest {

    @Test
    void stormsSkyEventsFloodsAndBlocksSurviveARestart() {
        // TestGame.get hands back the running game; the clear first starts the test with no
        // disasters.
        TestGame g = TestGame.get();
        g.run("/disasters clear");
        g.run("/disasters spawn storm supercell 300 instant");
        g.run("/disasters spawn tornado 2 rope 200 instant");
        g.run("/disasters spawn disaster flood");
        g.run("/disasters event start bloodmoon 10");
        // Top of the motion-blocking column at (-20, -20), so the planks go on the surface.
        int y = g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, -20, -20);
        g.run("/setblock -20 " + y + " -20 minecraft:oak_planks");
        WeatherManager m = WeatherManager.get(g.level());
        // The flood is picked out by kind; its id is what FloodSims.surface and floor look the
        // flood up by.
        SystemState flood = m.systems().stream().filter(s -> s.kind == com.miredor.disasters.sim.model.SystemKind.FLOOD)
                .findFirst().orElseThrow();
        FloodSims before = FloodSims.get(g.level());
        double depth = Double.NaN;
        // Until the water stands a little deep where the player is (a flood's rise takes a random while).
        for (int i = 0; i < 40 && !(depth > 0.3); i++) {
            g.tick(100);
            // Depth is water surface minus ground at (0.5, 0.5). It starts as NaN, and !(NaN >
            // 0.3) is true, so the first pass always runs; the loop ends past 0.3 or after 40 ×
            // 100 ticks.
            depth = before.surface(flood.id, 0.5, 0.5) - before.floor(flood.id, 0.5, 0.5);
        }
        assertTrue(depth > 0.3, "depth " + depth);
        // Everything simulated at the save, where it was.
        Map<Integer, Double> systems = new HashMap<>(), tornadoes = new HashMap<>();
        m.systems().forEach(s -> systems.put(s.id, s.x));
        m.tornadoes().forEach(t -> tornadoes.put(t.id, t.z));
        // Two or more systems must be saved, so the comparison after the restart covers more than
        // one.
        assertTrue(systems.size() >= 2, systems.toString());
        long skyEnd = SkyEvents.get(g.level()).end;
        long time = g.level().getGameTime();

        TestGame again = TestGame.restart();
        // A new level object, so the values read below come from what was saved, not from the old
        // level in memory.
        assertNotSame(g.level(), again.level());
        assertEquals(time, again.level().getGameTime());
        WeatherManager after = WeatherManager.get(again.level());
        Map<Integer, Double> systems2 = new HashMap<>(), tornadoes2 = new HashMap<>();
        after.systems().forEach(s -> systems2.put(s.id, s.x));
        after.tornadoes().forEach(t -> tornadoes2.put(t.id, t.z));
        // Each id must map to the same x (for tornadoes, z), with no system or tornado lost or
        // added.
        assertEquals(systems, systems2);
        assertEquals(tornadoes, tornadoes2);
        SkyEvents sky = SkyEvents.get(again.level());
        assertEquals(SkyEvents.Kind.BLOOD_MOON, sky.kind);
        assertEquals(skyEnd, sky.end);
        assertTrue(again.level().getBlockState(new BlockPos(-20, y, -20)).is(Blocks.OAK_PLANKS));
        // The flood's water grid comes back with the flood (a new one would start dry): about the same depth where
        // the player stands, one tick on.
        again.tick(1);
        FloodSims sims = FloodSims.get(again.level());
        // The third argument is the allowed difference: with a depth of 0.5 the value must lie
        // between 0.4 and 0.6.
        assertEquals(depth, sims.surface(flood.id, 0.5, 0.5) - sims.floor(flood.id, 0.5, 0.5), depth * 0.2);

        // Removes the disasters and ends the blood moon on the restarted game, for the tests that
        // follow.
        again.run("/disasters clear");
        again.run("/disasters event stop");
    }

    @Test
    void entitiesAndThePlayerAreWhereTheyWereAfterARestart() {
        TestGame g = TestGame.get();
        Vec3 home = g.player.position();
        int y = g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 30, -30);
        g.run("/summon dynamic_disasters:hot_air_balloon 30.5 " + y + " -30.5");
        g.run("/summon dynamic_disasters:umbra_stalker 33.5 " + y + " -30.5");
        g.run("/tp 36.5 " + y + " -28.5");
        AABB around = new AABB(28, y - 2, -33, 36, y + 4, -28);
        // get(0) takes the first match in the box around the summon points.
        HotAirBalloonEntity balloon = g.level().getEntitiesOfClass(HotAirBalloonEntity.class, around).get(0);
        UmbraStalker stalker = g.level().getEntitiesOfClass(UmbraStalker.class, around).get(0);
        // Its event over, the stalker is on its way out: the mod's own save keeps that.
        stalker.onEventEnd();

        TestGame again = TestGame.restart();
        Entity b = again.level().getEntity(balloon.getUUID()), s = again.level().getEntity(stalker.getUUID());
        assertTrue(b instanceof HotAirBalloonEntity);
        // Entities are found by UUID on the new level and must stand at exactly the saved
        // position.
        assertEquals(balloon.position(), b.position());
        assertTrue(s instanceof UmbraStalker u && u.leaving());
        assertEquals(stalker.position(), s.position());
        // The /tp target, so the player was saved where it stood.
        assertEquals(new Vec3(36.5, y, -28.5), again.player.position());
        b.discard();
        s.discard();
        // Puts the player back where it stood at the start, for the other tests.
        again.player.teleportTo(home.x, home.y, home.z);
    }

    @Test
    void aTornBalloonIsStillAWreckAfterARestart() {
        TestGame g = TestGame.get();
        // Thirty blocks above the surface, so the balloon starts in the air.
        int y = g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 30, -36) + 30;
        g.run("/summon dynamic_disasters:hot_air_balloon 30.5 " + y + " -35.5");
        HotAirBalloonEntity balloon = g.level().getEntitiesOfClass(HotAirBalloonEntity.class,
                new AABB(28, y - 2, -38, 33, y + 4, -33)).get(0);
        // Three generic 20-point hits; the assertion below requires this to leave it torn.
        for (int i = 0; i < 3; i++) balloon.hurtServer(g.level(), g.level().damageSources().generic(), 20);
        assertTrue(balloon.isTorn());

        TestGame again = TestGame.restart();
        // The cast relies on the same UUID finding a HotAirBalloonEntity again.
        HotAirBalloonEntity b = (HotAirBalloonEntity) again.level().getEntity(balloon.getUUID());
        assertTrue(b.isTorn());
        b.discard();
    }
}
