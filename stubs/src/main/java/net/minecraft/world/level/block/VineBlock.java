// Stand-in of the host (Minecraft): vines hanging on a wall.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock(Properties properties) {
        super(properties);
    }
}
