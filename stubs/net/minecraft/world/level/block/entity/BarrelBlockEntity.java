// Stand-in for Minecraft's BarrelBlockEntity (net.minecraft.world.level.block.entity): a 27-slot barrel inventory.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's barrel, no viewers are counted and no opening sounds play.
 */
public class BarrelBlockEntity extends BaseContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BARREL, pos, state); }

    protected BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 27); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.barrel"); }
}
