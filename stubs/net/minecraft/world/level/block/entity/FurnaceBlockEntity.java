// Stand-in for Minecraft's FurnaceBlockEntity (net.minecraft.world.level.block.entity): the furnace.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.FURNACE, pos, state); }

    protected FurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.furnace"); }
}
