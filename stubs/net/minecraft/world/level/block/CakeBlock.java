// Stand-in for Minecraft's CakeBlock (net.minecraft.world.level.block): a cake with 0..6 bites taken.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's cake, this stub has no use handling, so no bite is ever eaten.
 */
public class CakeBlock extends Block {
    public static final IntegerProperty BITES = BlockStateProperties.BITES;

    public CakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BITES, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BITES);
    }
}
