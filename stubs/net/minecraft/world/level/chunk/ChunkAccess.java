// Stand-in for Minecraft's ChunkAccess: a chunk's position, sections and block entity positions.
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private volatile boolean unsaved;
    /**
     * Nothing in this stub sets this to false, so isLightCorrect always returns true, whereas
     * Minecraft's ChunkAccess has a setLightCorrect method.
     */
    private volatile boolean isLightCorrect = true;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public abstract Set<BlockPos> getBlockEntitiesPos();

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isLightCorrect() { return isLightCorrect; }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }

    @Override
    public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }
}
