// Stand-in of the host (Minecraft): a world of blocks and entities.
package net.minecraft.world.level;

public abstract class Level {
}
