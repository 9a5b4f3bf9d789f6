/*
 * Uses the mod's items as a player would, either through ItemStack.useOn with a hit on a block's
 * top face or through HostStart.playerLine commands, then checks the world, the stack count and
 * the action-bar text. An anonymous ServerPlayer records each overlay message in overlay. Blocks a
 * test puts down go into placed, and cleanUp turns them to air, discards weather balloons around
 * them, clears the weather manager and discards that player. The dagger and door tests use the
 * game's own player inside the test arena instead.
 */
package com.miredor.disasters.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.entity.TestArena;
import com.miredor.disasters.entity.WeatherBalloonEntity;
import com.miredor.disasters.entity.event.CrimsonHowler;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's items at work: balloons, the storm compass, the crimson dagger and the shelter door. */
class ItemJobsTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final List<String> overlay = new ArrayList<>();
    private final List<BlockPos> placed = new ArrayList<>();
    /**
     * Overrides sendOverlayMessage so action-bar texts are recorded as plain strings for the
     * assertions.
     */
    private final ServerPlayer player = new ServerPlayer(level, "Carrier") {
        @Override
        public void sendOverlayMessage(Component message) {
            overlay.add(message.getString());
        }
    };

    @AfterEach
    void cleanUp() {
        for (BlockPos p : placed) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            // The box reaches 400 blocks up because a launched balloon rises far above its
            // launcher.
            for (WeatherBalloonEntity b : level.getEntitiesOfClass(WeatherBalloonEntity.class, new AABB(p).inflate(64, 400, 64))) b.discard();
        }
        WeatherManager.get(level).clearAll();
        player.discard();
    }

    private BlockPos ground(int x, int z) {
        // The heightmap position is the first free block, so below() gives the surface block
        // itself.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z)).below();
    }

    private InteractionResult useOnTop(ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit is centred on the block's top face facing UP, as if the player clicked it from
        // above.
        return stack.useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
    }

    @Test
    void aWeatherBalloonUsedOnALauncherGoesUp() {
        // One above the ground, so the launcher stands on the surface.
        BlockPos launcher = ground(-40, 120).above();
        level.setBlock(launcher, DDBlocks.block(InstrumentType.BALLOON_LAUNCHER).defaultBlockState(), 3);
        placed.add(launcher);
        ItemStack balloons = new ItemStack(DDBlocks.WEATHER_BALLOON.get(), 3);
        // Anything but a launcher leaves the click to others.
        assertEquals(InteractionResult.PASS, useOnTop(balloons, ground(-44, 120)));
        assertEquals(InteractionResult.SUCCESS, useOnTop(balloons, launcher));
        InstrumentBlockEntity be = (InstrumentBlockEntity) level.getBlockEntity(launcher);
        assertEquals(InstrumentBlockEntity.SOUNDING_RISING, be.soundingState);
        // Launching spends one balloon, so the count goes from 3 to 2.
        assertEquals(2, balloons.getCount());
        // While the first one is tracked, a second is refused and kept.
        useOnTop(balloons, launcher);
        assertEquals(2, balloons.getCount());
        // The refusal shows on the action bar, and the count stays at 2.
        assertEquals("Still tracking the last balloon...", overlay.get(overlay.size() - 1));
    }

    @Test
    void aHotAirBalloonIsSetUpOnOpenGroundOnly() {
        BlockPos open = ground(-40, 160);
        ItemStack kit = new ItemStack(DDItems.HOT_AIR_BALLOON.get());
        assertEquals(InteractionResult.SUCCESS, useOnTop(kit, open));
        assertTrue(kit.isEmpty());
        List<HotAirBalloonEntity> balloons = level.getEntitiesOfClass(HotAirBalloonEntity.class, new AABB(open).inflate(3));
        // Exactly one balloon entity stands within 3 blocks of the spot.
        assertEquals(1, balloons.size());
        balloons.get(0).discard();

        // A block 6 above the spot leaves no room for the envelope.
        BlockPos roofed = ground(-40, 170);
        // Stone 6 blocks up; it is added to placed so cleanUp removes it.
        level.setBlock(roofed.above(6), Blocks.STONE.defaultBlockState(), 3);
        placed.add(roofed.above(6));
        ItemStack second = new ItemStack(DDItems.HOT_AIR_BALLOON.get());
        assertEquals(InteractionResult.FAIL, useOnTop(second, roofed));
        // The failed setup leaves the kit in the stack.
        assertEquals(1, second.getCount());
        // Index 0 works because the successful setup put nothing on the action bar.
        assertEquals("Not enough room above for the balloon", overlay.get(0));
    }

    @Test
    void theStormCompassPointsAtTheNearestTornadoOnTheActionBar() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DDItems.STORM_COMPASS.get()));
        // Adding the player to the level lets it tick, so the held compass updates.
        level.addFreshEntity(player);
        TornadoState t = new TornadoState();
        // Mature, with a long lifetime, so the tornado does not end during the test.
        t.phase = TornadoState.PHASE_MATURE;
        t.x = -40;
        t.z = 100;
        t.lifetime = 100_000;
        WeatherManager.get(level).addTornado(t);
        // The needle reads once a second; the player stands 100 blocks south, looking north.
        for (int i = 0; i < 20 && overlay.isEmpty(); i++) {
            // Yaw 180 faces north, toward the tornado 100 blocks away.
            player.snapTo(t.x, ground((int) t.x, (int) t.z + 100).getY() + 1, t.z + 100, 180, 0);
            game.tick(1);
        }
        // Accepts 99 to 101 blocks to allow for the player standing at the block's position rather
        // than on the tornado's exact line.
        assertTrue(overlay.get(0).matches("\\^ Tornado  1(00|01|99) blocks N"), overlay.get(0));
        // Without a tornado or a strong storm, it says so.
        WeatherManager.get(level).clearAll();
        overlay.clear();
        game.tick(20);
        // Exactly one message in 20 ticks, the one-second cadence.
        assertEquals(List.of("Storm compass: no strong storms nearby"), overlay);
        // Not held, it stays quiet.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Kept in another inventory slot rather than held.
        player.getInventory().setItem(5, new ItemStack(DDItems.STORM_COMPASS.get()));
        overlay.clear();
        game.tick(20);
        assertTrue(overlay.isEmpty());
    }

    @Test
    void theCrimsonDaggerHurtsAnEventMobAndHealsItsWielder() {
        ServerPlayer dev = game.player;
        BlockPos at = TestArena.enter(game);
        CrimsonHowler howler = DDEntities.CRIMSON_HOWLER.get().create(level, EntitySpawnReason.EVENT);
        howler.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0, 0);
        level.addFreshEntity(howler);
        // Pitch 30 tilts the view down toward the howler 2 blocks ahead.
        dev.setXRot(30); // looking down at it
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DDItems.CRIMSON_DAGGER.get()));
        // Health is set below maximum so the heal on hit can be seen.
        dev.setHealth(10);
        HostStart.playerLine(game.server, dev, "attack");
        float healed = dev.getHealth();
        howler.discard();
        // The arena is left before the assertions, so a failing assertion cannot skip leaving it.
        TestArena.leave(game);
        // 1 (a player's own) + 2 (the dagger) + 2 (the crimson fang material).
        assertEquals(howler.getMaxHealth() - 5, howler.getHealth(), 1e-4);
        // Health goes from 10 to 11, so the hit healed one point.
        assertEquals(11, healed, 1e-4);
    }

    @Test
    void theShelterDoorOpensAndClosesWhenUsed() {
        ServerPlayer dev = game.player;
        // The base sits 3 blocks east and south of the arena point, one down; the door goes on top
        // of it.
        BlockPos base = TestArena.enter(game).offset(3, -1, 3), door = base.above();
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DDBlocks.SHELTER_DOOR_ITEM.get()));
        // Using the door item on the base block places the door above it.
        HostStart.playerLine(game.server, dev, "use " + base.getX() + " " + base.getY() + " " + base.getZ());
        placed.add(door);
        // Both halves are recorded so cleanUp clears the whole door.
        placed.add(door.above());
        // The first use on the lower half opens the door.
        HostStart.playerLine(game.server, dev, "use " + door.getX() + " " + door.getY() + " " + door.getZ());
        boolean open = level.getBlockState(door).getValue(DoorBlock.OPEN), upperOpen = level.getBlockState(door.above()).getValue(DoorBlock.OPEN);
        // Using the upper half closes it again, and both halves follow.
        HostStart.playerLine(game.server, dev, "use " + door.getX() + " " + (door.getY() + 1) + " " + door.getZ());
        TestArena.leave(game);
        assertTrue(open && upperOpen);
        assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN) || level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
    }
}
