// Stand-in for Jade's BlockAccessor (snownee.jade.api): a looked-at block.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockAccessor extends Accessor<BlockHitResult> {
    Block getBlock();

    BlockState getBlockState();

    /** Null when the block has no block entity. */
    BlockEntity getBlockEntity();

    BlockPos getPosition();
}
