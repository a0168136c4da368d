package dev.peltatec.mobilenetworksiot.television;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A filler cell of a TV; root is the TelevisionBlock root it belongs to, null until TelevisionBlock.rebuild sets it. */
@DiagnosticsInstrumented
public final class TelevisionPartBlockEntity extends BlockEntity {
    public BlockPos root;

    public TelevisionPartBlockEntity(BlockPos pos, BlockState state) { super(IoTAddon.TV_PART_ENTITY.get(), pos, state); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (root != null) tag.putLong("root", root.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        root = tag.contains("root") ? BlockPos.of(tag.getLong("root")) : null;
    }

    // The client needs the root to shape the cell, so updates carry the whole save.
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
