// Stand-in for Minecraft's VaultBlockEntity (net.minecraft.world.level.block.entity.vault): a trial vault keeping its data as NBT.
package net.minecraft.world.level.block.entity.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VaultBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();

    public VaultBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.VAULT, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the tag as raw NBT; Minecraft instead decodes its config, server and shared data
        // through codecs.
        data = tag.copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (String key : data.getAllKeys()) if (!tag.contains(key)) tag.put(key, data.get(key).copy());
    }
}
