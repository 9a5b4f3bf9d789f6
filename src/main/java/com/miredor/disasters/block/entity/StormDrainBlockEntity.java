/*
 * Keeps the level's storm-drain position set matching the live block entities: the position is
 * added on load and again when a removed entity is restored, and taken out on removal. The client
 * tick only drives the drain's visual effects.
 */
package com.miredor.disasters.block.entity;

import com.miredor.disasters.client.DrainEffects;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.flood.StormDrains;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StormDrainBlockEntity extends BlockEntity {
    public StormDrainBlockEntity(BlockPos pos, BlockState state) {
        super(DDBlocks.STORM_DRAIN_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null) {
            // Both logical sides register, each in the set for its own level.
            StormDrains.of(level).add(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) {
            StormDrains.of(level).remove(worldPosition);
        }
    }

    @Override
    public void clearRemoved() {
        // re-register when the block entity is restored
        super.clearRemoved();
        if (level != null) {
            StormDrains.of(level).add(worldPosition);
        }
    }

    /** Client-side tick for the drain's visual effects. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, StormDrainBlockEntity be) {
        DrainEffects.tick(level, pos);
    }
}
