// Stand-in for Minecraft's DispenserBlockEntity (net.minecraft.world.level.block.entity): a 9-slot dispenser inventory.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.DISPENSER, pos, state); }

    protected DispenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 9); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.dispenser"); }
}
