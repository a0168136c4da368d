// Stand-in for Minecraft's ComparatorBlockEntity (net.minecraft.world.level.block.entity): a comparator with its output signal.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The signal can only come from loaded NBT here, while Minecraft's class also has getOutputSignal
 * and setOutputSignal.
 */
public class ComparatorBlockEntity extends BlockEntity {
    private int output;

    public ComparatorBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.COMPARATOR, pos, state); }

    protected ComparatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        output = tag.getInt("OutputSignal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("OutputSignal", output);
    }
}
