// Stand-in of the host (Minecraft): access to a server level (where mobs are spawned into).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends BlockGetter {
    ServerLevel getLevel();
}
