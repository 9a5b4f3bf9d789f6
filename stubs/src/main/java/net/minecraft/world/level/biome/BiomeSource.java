// Stand-in of the host (Minecraft): where a generator's biomes come from.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource {

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    public BiomeResolver createCachingResolver(RandomState randomState) {
        return this::getNoiseBiome;
    }
}
