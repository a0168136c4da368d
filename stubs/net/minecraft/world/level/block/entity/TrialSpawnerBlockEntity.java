// Stand-in for Minecraft's TrialSpawnerBlockEntity (net.minecraft.world.level.block.entity): a trial spawner keeping its data as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.TRIAL_SPAWNER, pos, state); }

    protected TrialSpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the whole tag raw instead of parsing trial spawner state as Minecraft does, and on
        // saving writes back every key not already present.
        data = tag.copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (String key : data.getAllKeys()) if (!tag.contains(key)) tag.put(key, data.get(key).copy());
    }
}
