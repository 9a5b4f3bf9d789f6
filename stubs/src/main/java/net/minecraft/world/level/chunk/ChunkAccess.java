// Stand-in of the host (Minecraft): a chunk's blocks and heights, loaded or not.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {

    public abstract LevelChunkSection[] getSections();

    public LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    /** The first free y above the column's top for the type; x and z are within the chunk (0..15). */
    public abstract int getHeight(Heightmap.Types type, int x, int z);

    public abstract BlockPos getPos();
}
