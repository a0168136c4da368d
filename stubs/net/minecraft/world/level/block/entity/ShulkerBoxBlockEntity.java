// Stand-in for Minecraft's ShulkerBoxBlockEntity (net.minecraft.world.level.block.entity): a 27-slot shulker box inventory.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SHULKER_BOX, pos, state); }

    protected ShulkerBoxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 27); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.shulkerBox"); }
}
