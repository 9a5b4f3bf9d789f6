/*
 * Places a tornado deflector and a stormward aegis through their items, then hands built tornado
 * states to Deflectors.apply and Deflectors.isHeld to see which kinds each block turns away. It
 * also checks the deflector's engaged block state and both items' tooltips. The place helper
 * records each position it fills and forces that chunk loaded. cleanUp, run after each test, sets
 * those positions back to air, unforces the chunks and clears the weather manager. JUnit's default
 * per-method lifecycle gives each test a fresh instance, so placed starts empty every time.
 */
package com.miredor.disasters.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tornado deflector and aegis placed from their items, holding tornadoes off. */
class DeflectorTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final WeatherManager wm = WeatherManager.get(level);
    /**
     * Filled only by place, after a placement succeeded, so cleanUp never clears a block the
     * helper did not put there.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (BlockPos p : placed) {
            // Flag 3 notifies neighbours and sends the change to clients, as an ordinary block
            // change would.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            // x >> 4 is the chunk coordinate: x 40 and x 44 both fall in chunk 2, while z 120 and
            // z 160 fall in chunks 7 and 10.
            level.setChunkForced(p.getX() >> 4, p.getZ() >> 4, false);
        }
        // Also removes the tornado the engaged check added, if an assertion stopped that test
        // before its own clearAll.
        wm.clearAll();
    }

    private BlockPos place(Item item, int x, int z) {
        // The MOTION_BLOCKING heightmap gives the first free block above the surface, so below()
        // is the ground block the item is used on.
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z)).below();
        ItemStack stack = new ItemStack(item);
        ServerPlayer placer = new ServerPlayer(level, "Builder");
        // The hit sits on the top face of the ground block, half a block above its centre, so the
        // item places its block on the UP side at ground.above().
        InteractionResult r = stack.useOn(new UseOnContext(level, placer, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
        assertEquals(InteractionResult.SUCCESS, r);
        placed.add(ground.above());
        // Kept loaded (so its block entity ticks) wherever the other tests take the players.
        level.setChunkForced(x >> 4, z >> 4, true);
        // Returns the new block's position, one above the ground block the item was used on.
        return ground.above();
    }

    /** A grown tornado 30 blocks east of a spot, moving west toward it. */
    private static TornadoState tornadoEastOf(BlockPos p, int kind) {
        TornadoState t = new TornadoState();
        // 900 + kind gives the normal and the legendary tornado built here different ids.
        t.id = 900 + kind;
        t.kind = kind;
        t.phase = TornadoState.PHASE_MATURE;
        // Offset 30.5 puts it at a block centre 30 blocks east of the deflector, and a negative vx
        // carries it west toward lower x.
        t.x = p.getX() + 30.5;
        t.z = p.getZ() + 0.5;
        t.vx = -0.3;
        // The core already equals the target radius, so the tornado is at full size rather than
        // still growing.
        t.coreRadius = 6;
        t.targetRadius = 6;
        t.maxWind = 60;
        t.peakWind = 60;
        // A long lifetime so it does not end during the ticks of the glow check.
        t.lifetime = 100_000;
        return t;
    }

    @Test
    void aDeflectorTurnsATornadoAwayButNotALegendaryOne() {
        BlockPos p = place(DDBlocks.TORNADO_DEFLECTOR_ITEM.get(), 40, 120);
        // Placing the block through its item registers its position with Deflectors.
        assertTrue(Deflectors.positions(level).contains(p));

        TornadoState t = tornadoEastOf(p, TornadoState.KIND_NORMAL);
        Deflectors.apply(wm, t);
        // Being pushed out means x grows past its start, away from the deflector, and vx rises
        // above -0.3, so the westward drift weakens or turns.
        assertTrue(t.x > p.getX() + 30.5, "pushed out: " + t.x);
        assertTrue(t.vx > -0.3);
        assertTrue(Deflectors.isHeld(level, t));

        TornadoState legend = tornadoEastOf(p, TornadoState.KIND_EL_RENO);
        Deflectors.apply(wm, legend);
        // An exact double compare: apply leaves a legendary tornado's x untouched.
        assertEquals(p.getX() + 30.5, legend.x);
        assertFalse(Deflectors.isHeld(level, legend));

        // The block glows while a tornado is within reach, checked every 10 ticks by its block entity.
        wm.addTornado(t);
        // Ten ticks cover at least one of the block entity's checks.
        game.tick(10);
        assertTrue(level.getBlockState(p).getValue(TornadoDeflectorBlock.ENGAGED));
        assertEquals(10, level.getBlockState(p).getLightEmission());
        // With no tornado left, the next check turns ENGAGED off again.
        wm.clearAll();
        game.tick(10);
        assertFalse(level.getBlockState(p).getValue(TornadoDeflectorBlock.ENGAGED));

        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        // Removing the block drops it from positions, so the list follows removal as well as
        // placement.
        assertFalse(Deflectors.positions(level).contains(p));
    }

    @Test
    void theAegisTurnsEvenALegendaryTornado() {
        BlockPos p = place(DDBlocks.STORMWARD_AEGIS_ITEM.get(), 44, 160);
        TornadoState legend = tornadoEastOf(p, TornadoState.KIND_EL_RENO);
        Deflectors.apply(wm, legend);
        // The aegis pushes the El Reno kind out where the deflector did not move it.
        assertTrue(legend.x > p.getX() + 30.5);
        assertTrue(Deflectors.isHeld(level, legend));
    }

    @Test
    void deflectorTooltipsShowTheConfiguredRadius() {
        List<String> lines = new ArrayList<>();
        ItemStack aegis = new ItemStack(DDBlocks.STORMWARD_AEGIS_ITEM.get());
        // Each tooltip component is collected as plain text through the consumer.
        aegis.getItem().appendHoverText(aegis, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                c -> lines.add(c.getString()), TooltipFlag.NORMAL);
        assertEquals(List.of("Turns every tornado away within 160 blocks", "Holds back even the legendary tornadoes"), lines);
        lines.clear();
        ItemStack deflector = new ItemStack(DDBlocks.TORNADO_DEFLECTOR_ITEM.get());
        deflector.getItem().appendHoverText(deflector, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                c -> lines.add(c.getString()), TooltipFlag.NORMAL);
        // The deflector shows three lines; only the first, with its 96-block radius, is checked.
        assertEquals(3, lines.size());
        assertEquals("Turns tornadoes away within 96 blocks", lines.get(0));
    }
}
