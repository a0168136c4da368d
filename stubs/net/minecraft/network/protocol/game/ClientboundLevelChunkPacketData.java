// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's sections (as bytes), heightmaps and block entity update tags.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps;
    private final byte[] buffer;
    private final List<BlockEntityInfo> blockEntitiesData;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        // Heightmaps stay an empty tag here, while Minecraft fills them from the chunk's
        // heightmaps that are sent to the client.
        this.heightmaps = new CompoundTag();
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        for (LevelChunkSection section : chunk.getSections()) section.write(out);
        this.buffer = new byte[out.readableBytes()];
        out.readBytes(buffer);
        this.blockEntitiesData = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
            if (!e.getValue().isRemoved()) blockEntitiesData.add(BlockEntityInfo.create(e.getValue()));
        }
    }

    public ClientboundLevelChunkPacketData(RegistryFriendlyByteBuf in, int x, int z) {
        this.heightmaps = in.readNbt();
        this.buffer = in.readByteArray();
        int count = in.readVarInt();
        this.blockEntitiesData = new ArrayList<>(count);
        for (int i = 0; i < count; i++) blockEntitiesData.add(new BlockEntityInfo(in));
    }

    public void write(RegistryFriendlyByteBuf out) {
        out.writeNbt(heightmaps);
        out.writeByteArray(buffer);
        out.writeVarInt(blockEntitiesData.size());
        for (BlockEntityInfo info : blockEntitiesData) info.write(out);
    }

    public FriendlyByteBuf getReadBuffer() { return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer)); }

    public CompoundTag getHeightmaps() { return heightmaps; }

    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int x, int z) {
        return output -> {
            for (BlockEntityInfo info : blockEntitiesData) {
                BlockPos pos = new BlockPos((x << 4) + (info.packedXZ >> 4 & 15), info.y, (z << 4) + (info.packedXZ & 15));
                output.accept(pos, info.type, info.tag);
            }
        };
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }

    static class BlockEntityInfo {
        final int packedXZ;
        final int y;
        final BlockEntityType<?> type;
        final CompoundTag tag;

        private BlockEntityInfo(int packedXZ, int y, BlockEntityType<?> type, CompoundTag tag) {
            this.packedXZ = packedXZ;
            this.y = y;
            this.type = type;
            this.tag = tag;
        }

        BlockEntityInfo(FriendlyByteBuf in) {
            this.packedXZ = in.readByte();
            this.y = in.readShort();
            this.type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(in.readUtf()));
            CompoundTag read = in.readNbt();
            this.tag = read;
        }

        static BlockEntityInfo create(BlockEntity entity) {
            BlockPos pos = entity.getBlockPos();
            CompoundTag tag = entity.getUpdateTag(entity.getLevel().registryAccess());
            return new BlockEntityInfo((pos.getX() & 15) << 4 | pos.getZ() & 15, pos.getY(), entity.getType(), tag.isEmpty() ? null : tag);
        }

        void write(FriendlyByteBuf out) {
            out.writeByte(packedXZ);
            out.writeShort(y);
            // The type travels as a key string here, not as Minecraft's registry id number.
            out.writeUtf(BlockEntityType.getKey(type).toString());
            // A null tag is written as an empty compound, so decoding yields an empty tag where
            // Minecraft's packet gives back null.
            out.writeNbt(tag == null ? new CompoundTag() : tag);
        }
    }
}
