package com.miredor.disasters.block;

import com.miredor.disasters.block.entity.DeflectorBlockEntity;
import com.miredor.disasters.registry.DDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/**
 * Tornado deflector. The apex tier (the Stormward Aegis) also turns legendary tornadoes; its
 * block entity registers the block with Deflectors.
 */
public class TornadoDeflectorBlock extends BaseEntityBlock {

    /** Set while a tornado is within reach; the block glows and the rotor spins. */
    public static final BooleanProperty ENGAGED = BooleanProperty.create("engaged");

    private final boolean apex;

    public TornadoDeflectorBlock(boolean apex, BlockBehaviour.Properties properties) {
        super(properties);
        this.apex = apex;
        registerDefaultState(stateDefinition.any().setValue(ENGAGED, false));
    }

    /** True for the Stormward Aegis. */
    public boolean isApex() {
        return apex;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ENGAGED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DeflectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> beType) {
        // Engagement is decided on the server; clients see it through the block state.
        if (level.isClientSide()) return null;
        return createTickerHelper(beType, DDBlocks.DEFLECTOR_BE.get(),
                (lvl, pos, st, be) -> DeflectorBlockEntity.serverTick(lvl, pos, st, be));
    }
}
