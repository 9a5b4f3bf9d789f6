// Stand-in of the host (Minecraft): the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Places the block's placement state where the context says (then, on the server, posts BlockEvent.EntityPlaceEvent);
     * one item is used unless creative.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext ctx = new BlockPlaceContext(context);
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (!placeBlock(ctx, state)) return InteractionResult.FAIL;
        if (!level.isClientSide()) NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, ctx.getPlayer()));
        ctx.getItemInHand().consume(1, ctx.getPlayer());
        return InteractionResult.SUCCESS;
    }

    /** Sets the placed block. */
    protected boolean placeBlock(BlockPlaceContext ctx, BlockState state) {
        return ctx.getLevel().setBlock(ctx.getClickedPos(), state, 11);
    }
}
