// Stand-in of the host (Minecraft): picks a block state's model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {

    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) {
        state.empty = block.isAir();
    }
}
