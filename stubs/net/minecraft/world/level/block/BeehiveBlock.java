// Stand-in for Minecraft's BeehiveBlock (net.minecraft.world.level.block): a beehive with facing and honey level.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeehiveBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty HONEY_LEVEL = BlockStateProperties.LEVEL_HONEY;

    public BeehiveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(HONEY_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HONEY_LEVEL);
    }

    /**
     * This stub does not override getTicker, so the EntityBlock default of null applies and the
     * hive never ticks; the game ticks the hive on the server.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BeehiveBlockEntity(pos, state); }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) { return rotateProperties(state, rotation); }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return mirrorProperties(state, mirror);
    }
}
