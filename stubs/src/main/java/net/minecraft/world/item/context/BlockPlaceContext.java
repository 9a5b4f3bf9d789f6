// Stand-in of the host (Minecraft): a block about to be placed by an item use.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {

    private final BlockPos placeAt;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult());
        BlockPos clicked = ctx.getClickedPos();
        // A replaceable block (air, fluid) is placed into; otherwise the block goes on the clicked face.
        this.placeAt = ctx.getLevel().getBlockState(clicked).canBeReplaced()
                ? clicked : clicked.relative(ctx.getClickedFace());
    }

    /** Where the block goes. */
    @Override
    public BlockPos getClickedPos() {
        return placeAt;
    }

    public boolean canPlace() {
        return getLevel().getBlockState(placeAt).canBeReplaced();
    }
}
