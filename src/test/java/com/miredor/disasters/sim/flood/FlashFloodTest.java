/*
 * Digs a square valley into the ground of a loaded area, starts a flood there, runs the server
 * tick and reads the water surface from FloodSims. The chunks within 48 blocks of the centre are
 * force-loaded and natural storms are held off during the test, and the finally block undoes both.
 * After 400 ticks the valley must hold water while ground east of it stays dry. After 800 more
 * ticks the flood and its simulation must both be gone.
 */
package com.miredor.disasters.sim.flood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** A flash flood run by the server tick over a dug valley. */
class FlashFloodTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final WeatherManager m = WeatherManager.get(level);

    @Test
    void aFlashFloodFillsAValleyAndDrains() {
        int x0 = 2400, z0 = 2400, half = 12;
        int stormCap = game.quietWeather();
        // (2400 - 48) >> 4 = 147 to (2400 + 48) >> 4 = 153, so 7 by 7 chunks.
        for (int cx = (x0 - 48) >> 4; cx <= (x0 + 48) >> 4; cx++) {
            for (int cz = (z0 - 48) >> 4; cz <= (z0 + 48) >> 4; cz++) level.setChunkForced(cx, cz, true);
        }
        try {
            // A valley 24 wide whose floor lies 4 below the lowest ground around it.
            int rim = Integer.MAX_VALUE;
            for (int x = x0 - half - 1; x <= x0 + half; x++) {
                rim = Math.min(rim, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z0 - half - 1));
            }
            // Heights give the first y above the ground, so a rim of 70 leaves the floor block at
            // 65 and the valley reading 66, which is 4 below the rim.
            int floor = rim - 5;
            for (int x = x0 - half; x < x0 + half; x++) {
                for (int z = z0 - half; z < z0 + half; z++) {
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    // Clears every block above the floor; MOTION_BLOCKING counts water and leaves,
                    // so those go too.
                    for (int y = floor + 1; y < top; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
            assertEquals(floor + 1, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x0, z0));

            SystemState flood = DisasterLogic.newFlood(m, x0, z0, floor + 1, true, m.random());
            flood.p1 = 3f;       // rises three blocks
            flood.p3 = 200;      // crest after 200 ticks
            flood.lifetime = 1000;
            flood.set(2048, true);
            m.addSystem(flood);

            game.tick(400);
            FloodSims sims = FloodSims.get(level);
            double inValley = sims.surface(flood.id, x0 + 0.5, z0 + 0.5);
            // More than 2.5 above the floor is at least 1.5 above the valley's ground at floor +
            // 1.
            assertTrue(inValley > floor + 2.5, "valley water at " + inValley + ", floor " + floor);
            // The ground around the valley stays dry.
            double outside = sims.surface(flood.id, x0 + half + 20.5, z0 + 0.5);
            // 32 blocks east of the centre: outside the dug columns, which end at x0 + 11, but
            // inside the forced chunks.
            assertFalse(outside > level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0 + half + 20, z0),
                    "water on the high ground at " + outside);

            // Past its lifetime the water recedes and the flood ends.
            game.tick(800);
            // 1200 ticks in all, past the 1000-tick lifetime.
            assertNull(m.system(flood.id));
            assertNull(sims.sim(flood.id));
        } finally {
            game.restoreWeather(stormCap);
            for (int cx = (x0 - 48) >> 4; cx <= (x0 + 48) >> 4; cx++) {
                for (int cz = (z0 - 48) >> 4; cz <= (z0 + 48) >> 4; cz++) level.setChunkForced(cx, cz, false);
            }
        }
    }
}
