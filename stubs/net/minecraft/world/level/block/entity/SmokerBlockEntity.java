// Stand-in for Minecraft's SmokerBlockEntity (net.minecraft.world.level.block.entity): the smoker.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SMOKER, pos, state); }

    protected SmokerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.smoker"); }
}
