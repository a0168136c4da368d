// Stand-in for Create's FluidTankBlockEntity (com.simibubi.create.content.fluids.tank): one block of a (possibly multiblock) tank.
// Full NBT carries the size, window, controller and tank contents; the schematic-safe NBT leaves the contents out.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidTankBlockEntity extends BlockEntity implements PartialSafeNBT {
    protected int width = 1;
    protected int height = 1;
    protected boolean window = true;
    protected BlockPos controller;
    protected CompoundTag tankContent = new CompoundTag();

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isController() {
        return controller == null || controller.equals(getBlockPos());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        width = tag.contains("Size") ? Math.max(1, tag.getInt("Size")) : 1;
        height = tag.contains("Height") ? Math.max(1, tag.getInt("Height")) : 1;
        window = !tag.contains("Window") || tag.getBoolean("Window");
        controller = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
        tankContent = tag.getCompound("TankContent").copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeShape(tag);
        if (!tankContent.isEmpty()) {
            tag.put("TankContent", tankContent.copy());
        }
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        writeShape(tag);
    }

    private void writeShape(CompoundTag tag) {
        tag.putInt("Size", width);
        tag.putInt("Height", height);
        tag.putBoolean("Window", window);
        if (!isController()) {
            tag.putLong("Controller", controller.asLong());
        }
    }
}
