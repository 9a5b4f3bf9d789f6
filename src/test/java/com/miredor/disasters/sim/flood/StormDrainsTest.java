package com.miredor.disasters.sim.flood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A storm drain placed from its item: the flood sink it adds round its grate and the cap on surge water. */
class StormDrainsTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();

    @Test
    void aPlacedDrainSinksFloodWaterAndHoldsSurgeWaterDown() {
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(56, 0, 200)).below();
        StormDrains drains = StormDrains.of(level);
        int before = drains.size();
        ItemStack stack = new ItemStack(DDBlocks.STORM_DRAIN_ITEM.get());
        assertEquals(InteractionResult.SUCCESS, stack.useOn(new UseOnContext(level, new ServerPlayer(level, "Builder"),
                InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false))));
        BlockPos p = ground.above();
        try {
            assertEquals(before + 1, drains.size());

            // The flood grid's tile over the drain gets a sink: full at the grate, falling off to none 7 blocks out.
            FloodTile tile = new FloodTile(p.getX() >> 4, p.getZ() >> 4, 1);
            java.util.Arrays.fill(tile.floor, p.getY());
            assertTrue(drains.addSinks(tile));
            int lx = p.getX() & 15, lz = p.getZ() & 15;
            assertEquals(StormDrains.PEAK, tile.sink[lz * 16 + lx], 1e-6);
            int three = lz * 16 + (lx < 8 ? lx + 3 : lx - 3);
            assertEquals(StormDrains.PEAK * (1 - 3 / StormDrains.RADIUS), tile.sink[three], 1e-6);
            int far = lz * 16 + ((lx + 8) & 15);
            assertEquals(0f, tile.sink[far]);
            // Floors more than four blocks above the grate are not drained.
            FloodTile high = new FloodTile(p.getX() >> 4, p.getZ() >> 4, 1);
            java.util.Arrays.fill(high.floor, p.getY() + 5);
            assertFalse(drains.addSinks(high));

            // Surge water over the grate is held 0.2 above it, rising by 0.5 a block outwards; past 7 blocks it is free.
            assertEquals(p.getY() + 0.2, drains.limit(p.getX() + 0.5, p.getZ() + 0.5, p.getY() + 5), 1e-9);
            assertEquals(p.getY() + 2.2, drains.limit(p.getX() + 4.5, p.getZ() + 0.5, p.getY() + 5), 1e-9);
            assertEquals(p.getY() + 5, drains.limit(p.getX() + 9.5, p.getZ() + 0.5, p.getY() + 5), 1e-9);
        } finally {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        assertEquals(before, drains.size());
    }
}
