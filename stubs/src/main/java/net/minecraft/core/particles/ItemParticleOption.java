// Stand-in of the host (Minecraft): a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.level.ItemLike;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemLike item) implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return type;
    }
}
