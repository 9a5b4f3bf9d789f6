package com.miredor.disasters.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** What the simulation reads of the world: the climate of its biomes and heights, water and ground under systems. */
class AtmosphereTest {

    private final ServerLevel level = TestGame.get().level();
    private final WeatherManager m = WeatherManager.get(level);

    @Test
    void theClimateFollowsTheLandAndTheSea() {
        Atmosphere atmosphere = m.atmosphere();
        Atmosphere.Climate sea = atmosphere.climate(-3000, 0);
        assertTrue(sea.ocean());
        // Over the sea the surface is the sea level, not the sea floor.
        assertEquals(level.getSeaLevel(), sea.height());
        assertFalse(atmosphere.climate(3000, 0).ocean());
        assertEquals(1.0, atmosphere.oceanFraction(-6000, 0));
        assertEquals(0.0, atmosphere.oceanFraction(6000, 0));
    }

    @Test
    void waterAndGroundComeFromLoadedChunksAndFollowEdits() {
        level.setChunkForced(-3000 >> 4, 0, true);
        level.setChunkForced(3000 >> 4, 0, true);
        BlockPos top = new BlockPos(3000, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 3000, 0), 0);
        var ground = level.getBlockState(top.below());
        try {
            assertTrue(m.isWater(-3000, 0));
            assertEquals(level.getSeaLevel(), m.groundHeight(-3000, 0));
            assertFalse(m.isWater(3000, 0));
            assertEquals(top.getY(), m.groundHeight(3000, 0));
            // A pond dug on the land shows as water with its surface as the ground.
            level.setBlockAndUpdate(top.below(), Blocks.WATER.defaultBlockState());
            assertTrue(m.isWater(3000, 0));
            level.setBlockAndUpdate(top.above(3), Blocks.STONE.defaultBlockState());
            assertEquals(top.getY() + 4, m.groundHeight(3000, 0));
        } finally {
            level.setBlockAndUpdate(top.above(3), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(top.below(), ground);
            level.setChunkForced(-3000 >> 4, 0, false);
            level.setChunkForced(3000 >> 4, 0, false);
        }
    }
}
