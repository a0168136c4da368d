// Stand-in for Minecraft's CropBlock (net.minecraft.world.level.block): a crop on farmland with an age property; grows on random ticks and bone meal.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block implements BonemealableBlock {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(getAgeProperty(), 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return MAX_AGE; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }

    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    @Override
    protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Unlike the game, growth ignores light and nearby farmland: each random tick below max
        // age has a fixed 1 in 4 chance.
        if (!isMaxAge(state) && random.nextInt(4) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), Block.UPDATE_CLIENTS);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Unlike the game, light and sky view are not checked; only farmland below counts.
        return level.getBlockState(pos.below()).getBlock() instanceof FarmBlock;
    }
}
