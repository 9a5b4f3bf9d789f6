// Stand-in of the host (Minecraft): a trapdoor (a flap that opens).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, nothing here changes OPEN: there is no use or neighbour-change handling, so
 * using the block passes and redstone leaves it shut, while in Minecraft wooden trapdoors open on
 * use and every trapdoor follows its redstone power.
 */
public class TrapDoorBlock extends HorizontalDirectionalBlock {

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    private final BlockSetType type;

    public TrapDoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(HALF, Half.BOTTOM).setValue(POWERED, false).setValue(WATERLOGGED, false));
    }

    public BlockSetType type() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, HALF, POWERED, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (!state.getValue(OPEN)) {
            return state.getValue(HALF) == Half.TOP ? Shapes.box(0, 13 / 16.0, 0, 1, 1, 1) : Shapes.box(0, 0, 0, 1, 3 / 16.0, 1);
        }
        return switch (state.getValue(FACING)) {
            case NORTH -> Shapes.box(0, 0, 13 / 16.0, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, 3 / 16.0);
            case WEST -> Shapes.box(13 / 16.0, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, 3 / 16.0, 1, 1);
        };
    }
}
