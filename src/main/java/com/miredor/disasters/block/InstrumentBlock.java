/*
 * Defines an instrument block whose outline comes from its InstrumentType, whose horizontal facing
 * is set toward the placer, and which carries an InstrumentBlockEntity. Ticking happens only on
 * the server through InstrumentBlockEntity.serverTick, and a server-side right-click opens the
 * station interface through StationLogic. Types with emitsRedstone true act as both plain and
 * comparator signal sources, and both read the block entity's redstone field, so the output is
 * whatever value the entity last stored.
 */
package com.miredor.disasters.block;

import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.registry.DDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Faces the player when placed; right-click opens the interface. */
public class InstrumentBlock extends BaseEntityBlock {

    /**
     * Reuses the vanilla horizontal facing property, so block state files use "facing" with the
     * four horizontal directions.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    private final InstrumentType type;
    private final VoxelShape shape;

    public InstrumentBlock(InstrumentType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        // The shape is computed once and returned for every state; the columns are centred, so
        // facing does not need to rotate them.
        this.shape = shapeFor(type);
        // Runs after the super constructor has built the state definition from
        // createBlockStateDefinition, so FACING exists when the default is set.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    private static VoxelShape shapeFor(InstrumentType t) {
        // Per-type outline shapes.
        return switch (t) {
            // Block.column takes width, min Y and max Y, centred in the block: column(8, 0, 16)
            // spans 4 to 12 on x and z and the full height.
            case ANEMOMETER, WIND_VANE, TORNADO_SIREN -> Block.column(8, 0, 16);     // mast / pole
            case RAIN_GAUGE, THERMOMETER, HYGROMETER, BAROMETER, VISIBILITY_SENSOR,
                 LIGHTNING_DETECTOR -> Block.column(10, 0, 14);                       // small stand
            // Column 14 wide covers 1 to 15 horizontally but only 6 pixels tall.
            case HAIL_SENSOR -> Block.column(14, 0, 6);                               // low dish
            case FLOOD_GAUGE, SURGE_GAUGE -> Block.column(6, 0, 16);                  // tall staff
            case TORNADO_PROBE -> Block.column(12, 0, 8);                             // rod
            case DOPPLER_RADAR, DUAL_POL_RADAR, WALL_DISPLAY ->
                    Block.box(0, 0, 0, 16, 16, 16);                                   // full block
            // Catches every type not listed, such as SEISMOGRAPH or FORECAST_COMPUTER, as a full
            // cube.
            default -> Block.box(0, 0, 0, 16, 16, 16);
        };
    }

    public InstrumentType type() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the placer: a player looking north places the block facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InstrumentBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> beType) {
        // Returning null on the client means the block entity ticks only on the server.
        if (level.isClientSide()) return null;
        // createTickerHelper gives null unless beType is the instrument block entity type, so
        // other types get no ticker.
        return createTickerHelper(beType, DDBlocks.INSTRUMENT_BE.get(),
                (lvl, pos, st, be) -> InstrumentBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                        Player player, BlockHitResult hit) {
        // The interface opens only on the server, with a ServerPlayer and a matching block entity;
        // the client side does nothing further.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof InstrumentBlockEntity be) {
            StationLogic.open(sp, be);
        }
        // SUCCESS is returned on both sides, even when no block entity is found, so the click is
        // always consumed.
        return InteractionResult.SUCCESS;
    }

    // ------ Redstone output ------

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Only types in emitsRedstone are signal sources; the others never emit a signal.
        return type.emitsRedstone();
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // The same value is sent in every direction; a missing or different block entity gives 0.
        return level.getBlockEntity(pos) instanceof InstrumentBlockEntity be ? be.redstone : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Comparator output follows the same type rule and reads the same stored value as the
        // plain signal.
        return type.emitsRedstone();
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction dir) {
        return level.getBlockEntity(pos) instanceof InstrumentBlockEntity be ? be.redstone : 0;
    }
}
