// Stand-in for Minecraft's CarvedPumpkinBlock (net.minecraft.world.level.block): a carved pumpkin or jack o'lantern facing a direction.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike the game, placing this stub builds no golem and takes no facing from the placer.
 */
public class CarvedPumpkinBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CarvedPumpkinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) { return rotateProperties(state, rotation); }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return mirrorProperties(state, mirror);
    }
}
