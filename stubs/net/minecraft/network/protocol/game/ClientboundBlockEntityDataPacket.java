// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag for the client, with its stream codec.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * handle is inherited from Packet and does nothing here, while Minecraft's packet passes itself to
 * the listener's block entity data handler.
 */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBlockEntityDataPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundBlockEntityDataPacket::write, ClientboundBlockEntityDataPacket::new);
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    private ClientboundBlockEntityDataPacket(RegistryFriendlyByteBuf buffer) {
        this.pos = buffer.readBlockPos();
        this.type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(buffer.readUtf()));
        this.tag = buffer.readNbt();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // The type is sent as its key string here, where Minecraft sends the registry id number.
        buffer.writeUtf(BlockEntityType.getKey(type).toString());
        buffer.writeNbt(tag);
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity, BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagMaker) {
        RegistryAccess registries = entity.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), tagMaker.apply(entity, registries));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) { return create(entity, BlockEntity::getUpdateTag); }

    public BlockPos getPos() { return pos; }

    public BlockEntityType<?> getType() { return type; }

    public CompoundTag getTag() { return tag; }
}
