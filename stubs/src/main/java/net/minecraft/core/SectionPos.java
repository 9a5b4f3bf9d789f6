// Stand-in of the host (Minecraft): 16-block section coordinates.
package net.minecraft.core;

/**
 * Only static helpers here; Minecraft's SectionPos also has instances extending Vec3i.
 */
public final class SectionPos {
    private SectionPos() {}

    public static int blockToSectionCoord(int c) {
        return c >> 4;
    }

    public static int blockToSectionCoord(double c) {
        return ((int) Math.floor(c)) >> 4;
    }

    public static int sectionToBlockCoord(int c) {
        return c << 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }

    public static long asLong(BlockPos p) {
        return asLong(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ()));
    }
}
