// Stand-in for Minecraft's ChunkSource: hands out a level's chunks and its light engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource implements AutoCloseable {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public LevelChunk getChunk(int x, int z, boolean load) { return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }

    public boolean isPositionTicking(long chunkPos) { return level.hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)); }

    public int getLoadedChunksCount() {
        int n = 0;
        for (LevelChunk chunk : level.getChunks()) if (level.hasChunk(chunk.getPos().x, chunk.getPos().z)) n++;
        return n;
    }

    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }

    public String gatherStats() { return "chunks: " + getLoadedChunksCount(); }

    @Override
    public void close() {}
}
