// Stand-in for Minecraft's ChunkSource: hands out a level's chunks and its light engine.
package net.minecraft.world.level.chunk;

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

    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }

    @Override
    public void close() {}
}
