// Stand-in of the host (Minecraft): a layer of snow, one to eight eighths deep.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {

    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Block.box(0, 0, 0, 16, state.getValue(LAYERS) * 2, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        int l = state.getValue(LAYERS) - 1;
        return l <= 0 ? Shapes.empty() : Block.box(0, 0, 0, 16, l * 2, 16);
    }

    @Override
    protected boolean canBeReplaced(BlockState state) {
        // Minecraft also lets a held snow item replace, and so thicken, a layer count below eight;
        // this stub has no placement context and allows only a single layer.
        return state.getValue(LAYERS) == 1;
    }

    /** Lies on a sturdy top face or on leaves, never on ice. */
    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // Minecraft decides this with two block tags and a full-face test on the collision shape;
        // this stub hard-codes its own block list and uses isFaceSturdy instead.
        if (below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE) || below.is(Blocks.BLUE_ICE) || below.is(Blocks.BARRIER)) {
            return false;
        }
        return below.is(BlockTags.LEAVES) || below.isFaceSturdy(level, pos.below(), Direction.UP)
                || below.is(this) && below.getValue(LAYERS) == 8;
    }
}
