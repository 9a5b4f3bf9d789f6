// Stand-in of the host (Minecraft): the item of a two-block-high block (a door): places both halves.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class DoubleHighBlockItem extends BlockItem {

    public DoubleHighBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext ctx, BlockState state) {
        // Unlike the host item, which only clears the space above, this writes the upper half
        // itself.
        BlockPos above = ctx.getClickedPos().above();
        if (!ctx.getLevel().getBlockState(above).canBeReplaced()) return false;
        return super.placeBlock(ctx, state) && ctx.getLevel().setBlock(above,
                state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 11);
    }
}
