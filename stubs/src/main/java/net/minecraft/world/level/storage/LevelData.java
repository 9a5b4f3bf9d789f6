// Stand-in of the host (Minecraft): a level's world data (here: where players respawn).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public final class LevelData {
    private LevelData() {}

    /** The world spawn. */
    public record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
