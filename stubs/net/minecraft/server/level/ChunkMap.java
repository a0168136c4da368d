// Stand-in for Minecraft's ChunkMap: reads the stored form of a chunk (here: the stand-in level's own chunk data).
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The saved-chunk tag of a chunk the level has data for ("block_entities" with id and x/y/z), or empty. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        for (LevelChunk chunk : level.getChunks()) {
            if (chunk.getPos().equals(pos)) return CompletableFuture.completedFuture(Optional.of(chunk.saveForStorage()));
        }
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
