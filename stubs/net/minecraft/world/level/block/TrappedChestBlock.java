// Stand-in for Minecraft's TrappedChestBlock: a chest with a TrappedChestBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This class adds no redstone signal methods, unlike the real trapped chest.
 */
public class TrappedChestBlock extends ChestBlock {
    public TrappedChestBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TrappedChestBlockEntity(pos, state); }
}
