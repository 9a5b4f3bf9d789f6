// Stand-in of the host (Minecraft): the plain terrain rule. Land of low hills with a river, scattered oaks and grass,
// a band of steep hills and then a beach and an ocean beyond it to the west; snowy plains far north, desert far
// south. Deterministic from the seed. Flat (the flat world type): bedrock, two dirt, grass at y -61, plains only.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.resources.ResourceKey;

public class ChunkGenerator {

    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    public static final int SEA_LEVEL = 63;
    /** Land lies east of this x; the beach is the 48 blocks east of it; the ocean lies west of it. */
    public static final int COAST_X = -1024;
    public static final int BEACH_WIDTH = 48;
    /** West of this the ocean is deep. */
    public static final int DEEP_X = COAST_X - 512;
    /** The river runs west to the sea along this z (width 9). */
    public static final int RIVER_Z = 96;
    public static final int RIVER_HALF_WIDTH = 4;
    /** North of -SNOW_Z the land is snowy plains, south of +DESERT_Z desert. */
    public static final int SNOW_Z = 4096;
    public static final int DESERT_Z = 4096;
    /** Between these x the hills are steep enough for landslides. */
    public static final int STEEP_WEST = -700;
    public static final int STEEP_EAST = -400;
    /** The grass of the flat world type. */
    public static final int FLAT_Y = -61;

    private final long seed;
    private final double p1, p2, p3;
    private final BiomeSource biomeSource;
    private final java.util.function.Function<ResourceKey<Biome>, Holder<Biome>> biomes;
    private final boolean flat;

    public ChunkGenerator(long seed, java.util.function.Function<ResourceKey<Biome>, Holder<Biome>> biomes) {
        this(seed, biomes, false);
    }

    public ChunkGenerator(long seed, java.util.function.Function<ResourceKey<Biome>, Holder<Biome>> biomes, boolean flat) {
        this.seed = seed;
        this.flat = flat;
        java.util.Random r = new java.util.Random(seed);
        this.p1 = r.nextDouble() * Math.PI * 2;
        this.p2 = r.nextDouble() * Math.PI * 2;
        this.p3 = r.nextDouble() * Math.PI * 2;
        this.biomes = biomes;
        this.biomeSource = new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
                return biomeAt(qx << 2, qz << 2);
            }
        };
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public long seed() {
        return seed;
    }

    public boolean isFlat() {
        return flat;
    }

    /** The first free y above the generated column for the type (the world's heights before any edit). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, Level level, RandomState randomState) {
        int top = topY(x, z);
        for (int y = top; y >= MIN_Y; y--) {
            if (type.isOpaque().test(blockAt(x, y, z))) return y + 1;
        }
        return MIN_Y;
    }

    public boolean isOcean(int x) {
        return !flat && x < COAST_X;
    }

    public boolean isRiver(int x, int z) {
        return !flat && x >= COAST_X && Math.abs(z - RIVER_Z) <= RIVER_HALF_WIDTH;
    }

    public boolean isBeach(int x) {
        return !flat && x >= COAST_X && x < COAST_X + BEACH_WIDTH;
    }

    /** The y of the top solid block of the ground (sea or river bed under water). */
    public int surfaceY(int x, int z) {
        if (flat) return FLAT_Y;
        if (isOcean(x)) {
            return Math.max(30, SEA_LEVEL - 2 - (COAST_X - x) / 12);
        }
        if (isRiver(x, z)) return SEA_LEVEL - 6;
        double hills = 68 + 3.0 * Math.sin(x / 61.0 + p1) * Math.cos(z / 47.0 + p2) + 1.0 * Math.sin((x + z) / 29.0 + p3);
        if (x > STEEP_WEST && x < STEEP_EAST) {
            double w = Math.min(1.0, Math.min(x - STEEP_WEST, STEEP_EAST - x) / 40.0);
            hills += w * 16.0 * (1 + Math.sin(x / 7.0 + p2) * Math.cos(z / 9.0 + p3));
        }
        int h = (int) Math.floor(hills);
        if (x < COAST_X + BEACH_WIDTH) {
            // The beach slopes from the sea up to the land.
            double t = (x - COAST_X) / (double) BEACH_WIDTH;
            h = (int) Math.floor(SEA_LEVEL + t * (h - SEA_LEVEL));
        }
        return h;
    }

    /** Nothing is generated above this y in the column (the ground, trees and grass, or the sea). */
    public int topY(int x, int z) {
        return flat ? FLAT_Y : Math.max(surfaceY(x, z) + 8, SEA_LEVEL);
    }

    private long hash(int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return h & Long.MAX_VALUE;
    }

    private boolean plainLand(int x, int z) {
        return !isOcean(x) && !isBeach(x) && !isRiver(x, z) && z > -SNOW_Z && z < DESERT_Z
                && Math.abs(z - RIVER_Z) > RIVER_HALF_WIDTH + 2;
    }

    /** An oak grows on about one column in 150 of the plains. */
    public boolean hasTree(int x, int z) {
        return !flat && plainLand(x, z) && hash(x, z) % 150 == 0;
    }

    /** The generated block at a position. */
    public BlockState blockAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return Blocks.AIR.defaultBlockState();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (flat) return (y < FLAT_Y ? Blocks.DIRT : y == FLAT_Y ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
        int s = surfaceY(x, z);
        if (y <= s) {
            if (y < s - 4) return y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
            if (isOcean(x) || isBeach(x)) return Blocks.SAND.defaultBlockState();
            if (isRiver(x, z)) return Blocks.GRAVEL.defaultBlockState();
            if (z >= DESERT_Z) return Blocks.SAND.defaultBlockState();
            return y == s ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        }
        if ((isOcean(x) || isRiver(x, z)) && y < SEA_LEVEL) return Blocks.WATER.defaultBlockState();
        if (y > s + 8) return Blocks.AIR.defaultBlockState();
        // Trees: a trunk of five logs, leaves around its top.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int tx = x + dx, tz = z + dz;
                if (!hasTree(tx, tz)) continue;
                int base = surfaceY(tx, tz) + 1;
                int rel = y - base;
                if (dx == 0 && dz == 0 && rel >= 0 && rel < 5) return Blocks.OAK_LOG.defaultBlockState();
                int r = Math.max(Math.abs(dx), Math.abs(dz));
                if ((rel == 3 || rel == 4) && r <= 2 && !(r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2)
                        || (rel == 5 || rel == 6) && r <= 1) {
                    return Blocks.OAK_LEAVES.defaultBlockState();
                }
            }
        }
        if (y == s + 1 && plainLand(x, z)) {
            if (hash(x, z) % 5 == 1) return Blocks.SHORT_GRASS.defaultBlockState();
        }
        if (y == s + 1 && z <= -SNOW_Z && !isOcean(x) && !isRiver(x, z)) return Blocks.SNOW.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** The biome of a column, by the same rule as the terrain. */
    public Holder<Biome> biomeAt(int x, int z) {
        ResourceKey<Biome> k;
        if (flat) {
            k = Biomes.PLAINS;
        } else if (isOcean(x)) {
            boolean deep = x < DEEP_X;
            if (z <= -SNOW_Z) k = deep ? Biomes.DEEP_FROZEN_OCEAN : Biomes.FROZEN_OCEAN;
            else if (z >= DESERT_Z) k = deep ? Biomes.DEEP_LUKEWARM_OCEAN : Biomes.WARM_OCEAN;
            else k = deep ? Biomes.DEEP_LUKEWARM_OCEAN : Biomes.LUKEWARM_OCEAN;
        } else if (isBeach(x)) {
            k = Biomes.BEACH;
        } else if (isRiver(x, z)) {
            k = Biomes.RIVER;
        } else if (z <= -SNOW_Z) {
            k = Biomes.SNOWY_PLAINS;
        } else if (z >= DESERT_Z) {
            k = Biomes.DESERT;
        } else {
            k = Biomes.PLAINS;
        }
        return biomes.apply(k);
    }
}
