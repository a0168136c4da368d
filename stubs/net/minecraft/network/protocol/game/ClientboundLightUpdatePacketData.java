// Stand-in for Minecraft's ClientboundLightUpdatePacketData: per-section sky/block light layers of a chunk with their masks.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;
    private final BitSet emptySkyYMask;
    private final BitSet emptyBlockYMask;
    private final List<byte[]> skyUpdates;
    private final List<byte[]> blockUpdates;

    public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine engine, BitSet skyChanged, BitSet blockChanged) {
        skyYMask = new BitSet();
        blockYMask = new BitSet();
        emptySkyYMask = new BitSet();
        emptyBlockYMask = new BitSet();
        skyUpdates = new ArrayList<>();
        blockUpdates = new ArrayList<>();
        for (int i = 0; i < engine.getLightSectionCount(); i++) {
            if (skyChanged == null || skyChanged.get(i)) prepare(pos, engine, LightLayer.SKY, i, skyYMask, emptySkyYMask, skyUpdates);
            if (blockChanged == null || blockChanged.get(i)) prepare(pos, engine, LightLayer.BLOCK, i, blockYMask, emptyBlockYMask, blockUpdates);
        }
    }

    private static void prepare(ChunkPos pos, LevelLightEngine engine, LightLayer layer, int index, BitSet mask, BitSet emptyMask, List<byte[]> updates) {
        DataLayer data = engine.getLayerListener(layer).getDataLayerData(SectionPos.of(pos.x, engine.getMinLightSection() + index, pos.z));
        if (data == null) return;
        if (data.isEmpty()) {
            emptyMask.set(index);
        } else {
            mask.set(index);
            updates.add(data.copy().getData());
        }
    }

    public ClientboundLightUpdatePacketData(FriendlyByteBuf in, int x, int z) {
        skyYMask = BitSet.valueOf(in.readLongArray());
        blockYMask = BitSet.valueOf(in.readLongArray());
        emptySkyYMask = BitSet.valueOf(in.readLongArray());
        emptyBlockYMask = BitSet.valueOf(in.readLongArray());
        skyUpdates = readLayers(in);
        blockUpdates = readLayers(in);
    }

    private static List<byte[]> readLayers(FriendlyByteBuf in) {
        int count = in.readVarInt();
        List<byte[]> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(in.readByteArray(DataLayer.SIZE));
        return out;
    }

    public void write(FriendlyByteBuf out) {
        out.writeLongArray(skyYMask.toLongArray());
        out.writeLongArray(blockYMask.toLongArray());
        out.writeLongArray(emptySkyYMask.toLongArray());
        out.writeLongArray(emptyBlockYMask.toLongArray());
        out.writeVarInt(skyUpdates.size());
        for (byte[] layer : skyUpdates) out.writeByteArray(layer);
        out.writeVarInt(blockUpdates.size());
        for (byte[] layer : blockUpdates) out.writeByteArray(layer);
    }

    public List<byte[]> getSkyUpdates() { return skyUpdates; }

    public List<byte[]> getBlockUpdates() { return blockUpdates; }

    public BitSet getSkyYMask() { return skyYMask; }

    public BitSet getEmptySkyYMask() { return emptySkyYMask; }

    public BitSet getBlockYMask() { return blockYMask; }

    public BitSet getEmptyBlockYMask() { return emptyBlockYMask; }
}
