// Stand-in for Minecraft's ClientChunkCache (net.minecraft.client.multiplayer): the client's chunks, filled from chunk packet data within the view radius.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel clientLevel;
    private int viewRadius;
    private int centerX;
    private int centerZ;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        super(level);
        this.clientLevel = level;
        this.viewRadius = Math.max(2, viewDistance) + 3;
    }

    /**
     * Only the radius changes here, so chunks already loaded outside a smaller radius stay loaded.
     * Minecraft's ClientChunkCache instead moves its chunk storage to the new radius and leaves
     * out chunks that no longer fit.
     */
    public void updateViewRadius(int viewDistance) {
        viewRadius = Math.max(2, viewDistance) + 3;
    }

    public void updateViewCenter(int x, int z) {
        centerX = x;
        centerZ = z;
    }

    private boolean inRange(int x, int z) {
        return Math.abs(x - centerX) <= viewRadius && Math.abs(z - centerZ) <= viewRadius;
    }

    /** Loads a chunk from packet data; null when it lies outside the view radius. */
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        if (!inRange(x, z)) {
            return null;
        }
        LevelChunk chunk = clientLevel.getChunk(x, z);
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        clientLevel.setChunkLoaded(new ChunkPos(x, z), true);
        return chunk;
    }

    public void drop(ChunkPos pos) {
        if (clientLevel.hasChunk(pos.x, pos.z)) {
            clientLevel.setChunkLoaded(pos, false);
        }
    }
}
