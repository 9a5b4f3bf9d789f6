// Stand-in of the host (Minecraft): a 16x16x16 part of a chunk.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {

    private final LevelChunk chunk;
    private final int minY;

    LevelChunkSection(LevelChunk chunk, int minY) {
        this.chunk = chunk;
        this.minY = minY;
    }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getLocal(x, minY + y, z);
    }

    /** True when no block of the section is anything but air (checked from the chunk's heights and edits). */
    public boolean hasOnlyAir() {
        return chunk.sectionEmpty(minY);
    }

    /** Whether any block of the section may match (plain: scans it). */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (hasOnlyAir()) return test.test(chunk.getLocal(0, minY, 0));
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (test.test(chunk.getLocal(x, minY + y, z))) return true;
                }
            }
        }
        return false;
    }
}
