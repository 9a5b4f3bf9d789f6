package com.miredor.disasters.block;

import com.miredor.disasters.block.entity.StormDrainBlockEntity;
import com.miredor.disasters.registry.DDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Storm drain grate. Its block entity adds it to StormDrains, which drains flood water around it;
 * on the client it ticks the whirlpool and gurgle.
 */
public class StormDrainBlock extends BaseEntityBlock {

    /** A thin grate 2/16 high; DrainEffects measures water depth from its top, y + 0.125. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public StormDrainBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StormDrainBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> beType) {
        // Draining runs in StormDrains on the server; the block entity ticks only for client effects.
        if (!level.isClientSide()) return null;
        return createTickerHelper(beType, DDBlocks.STORM_DRAIN_BE.get(),
                (lvl, pos, st, be) -> StormDrainBlockEntity.clientTick(lvl, pos, st, be));
    }
}
