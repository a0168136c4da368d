// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a whole chunk (sections, block entities, light) with its stream codec.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * handle is not overridden and so does nothing here, while Minecraft's packet hands itself to the
 * listener's level chunk handler.
 */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundLevelChunkWithLightPacket::write, ClientboundLevelChunkWithLightPacket::new);
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        ChunkPos pos = chunk.getPos();
        this.x = pos.x;
        this.z = pos.z;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
        this.lightData = new ClientboundLightUpdatePacketData(pos, lightEngine, skyChanged, blockChanged);
    }

    private ClientboundLevelChunkWithLightPacket(RegistryFriendlyByteBuf in) {
        this.x = in.readInt();
        this.z = in.readInt();
        this.chunkData = new ClientboundLevelChunkPacketData(in, x, z);
        this.lightData = new ClientboundLightUpdatePacketData(in, x, z);
    }

    private void write(RegistryFriendlyByteBuf out) {
        out.writeInt(x);
        out.writeInt(z);
        chunkData.write(out);
        lightData.write(out);
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public ClientboundLevelChunkPacketData getChunkData() { return chunkData; }

    public ClientboundLightUpdatePacketData getLightData() { return lightData; }
}
