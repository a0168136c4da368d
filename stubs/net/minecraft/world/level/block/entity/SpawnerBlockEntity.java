// Stand-in for Minecraft's SpawnerBlockEntity (net.minecraft.world.level.block.entity): a mob spawner keeping its spawner data as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private CompoundTag spawner = new CompoundTag();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.MOB_SPAWNER, pos, state); }

    protected SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the whole tag raw instead of parsing spawner fields as Minecraft does, and on
        // saving writes back every key not already present.
        spawner = tag.copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (String key : spawner.getAllKeys()) if (!tag.contains(key)) tag.put(key, spawner.get(key).copy());
    }
}
