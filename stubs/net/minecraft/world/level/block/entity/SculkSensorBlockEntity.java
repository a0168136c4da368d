// Stand-in for Minecraft's SculkSensorBlockEntity (net.minecraft.world.level.block.entity): a sculk sensor with its last vibration frequency.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SculkSensorBlockEntity extends BlockEntity {
    private int lastVibrationFrequency;

    public SculkSensorBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SCULK_SENSOR, pos, state); }

    protected SculkSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only the frequency is kept, while Minecraft's sensor also saves its vibration data under
        // listener.
        lastVibrationFrequency = tag.getInt("last_vibration_frequency");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("last_vibration_frequency", lastVibrationFrequency);
    }
}
