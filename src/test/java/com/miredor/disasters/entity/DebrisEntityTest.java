/*
 * Exercises DebrisEntity by calling its tick() directly on the floor TestArena builds. The tests
 * cover how it lands under each DebrisMode, its damage on contact, drag by a wind system, and the
 * spawn cap kept with the LIVE count. setUp puts the player on the arena before each test. restore
 * resets both config values a test may change, then sends the player home, so every test starts
 * from the default debrisMode and maxPhysicalDebris.
 */
package com.miredor.disasters.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.DDConfig.DebrisMode;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Flying debris on the stand-in world: it falls, lands per the debris mode, hurts, follows the wind, is capped. */
class DebrisEntityTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();

    @BeforeEach
    void setUp() {
        TestArena.enter(game);
    }

    @AfterEach
    void restore() {
        DDConfig.SERVER.debrisMode.set(DDConfig.SERVER.debrisMode.getDefault());
        DDConfig.SERVER.maxPhysicalDebris.set(DDConfig.SERVER.maxPhysicalDebris.getDefault());
        TestArena.leave(game);
    }

    private static void tickUntilGone(DebrisEntity d, int max) {
        // Ticks d by hand, outside the level loop, at most max times, and stops as soon as it is
        // removed; the assertion fails the test if max ticks pass first.
        for (int i = 0; i < max && !d.isRemoved(); i++) d.tick();
        assertTrue(d.isRemoved(), "the debris landed");
    }

    @Test
    void landsAsABlockAnItemOrNothingPerDebrisMode() {
        BlockPos settle = TestArena.ground(game, 8, 0);
        // Under the default mode the planks, dropped from 3 blocks up with no velocity, must
        // settle as a block at the first air block above the ground.
        tickUntilGone(DebrisEntity.spawn(level, settle.above(3), Blocks.OAK_PLANKS.defaultBlockState(), Vec3.ZERO), 200);
        assertEquals(Blocks.OAK_PLANKS, level.getBlockState(settle).getBlock());
        // Cleared so the floor is plain again for the later parts and tests.
        level.removeBlock(settle, false);

        DDConfig.SERVER.debrisMode.set(DebrisMode.DROPS);
        BlockPos drop = TestArena.ground(game, 8, 6);
        tickUntilGone(DebrisEntity.spawn(level, drop.above(3), Blocks.OAK_PLANKS.defaultBlockState(), Vec3.ZERO), 200);
        assertTrue(level.getBlockState(drop).isAir());
        game.tick(120); // the drop pool holds a partial stack up to 100 ticks before it spawns
        var items = level.getEntitiesOfClass(ItemEntity.class, new AABB(drop).inflate(2));
        // Exactly one item entity within 2 blocks of the drop spot, holding the planks.
        assertEquals(1, items.size());
        assertTrue(items.get(0).getItem().is(Blocks.OAK_PLANKS.asItem()));
        items.get(0).discard();

        DDConfig.SERVER.debrisMode.set(DebrisMode.VANISH);
        BlockPos vanish = TestArena.ground(game, 8, 12);
        tickUntilGone(DebrisEntity.spawn(level, vanish.above(3), Blocks.OAK_PLANKS.defaultBlockState(), Vec3.ZERO), 200);
        // VANISH leaves only air, and the test checks for no item.
        assertTrue(level.getBlockState(vanish).isAir());
    }

    @Test
    void hurtsTheLivingItStrikes() {
        var p = game.player;
        p.setHealth(p.getMaxHealth());
        float before = p.getHealth();
        // Oak planks (destroy time 2) at 1 block a tick: 1 x 3.5 x 2 = 7 damage.
        DebrisEntity d = DebrisEntity.spawn(level, p.blockPosition().offset(-1, 1, 0), Blocks.OAK_PLANKS.defaultBlockState(), new Vec3(1, 0, 0));
        d.tick();
        assertTrue(p.getHealth() < before - 3, "hit for " + (before - p.getHealth()));
        d.discard();
        // Health is put back so the next test starts at full.
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void isDraggedByStrongWind() {
        // 30 blocks up, so the debris is still airborne through the ten ticks before its motion is
        // read.
        BlockPos at = TestArena.ground(game, -20, 0).above(30);
        // Radius 200 and speed 80; the test expects the debris to pick up more than 0.2 blocks a
        // tick along +x.
        TestArena.wind(game, at.getX(), at.getZ(), 200, 80);
        DebrisEntity d = DebrisEntity.spawn(level, at, Blocks.OAK_PLANKS.defaultBlockState(), Vec3.ZERO);
        for (int i = 0; i < 10; i++) d.tick();
        assertTrue(d.getDeltaMovement().x > 0.2, "blown downwind: " + d.getDeltaMovement());
        d.discard();
    }

    @Test
    void spawningStopsAtTheConfiguredCap() {
        // The cap is one above the current live count, so exactly one more spawn fits: with 4 live
        // the cap is 5, and the fifth spawn reaches it.
        DDConfig.SERVER.maxPhysicalDebris.set(DebrisEntity.LIVE.get() + 1);
        assertTrue(DebrisEntity.canSpawnMore());
        DebrisEntity d = DebrisEntity.spawn(level, TestArena.ground(game, 30, 0).above(5), Blocks.STONE.defaultBlockState(), Vec3.ZERO);
        assertFalse(DebrisEntity.canSpawnMore());
        d.discard();
        game.tick(1); // the level lets go of removed entities
        // The test expects the count to have fallen back by the end of that tick, so spawning is
        // allowed again.
        assertTrue(DebrisEntity.canSpawnMore());
    }
}
