// Stand-in for Minecraft's TrappedChestBlockEntity (net.minecraft.world.level.block.entity): a trapped chest (a chest of its own type).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    public TrappedChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.TRAPPED_CHEST, pos, state); }

    protected TrappedChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
