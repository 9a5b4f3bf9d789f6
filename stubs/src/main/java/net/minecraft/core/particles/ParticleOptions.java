// Stand-in of the host (Minecraft): what a particle to show is (drawing is a no-op here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
