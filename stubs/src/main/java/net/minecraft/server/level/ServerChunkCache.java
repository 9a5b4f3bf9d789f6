// Stand-in of the host (Minecraft): a server level's chunks and the generator behind them.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {

    private final ServerLevel level;
    private final RandomState randomState;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.randomState = new RandomState(level.getSeed());
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int cx, int cz) {
        return level.chunkNow(cx, cz);
    }

    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean load) {
        return level.getChunk(cx, cz, status, load);
    }

    public boolean hasChunk(int cx, int cz) {
        return level.hasChunk(cx, cz);
    }

    public ChunkGenerator getGenerator() {
        return level.generator();
    }

    public RandomState randomState() {
        return randomState;
    }
}
