// Stand-in for Minecraft's DropperBlockEntity (net.minecraft.world.level.block.entity): a dropper (a dispenser of its own type).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class DropperBlockEntity extends DispenserBlockEntity {
    public DropperBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.DROPPER, pos, state); }

    protected DropperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.dropper"); }
}
