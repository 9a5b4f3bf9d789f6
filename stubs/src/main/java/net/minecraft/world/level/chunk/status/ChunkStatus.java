// Stand-in of the host (Minecraft): how far a chunk is generated (here always all the way).
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus { EMPTY, FULL }
