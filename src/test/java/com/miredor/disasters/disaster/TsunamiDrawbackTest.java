package com.miredor.disasters.disaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** A tsunami spawned by the command at the shore: the sea draws back before the wave, and comes back after. */
class TsunamiDrawbackTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();

    /** Water blocks in the square the drawback sweeps round the player. */
    private int water(int x0, int z0) {
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0 - 96; x < x0 + 96; x++) {
            for (int z = z0 - 96; z < z0 + 96; z++) {
                for (int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z); y < level.getSeaLevel(); y++) {
                    if (level.getBlockState(p.set(x, y, z)).is(Blocks.WATER)) n++;
                }
            }
        }
        return n;
    }

    @Test
    void theSeaDrawsBackBeforeTheWaveAndReturnsAfterIt() {
        // On the beach, the ocean to the west.
        game.run("/disasters clear");
        game.player.snapTo(-1000.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, -1001, 0), 0.5, 0, 0);
        try {
            int before = water(-1001, 0);
            assertTrue(before > 1000, "no sea beside the beach");
            game.run("/disasters spawn disaster tsunami");
            int least = before;
            for (int i = 0; i < 100 && least > before * 3 / 4; i++) {
                game.tick(40);
                least = Math.min(least, water(-1001, 0));
            }
            assertTrue(least < before * 3 / 4, "the sea stayed: " + least + " of " + before);
            // Once the tsunami is gone, every dried cell is filled again.
            game.run("/disasters clear");
            game.tick(200); // 500 cells a tick
            assertEquals(before, water(-1001, 0));
        } finally {
            game.run("/disasters clear");
            game.player.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        }
    }
}
