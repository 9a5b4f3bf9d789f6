/*
 * Launches a WeatherBalloonEntity from a balloon-launcher block on the TestArena floor, ticks it
 * by hand, and reads the sounding fields of the launcher's InstrumentBlockEntity as it goes.
 * launch enters the arena and places the launcher dx along x and 6 blocks along -z from the
 * player. It then switches to creative, calls StationLogic.launchBalloon and finds the balloon by
 * the id the block entity records. tearDown clears the launcher block, if one was placed, and
 * leaves the arena.
 */
package com.miredor.disasters.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A weather balloon launched from a launcher: it rises, reports the sounding, bursts or pops, and falls back. */
class WeatherBalloonEntityTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    /**
     * Set by launch and read by station and tearDown; null if no launch happened.
     */
    private BlockPos launcher;

    @AfterEach
    void tearDown() {
        if (launcher != null) level.setBlockAndUpdate(launcher, Blocks.AIR.defaultBlockState());
        TestArena.leave(game);
    }

    private WeatherBalloonEntity launch(int dx) {
        TestArena.enter(game);
        launcher = TestArena.ground(game, dx, -6);
        level.setBlockAndUpdate(launcher, DDBlocks.block(InstrumentType.BALLOON_LAUNCHER).defaultBlockState());
        // Creative is set after TestArena.enter, which leaves the player in survival, and before
        // the launch.
        game.player.setGameMode(GameType.CREATIVE);
        InstrumentBlockEntity be = (InstrumentBlockEntity) level.getBlockEntity(launcher);
        StationLogic.launchBalloon(game.player, be, null);
        // The balloon is found through balloonEntityId, the id the launch stored on the block
        // entity.
        return (WeatherBalloonEntity) level.getEntity(be.balloonEntityId);
    }

    private InstrumentBlockEntity station() {
        // Looked up on each call, so the sounding fields read are the block entity's current ones.
        return (InstrumentBlockEntity) level.getBlockEntity(launcher);
    }

    @Test
    void itRisesReportsEveryLevelBurstsAndFallsBackAsASonde() {
        WeatherBalloonEntity b = launch(-8);
        double startY = b.getY();
        // Up to 4000 ticks while the phase is still RISING; the loop ends at the burst.
        for (int i = 0; i < 4_000 && b.phase() == WeatherBalloonEntity.RISING; i++) {
            b.tick();
            // At tick 800 the balloon must be over 100 blocks up and have reported between 4 and
            // 12 levels.
            if (i == 800) {
                assertTrue(b.getY() > startY + 100, "climbing: " + b.getY());
                assertTrue(station().soundingLevels > 3 && station().soundingLevels < 13, "levels so far: " + station().soundingLevels);
            }
        }
        assertEquals(WeatherBalloonEntity.FALLING, b.phase());
        // The burst comes at least 48 blocks above the level's max height.
        assertTrue(b.getY() >= level.getMaxY() + 48, "burst at " + b.getY());
        assertEquals(InstrumentBlockEntity.SOUNDING_COMPLETE, station().soundingState);
        // 13 levels make a complete sounding.
        assertEquals(13, station().soundingLevels);

        for (int i = 0; i < 2_000 && !b.isRemoved(); i++) b.tick();
        assertTrue(b.isRemoved(), "landed");
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, b.getBlockX(), b.getBlockZ());
        // It comes to rest within 1 block of the surface height below where it fell.
        assertEquals(ground, b.getY(), 1.0);
    }

    @Test
    void aHitPopsItAndTheSoundingIsLost() {
        WeatherBalloonEntity b = launch(-14);
        for (int i = 0; i < 40; i++) b.tick();
        // A single point of damage counts as a hit: hurtServer returns true and the balloon drops
        // straight into FALLING.
        assertTrue(b.hurtServer(level, level.damageSources().generic(), 1f));
        assertEquals(WeatherBalloonEntity.FALLING, b.phase());
        assertEquals(InstrumentBlockEntity.SOUNDING_LOST, station().soundingState);
        assertEquals(InstrumentBlockEntity.LOST_POPPED, station().soundingLoss);
        // A second hit brings the falling sonde straight down.
        b.hurtServer(level, level.damageSources().generic(), 1f);
        assertTrue(b.isRemoved());
    }
}
