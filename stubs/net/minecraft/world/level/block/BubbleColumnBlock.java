// Stand-in for Minecraft's BubbleColumnBlock (net.minecraft.world.level.block): a bubble column (drag down or up).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike the game's bubble column, this stub moves no entity inside it and only holds DRAG_DOWN.
 */
public class BubbleColumnBlock extends Block {
    public static final BooleanProperty DRAG_DOWN = BlockStateProperties.DRAG;

    public BubbleColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(DRAG_DOWN, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DRAG_DOWN);
    }
}
