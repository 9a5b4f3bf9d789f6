/*
 * Checks that weather started with /disasters spawn keeps acting as the shared TestGame ticks: a
 * tornado changes blocks and moves a dropped item, hail from a storm removes poppies, and a
 * storm's position shifts. All tests share the TestGame singleton, its level and that level's
 * WeatherManager. clean() runs first each time, so the weather list starts empty and the player
 * starts at the origin. Tests that spawn damaging weather clear it again and refill the player's
 * health when they finish.
 */
package com.miredor.disasters.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the spawn commands start keeps running on the server's ticks. */
class SpawnedWeatherRunsTest {

    private TestGame g;
    /**
     * The level's weather manager; systems() is read directly to reach the spawned storm and
     * change or track it.
     */
    private WeatherManager m;
    private ServerLevel level;

    @BeforeEach
    void clean() {
        g = TestGame.get();
        level = g.level();
        m = WeatherManager.get(level);
        g.run("/disasters clear");
        // The MOTION_BLOCKING height at (0, 0) is the first free block above the surface, so the
        // player stands on top of the ground rather than inside it.
        g.player.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
    }

    @Test
    void aSpawnedTornadoBreaksBlocksAndThrowsThingsAbout() {
        // The ground where it comes down, 100 blocks ahead of the player, and a dropped item there.
        BlockState[] before = new BlockState[81 * 81 * 20];
        // Snapshot before the spawn; index i follows forBox's fixed order, so the later pass
        // compares each position with its own earlier state.
        forBox((pos, i) -> before[i] = level.getBlockState(pos));
        // The item lies at x 4.5, z 98.5, half a block above the surface, inside the box and near
        // its centre.
        ItemEntity item = new ItemEntity(level, 4.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 4, 98) + 0.5, 98.5,
                new ItemStack(Items.COAL));
        level.addFreshEntity(item);
        Vec3 from = item.position();
        g.run("/disasters spawn tornado 4 wedge 100 instant");
        g.tick(40);
        int[] changed = {0};
        // Block states are shared instances, so a reference comparison is enough to spot a changed
        // block.
        forBox((pos, i) -> changed[0] += level.getBlockState(pos) == before[i] ? 0 : 1);
        // At least 21 of the box's 131,220 positions must differ after 40 ticks.
        assertTrue(changed[0] > 20, changed[0] + " blocks changed");
        // A removed item counts as thrown, since the tornado may have destroyed or collected it.
        assertTrue(item.isRemoved() || item.position().distanceTo(from) > 3, "the item did not move: " + item.position());
        g.run("/disasters clear");
        g.player.setHealth(g.player.getMaxHealth());
    }

    /** Each block of the 81 x 81 x 20 box around the tornado's spot (x -40..40, z 60..140, y 60..79). */
    private void forBox(java.util.function.ObjIntConsumer<BlockPos> each) {
        // i runs 0..131219 in x, then z, then y order, matching the length of the before array.
        int i = 0;
        for (int x = -40; x <= 40; x++) {
            for (int z = 60; z <= 140; z++) {
                for (int y = 60; y < 80; y++) each.accept(new BlockPos(x, y, z), i++);
            }
        }
    }

    @Test
    void hailFromASpawnedStormShredsTheFlowersAroundThePlayer() {
        g.run("/disasters spawn storm supercell 0 instant");
        // clean() emptied the list, so index 0 is the storm just spawned; its hail is forced to
        // full strength.
        m.systems().get(0).hail = 1f;
        // A bed of poppies on the ground round the player, in the hail's 33 x 33 reach.
        List<BlockPos> bed = new ArrayList<>();
        // 33 x 33 = 1089 poppies, each on the surface of its column.
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                level.setBlockAndUpdate(pos, Blocks.POPPY.defaultBlockState());
                bed.add(pos);
            }
        }
        g.tick(100);
        long shredded = bed.stream().filter(pos -> !level.getBlockState(pos).is(Blocks.POPPY)).count();
        // The bed is removed before the assertion, so the ground is restored even when the test
        // fails.
        bed.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        g.run("/disasters clear");
        g.player.setHealth(g.player.getMaxHealth());
        assertTrue(shredded > 0, "the hail shredded no flowers");
    }

    @Test
    void aSpawnedStormMovesOn() {
        g.run("/disasters spawn storm supercell 300 instant");
        SystemState s = m.systems().get(0);
        // The start is copied out because s is updated in place as the storm moves.
        double x = s.x, z = s.z;
        g.tick(200);
        // contains checks for this same object, so the storm must still be tracked after 200
        // ticks.
        assertTrue(m.systems().contains(s));
        // Horizontal distance only; for example, a move from (300, 0) to (303, 4) is exactly 5 and
        // would fail.
        assertTrue(Math.hypot(s.x - x, s.z - z) > 5, "moved " + Math.hypot(s.x - x, s.z - z));
    }
}
