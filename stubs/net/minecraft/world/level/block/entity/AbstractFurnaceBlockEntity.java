// Stand-in for Minecraft's AbstractFurnaceBlockEntity (net.minecraft.world.level.block.entity): a 3-slot furnace inventory (input, fuel, result) with its burn/cook counters.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Unlike Minecraft's furnace, nothing here burns fuel or smelts. The counters only pass through
 * NBT, and used recipes are not kept.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 3); }

    protected int litTime;
    protected int cookingProgress;
    protected int cookingTotalTime;

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
    }
}
