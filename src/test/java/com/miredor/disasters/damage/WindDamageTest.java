/*
 * Runs a tornado through the server tick over a grid of plank and stone pillars and expects some
 * planks to be lost and no stone. A second test checks WindResistance directly. Base resistance
 * must rise from leaves to planks to stone, with NEVER for obsidian and water. Effective
 * resistance must rise once a block has neighbours. Each test is wrapped in quietWeather and
 * restoreWeather, with the value quietWeather returns held until it is handed back.
 */
package com.miredor.disasters.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A tornado run by the server tick over a field of pillars: its wind breaks what it can and nothing else. */
class WindDamageTest {

    /**
     * Half the side of the pillar field: offsets run -40..40, giving 81 by 81 cells.
     */
    private static final int HALF = 40;

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    /**
     * Value returned by quietWeather, kept so restoreWeather can put it back afterwards.
     */
    private int stormCap;

    @BeforeEach
    void quiet() {
        stormCap = game.quietWeather();
    }

    @AfterEach
    void restore() {
        game.restoreWeather(stormCap);
    }

    /**
     * Covers the field plus a 16-block margin. For x = 2000 that is chunks (1944 >> 4) = 121
     * through (2056 >> 4) = 128, 8 per axis and 64 in all.
     */
    private void forceAround(int x, int z, boolean on) {
        for (int cx = (x - HALF - 16) >> 4; cx <= (x + HALF + 16) >> 4; cx++) {
            for (int cz = (z - HALF - 16) >> 4; cz <= (z + HALF + 16) >> 4; cz++) level.setChunkForced(cx, cz, on);
        }
    }

    /** Whether the pillar at this offset is a plank one (else stone). */
    private static boolean plank(int dx, int dz) {
        // Pillars sit on even offsets, so dx / 2 + dz / 2 changes parity with each step and gives
        // a checkerboard. For example, (0, 0) sums to 0 and is a plank, (2, 0) sums to 1 and is
        // stone, and (-2, -2) sums to -2 and is a plank.
        return ((dx / 2 + dz / 2) & 1) == 0;
    }

    /**
     * Two-high pillars one block apart, planks (weak) and stone (strong) alternating, on the ground; the pillar
     * bases by offset (null between pillars).
     */
    private BlockPos[][] pillars(int x0, int z0) {
        // Only even offsets are filled; the odd rows and columns stay null.
        BlockPos[][] at = new BlockPos[2 * HALF + 1][2 * HALF + 1];
        for (int dx = -HALF; dx <= HALF; dx += 2) {
            for (int dz = -HALF; dz <= HALF; dz += 2) {
                int x = x0 + dx, z = z0 + dz;
                // The base is the first position above the top non-leaf motion-blocking block, so
                // each pillar stands on the ground.
                BlockPos base = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                Block b = plank(dx, dz) ? Blocks.OAK_PLANKS : Blocks.STONE;
                level.setBlockAndUpdate(base, b.defaultBlockState());
                level.setBlockAndUpdate(base.above(), b.defaultBlockState());
                at[dx + HALF][dz + HALF] = base;
            }
        }
        return at;
    }

    @Test
    void blocksBreakOnlyWhereTheWindBeatsTheirResistance() {
        // EF1, 38..49 m/s: enough for planks, far short of stone.
        TornadoState t = game.tornado(game.supercell(2000, 2000), 1, 4000);
        game.tick(40); // touches down and settles under its mesocyclone
        // The field is centred on where the tornado settled, not where it was spawned.
        int x0 = (int) t.x, z0 = (int) t.z;
        // The chunks are forced before the pillars are built, so the whole field stays loaded
        // through the 300 ticks.
        forceAround(x0, z0, true);
        try {
            BlockPos[][] at = pillars(x0, z0);
            game.tick(300);

            // Counts are per block, two for each pillar, so one pillar can add 0, 1 or 2.
            int planksLost = 0, stoneLost = 0;
            for (int dx = -HALF; dx <= HALF; dx += 2) {
                for (int dz = -HALF; dz <= HALF; dz += 2) {
                    BlockPos base = at[dx + HALF][dz + HALF];
                    for (BlockPos p : new BlockPos[] {base, base.above()}) {
                        Block now = level.getBlockState(p).getBlock();
                        if (plank(dx, dz) && now != Blocks.OAK_PLANKS) planksLost++;
                        if (!plank(dx, dz) && now != Blocks.STONE) stoneLost++;
                    }
                }
            }
            assertTrue(planksLost > 0, "the wind broke no planks");
            assertEquals(0, stoneLost, "stone is beyond an EF1's wind");
        } finally {
            forceAround(x0, z0, false);
        }
    }

    @Test
    void resistanceFollowsTheBlockClassAndItsSupport() {
        // This site is 200 blocks from the other test's, so pillars left there do not touch it.
        int x = 2200, z = 2200;
        forceAround(x, z, true);
        try {
            BlockPos ground = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            assertEquals(WindResistance.NEVER, WindResistance.base(Blocks.OBSIDIAN.defaultBlockState()));
            assertEquals(WindResistance.NEVER, WindResistance.base(Blocks.WATER.defaultBlockState()));
            // Waterlogged leaves hold as leaves do, not as the water in them.
            assertEquals(WindResistance.base(Blocks.OAK_LEAVES.defaultBlockState()), WindResistance.base(
                    Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true)));
            assertTrue(WindResistance.base(Blocks.OAK_LEAVES.defaultBlockState())
                    < WindResistance.base(Blocks.OAK_PLANKS.defaultBlockState()));
            assertTrue(WindResistance.base(Blocks.OAK_PLANKS.defaultBlockState())
                    < WindResistance.base(Blocks.STONE.defaultBlockState()));
            // A lone plank on a post holds less than one walled in on every side.
            level.setBlockAndUpdate(ground.above(), Blocks.OAK_PLANKS.defaultBlockState());
            // Both calls pass the same block and the same trailing arguments, so only the
            // neighbours differ between them.
            double lone = WindResistance.effective(level, ground.above(), Blocks.OAK_PLANKS.defaultBlockState(), 1, 0);
            // Walled in on the four sides and from above; the ground already lies below.
            for (BlockPos n : new BlockPos[] {ground.above().north(), ground.above().south(), ground.above().east(),
                    ground.above().west(), ground.above(2)}) {
                level.setBlockAndUpdate(n, Blocks.STONE.defaultBlockState());
            }
            double walled = WindResistance.effective(level, ground.above(), Blocks.OAK_PLANKS.defaultBlockState(), 1, 0);
            assertTrue(walled > lone, walled + " vs " + lone);
        } finally {
            forceAround(x, z, false);
        }
    }
}
