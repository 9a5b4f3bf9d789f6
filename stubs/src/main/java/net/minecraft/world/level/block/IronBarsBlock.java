// Stand-in of the host (Minecraft): bars and panes that join their neighbours.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IronBarsBlock extends Block {

    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public IronBarsBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The shape is built only from the four stored flags, and this class never sets them from
        // its neighbours, unlike Minecraft, whose bars join on placement and on neighbour changes.
        VoxelShape s = Block.column(2, 0, 16);
        if (state.getValue(NORTH)) s = Shapes.or(s, Block.box(7, 0, 0, 9, 16, 8));
        if (state.getValue(SOUTH)) s = Shapes.or(s, Block.box(7, 0, 8, 9, 16, 16));
        if (state.getValue(WEST)) s = Shapes.or(s, Block.box(0, 0, 7, 8, 16, 9));
        if (state.getValue(EAST)) s = Shapes.or(s, Block.box(8, 0, 7, 16, 16, 9));
        return s;
    }
}
