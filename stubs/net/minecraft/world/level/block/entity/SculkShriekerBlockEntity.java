// Stand-in for Minecraft's SculkShriekerBlockEntity (net.minecraft.world.level.block.entity): a sculk shrieker with its warning level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SculkShriekerBlockEntity extends BlockEntity {
    private int warningLevel;

    public SculkShriekerBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SCULK_SHRIEKER, pos, state); }

    protected SculkShriekerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only the warning level is kept, while Minecraft's shrieker also saves its vibration data
        // under listener.
        warningLevel = tag.getInt("warning_level");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("warning_level", warningLevel);
    }
}
