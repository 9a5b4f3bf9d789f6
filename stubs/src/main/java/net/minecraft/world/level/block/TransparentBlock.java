// Stand-in of the host (Minecraft): a see-through full block (glass).
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) {
        super(properties);
    }
}
