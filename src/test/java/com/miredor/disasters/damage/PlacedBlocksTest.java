/*
 * Tests the player-placed mark on a block. A "use" sent through HostStart.playerLine marks the
 * block it places. protectedBlock spares that block only while protectPlayerBuilds is on. The mark
 * survives TestGame.restart, and a player "break" followed by a /setblock leaves the block
 * unprotected. The config value, the held item, the mark, both blocks and the chunk forcing are
 * all put back in finally.
 */
package com.miredor.disasters.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * A block the player places (the launcher's use) is marked in its chunk, spared by protectPlayerBuilds and still
 * marked after a restart; once the player breaks it, the mark goes.
 */
class PlacedBlocksTest {

    @Test
    void aPlacedBlockIsMarkedAndProtected() {
        TestGame game = TestGame.get();
        ServerLevel level = game.level();
        BlockPos base = new BlockPos(-300, 100, 300), placed = base.above();
        // Saved so the finally block can restore whatever the shared config held before.
        boolean protect = DDConfig.SERVER.protectPlayerBuilds.get();
        // >> 4 turns block coordinates into chunk coordinates; for example, -300 >> 4 is -19.
        // Forcing keeps the chunk loaded while the test works on it.
        level.setChunkForced(base.getX() >> 4, base.getZ() >> 4, true);
        try {
            level.setBlockAndUpdate(base, Blocks.STONE.defaultBlockState());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_PLANKS));
            // The held planks end up on top of the base, so the placed position is base.above().
            HostStart.playerLine(game.server, game.player, "use " + base.getX() + " " + base.getY() + " " + base.getZ());

            assertEquals(Blocks.OAK_PLANKS, level.getBlockState(placed).getBlock());
            assertTrue(Protection.PlacedBlocks.isPlayerPlaced(level, placed));
            // The base was set with setBlockAndUpdate, so it carries no mark.
            assertFalse(Protection.PlacedBlocks.isPlayerPlaced(level, base), "set by the game, not a player");
            DDConfig.SERVER.protectPlayerBuilds.set(false);
            assertFalse(Protection.protectedBlock(level, placed, level.getBlockState(placed)));
            DDConfig.SERVER.protectPlayerBuilds.set(true);
            assertTrue(Protection.protectedBlock(level, placed, level.getBlockState(placed)));
            // With protection on, an unmarked block is still not protected.
            assertFalse(Protection.protectedBlock(level, base, level.getBlockState(base)));

            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The restart yields a new game, so game and level are reassigned. Later steps, and
            // the finally block, then act on the restarted server.
            game = TestGame.restart();
            level = game.level();
            // Forcing is applied again after the restart, before the mark is read back.
            level.setChunkForced(base.getX() >> 4, base.getZ() >> 4, true);
            assertTrue(Protection.PlacedBlocks.isPlayerPlaced(level, placed), "the mark is saved with its chunk");
            // Broken by the player, then set again by the game: no longer the player's build.
            String at = placed.getX() + " " + placed.getY() + " " + placed.getZ();
            HostStart.playerLine(game.server, game.player, "break " + at);
            game.run("/setblock " + at + " minecraft:oak_planks");
            assertFalse(Protection.protectedBlock(level, placed, level.getBlockState(placed)));
        } finally {
            DDConfig.SERVER.protectPlayerBuilds.set(protect);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The mark is cleared explicitly so that a failed step leaves no protected block for
            // later tests.
            Protection.PlacedBlocks.mark(level, placed, false);
            level.setBlockAndUpdate(placed, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(base, Blocks.AIR.defaultBlockState());
            level.setChunkForced(base.getX() >> 4, base.getZ() >> 4, false);
        }
    }
}
