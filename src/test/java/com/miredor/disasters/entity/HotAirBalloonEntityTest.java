/*
 * Drives HotAirBalloonEntity through its fuel, seating, burner and vent, held dismount, damage,
 * wind and packing. setUp places a fresh balloon 10 blocks along x and z from the player on the
 * arena and ticks it once. tearDown ejects its riders and discards it before sending the player
 * home. Most tests tick the entity directly and switch the burner or vent through testBurner and
 * testVent. Pilot movement is imitated by calling handleMoveVehicle on the player's connection, as
 * a client's vehicle moves arrive. The launcher test instead runs the server loop with game.tick
 * and feeds held keys through setLastClientInput.
 */
package com.miredor.disasters.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The hot air balloon on the stand-in server: fuel, riders, burner and vent, the held dismount, wind, packing. */
class HotAirBalloonEntityTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final ServerPlayer p = game.player;
    /**
     * Recreated before each test and discarded after it.
     */
    private HotAirBalloonEntity b;

    @BeforeEach
    void setUp() {
        TestArena.enter(game);
        BlockPos at = TestArena.ground(game, 10, 10);
        // Centred on its block at (x + 0.5, z + 0.5), with yaw 0.
        b = HotAirBalloonEntity.create(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0);
        level.addFreshEntity(b);
        b.tick(); // settles on the ground
    }

    @AfterEach
    void tearDown() {
        b.ejectPassengers();
        b.discard();
        TestArena.leave(game);
    }

    @Test
    void coalRefuelsItAndItTakesTwoRiders() {
        // Two coal in hand: one is used, which adds COAL_SECONDS of fuel and leaves one in the
        // hand.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL, 2));
        assertEquals(InteractionResult.SUCCESS, b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertEquals(HotAirBalloonEntity.COAL_SECONDS, b.fuel(), 1e-4);
        assertEquals(1, p.getMainHandItem().getCount());

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the same interact seats p instead of refuelling.
        b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
        ServerPlayer second = new ServerPlayer(level, "Second");
        // The second rider is placed a block along z from the basket before it boards.
        second.snapTo(b.getX(), b.getY(), b.getZ() + 1);
        b.interact(second, InteractionHand.MAIN_HAND, Vec3.ZERO);
        ServerPlayer third = new ServerPlayer(level, "Third");
        // Both seats are taken, so the third player gets PASS and stays on foot.
        assertEquals(InteractionResult.PASS, b.interact(third, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertEquals(b, p.getVehicle());
        assertEquals(b, second.getVehicle());
        assertNull(third.getVehicle());
    }

    @Test
    void theBurnerLiftsItOnFuelAndTheVentLetsTheHeatOut() {
        // 300 seconds of fuel; the check below expects 0.05 burned a tick, so 400 ticks use 20 and
        // leave about 280.
        b.addFuel(300);
        double ground = b.getY();
        b.testBurner = true;
        for (int i = 0; i < 400; i++) b.tick();
        assertTrue(b.flag(HotAirBalloonEntity.F_BURNER));
        assertTrue(b.heat() > HotAirBalloonEntity.NEUTRAL, "heat " + b.heat());
        // After 400 burner ticks the balloon must stand more than 3 blocks above where it settled.
        assertTrue(b.getY() > ground + 3, "up at " + b.getY());
        assertEquals(300 - 400 * 0.05f, b.fuel(), 0.5f);

        b.testBurner = false;
        b.testVent = true;
        float hot = b.heat();
        for (int i = 0; i < 40; i++) b.tick();
        assertTrue(b.flag(HotAirBalloonEntity.F_VENT));
        // 40 venting ticks must lower the heat by more than 0.05.
        assertTrue(b.heat() < hot - 0.05f, "vented to " + b.heat());
    }

    @Test
    void aPlayerBoardsItFromTheLauncherAndJumpFiresTheBurner() {
        b.addFuel(300);
        float heat = b.heat();
        // Two blocks south of the basket, looking north and down at it.
        game.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f 180 30", b.getX(), b.getY(), b.getZ() + 2));
        // Boarding goes through the server's handling of an "interact" line from p, using the
        // position and look set by /tp, not a direct interact call.
        HostStart.playerLine(game.server, p, "interact");
        assertEquals(b, p.getVehicle());
        // Only the fifth Input flag, jump, is held, for 40 server ticks.
        p.setLastClientInput(new Input(false, false, false, false, true, false, false));
        game.tick(40);
        // Cleared so no key stays held into later ticks.
        p.setLastClientInput(Input.EMPTY);
        assertTrue(b.flag(HotAirBalloonEntity.F_BURNER));
        assertTrue(b.heat() > heat, "heat " + b.heat());
    }

    @Test
    void aRiderCannotStepOutUntilItHasLanded() {
        b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
        // The pilot's client moves it (p has none here): its moves as the client sends them.
        p.connection.handleMoveVehicle(b.position().add(0, 20, 0), 0, 0, false);
        b.testVent = false;
        b.tick();
        p.setShiftKeyDown(true);
        // Sneaking and stopRiding together ask to dismount; while airborne the balloon keeps the
        // rider.
        p.stopRiding();
        assertEquals(b, p.getVehicle(), "held while airborne");

        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, b.getBlockX(), b.getBlockZ());
        // Moved down to the surface height with onGround true; two ticks follow before the
        // dismount may go through.
        p.connection.handleMoveVehicle(new Vec3(b.getX(), ground, b.getZ()), 0, 0, true);
        b.tick();
        b.tick();
        p.stopRiding();
        assertNull(p.getVehicle());
    }

    @Test
    void aBurstBalloonThatItsPilotFliesDownHurtsThePilotWhenItLands() {
        b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
        double ground = b.getY();
        // 20.3 blocks up: the 0.5-block descent steps below reach 0.3 above the ground after 40
        // steps, and the 41st is clamped to the ground.
        p.connection.handleMoveVehicle(b.position().add(0, 20.3, 0), 0, 0, false);
        b.tick();
        // Three generic hits of 20 each.
        for (int i = 0; i < 3; i++) b.hurtServer(level, level.damageSources().generic(), 20);
        assertTrue(b.isTorn());
        assertEquals(b, p.getVehicle(), "a burst keeps the riders aboard");
        // The pilot's moves bring the wreck down at 0.5 blocks/tick; the ground cuts the last one short.
        for (int i = 0; i < 100 && !b.isRemoved(); i++) {
            double y = Math.max(ground, b.getY() - 0.5);
            // onGround is passed true only on the step that is clamped to the ground.
            p.connection.handleMoveVehicle(new Vec3(b.getX(), y, b.getZ()), 0, 0, y == ground);
            b.tick();
        }
        assertNull(p.getVehicle());
        // The landing must cost the pilot 7.15 health, within 0.1.
        assertEquals(p.getMaxHealth() - 7.15f, p.getHealth(), 0.1f);
        // The wreck leaves item drops within 2 blocks of the balloon's box.
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, b.getBoundingBox().inflate(2)).isEmpty());
    }

    @Test
    void tearingWindWearsTheEnvelopeThenTearsItAndThrowsTheRiders() {
        b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
        // Radius 300 and speed 400 over the balloon.
        TestArena.wind(game, b.getX(), b.getZ(), 300, 400);
        // Up to 40 ticks, stopping as soon as it tears.
        for (int i = 0; i < 40 && !b.isTorn(); i++) b.tick();
        assertTrue(b.isTorn());
        assertEquals(3, b.tearReason());
        assertTrue(b.health() < HotAirBalloonEntity.MAX_HEALTH);
        assertTrue(b.flag(HotAirBalloonEntity.F_THROWN));
        assertNull(p.getVehicle());
    }

    @Test
    void packingALandedEmptyBalloonGivesItBackWithItsFuel() {
        b.addFuel(HotAirBalloonEntity.COAL_SECONDS);
        p.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, b.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertTrue(b.isRemoved());
        ItemStack packed = ItemStack.EMPTY;
        // Scans every inventory slot and keeps the last balloon item found.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(DDItems.HOT_AIR_BALLOON.get())) packed = p.getInventory().getItem(i);
        }
        assertFalse(packed.isEmpty());
        var data = packed.get(DataComponents.CUSTOM_DATA);
        assertNotNull(data);
        // Fuel comes back under the "Fuel" key of the item's CUSTOM_DATA; getFloatOr gives 0 if
        // the key is absent, which fails the check.
        assertEquals(HotAirBalloonEntity.COAL_SECONDS, data.copyTag().getFloatOr("Fuel", 0f), 1e-4);
        // Count 0 empties the stack, so the packed balloon does not stay in the player's
        // inventory.
        packed.setCount(0);
    }
}
