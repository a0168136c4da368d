// Stand-in for Pam's HarvestCraft 2 Trees' BlockPamFruit (com.pam.pamhc2trees.blocks): a fruit hanging from leaves, ages 0..7.
package com.pam.pamhc2trees.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BlockPamFruit extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public BlockPamFruit(Properties properties) {
        super(properties);
    }

    public int getMaxAge() {
        return 7;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }
}
