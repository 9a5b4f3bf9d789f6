/*
 * Checks that a wildfire started with the spawn command moves on instead of burning in one place.
 * The player is moved to (600, -600) and the command is run there. Fire blocks are then sampled
 * twice, 1000 ticks apart, in a 181-by-181 square centred 20 blocks along +z at (600, -580). Each
 * sample must hold over 50 fires, and fewer than a tenth of the first sample's positions may still
 * burn in the second. Weather and the player's position are put back in a finally block, so later
 * tests start alike.
 */
package com.miredor.disasters.disaster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.testing.TestGame;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A wildfire spawned by the command in grassland with trees: its fires burn out and it lights new ones. */
class WildfireTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();

    /** The fire blocks near the ground within r of (x, z). */
    private Set<Long> fires(int x0, int z0, int r) {
        // Positions are stored as BlockPos.asLong values, because the mutable cursor p is reused
        // for every probe and storing p itself would leave every entry pointing at one object.
        Set<Long> out = new HashSet<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0 - r; x <= x0 + r; x++) {
            for (int z = z0 - r; z <= z0 + r; z++) {
                // Scans from 8 below to 6 above the MOTION_BLOCKING height, 15 blocks per column,
                // so fires on the ground under a canopy and on top of it are both caught; with r =
                // 90 that is 181 × 181 = 32,761 columns.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                for (int y = top - 8; y <= top + 6; y++) {
                    if (level.getBlockState(p.set(x, y, z)).is(BlockTags.FIRE)) out.add(p.asLong());
                }
            }
        }
        return out;
    }

    @Test
    void aWildfireKeepsMovingAsItsOldFiresBurnOut() {
        // The value quietWeather returns is held until the finally block hands it back to
        // restoreWeather.
        int stormCap = game.quietWeather();
        Vec3 home = game.player.position();
        // Stands at the centre of column (600, -600), on its surface height.
        game.player.snapTo(600.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 600, -600), -599.5, 0, 0);
        try {
            game.run("/disasters spawn disaster wildfire");
            // 1200 ticks is one minute at 20 ticks a second.
            game.tick(1200);
            Set<Long> early = fires(600, -580, 90);
            game.tick(1000);
            Set<Long> now = fires(600, -580, 90);
            assertTrue(early.size() > 50, "fires lit: " + early.size());
            // The first fires are out, and new ones burn.
            Set<Long> still = new HashSet<>(early);
            still.retainAll(now);
            // Integer division: with 60 early fires the limit is 60 / 10 = 6, so at most 5 of them
            // may still burn.
            assertTrue(still.size() < early.size() / 10, still.size() + " of " + early.size() + " still burn");
            assertTrue(now.size() > 50, "fires burning: " + now.size());
        } finally {
            game.restoreWeather(stormCap);
            game.player.snapTo(home.x, home.y, home.z, 0, 0);
        }
    }
}
