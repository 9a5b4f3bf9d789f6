// Stand-in of the host (Minecraft): the seeded noise state of a generator (here just the seed).
package net.minecraft.world.level.levelgen;

public record RandomState(long seed) {
}
