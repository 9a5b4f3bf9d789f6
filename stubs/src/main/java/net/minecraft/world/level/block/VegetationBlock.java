// Stand-in of the host (Minecraft): a small plant that needs soil below it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class VegetationBlock extends Block {

    public VegetationBlock(Properties properties) {
        super(properties);
    }

    protected boolean mayPlaceOn(BlockState below) {
        return below.is(BlockTags.DIRT) || below.getBlock() instanceof FarmlandBlock;
    }

    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return mayPlaceOn(level.getBlockState(pos.below()));
    }
}
