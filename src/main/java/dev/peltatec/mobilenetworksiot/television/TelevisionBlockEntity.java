package dev.peltatec.mobilenetworksiot.television;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The TV root's link to its DeviceRecord; the id also reaches the client, where the renderer keys feeds by it. */
@DiagnosticsInstrumented
public final class TelevisionBlockEntity extends BlockEntity {
    public UUID deviceId;

    public TelevisionBlockEntity(BlockPos pos, BlockState state) { super(IoTAddon.TV_ENTITY.get(), pos, state); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (deviceId != null) tag.putUUID("device", deviceId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        deviceId = tag.hasUUID("device") ? tag.getUUID("device") : null;
    }

    // The update tag is the whole save, so chunk loads and sendBlockUpdated both carry the id.
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
