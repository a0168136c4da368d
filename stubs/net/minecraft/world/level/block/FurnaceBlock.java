// Stand-in for Minecraft's FurnaceBlock (net.minecraft.world.level.block): the furnace, with a FurnaceBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This class adds no getTicker override, unlike the real furnace block.
 */
public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
}
