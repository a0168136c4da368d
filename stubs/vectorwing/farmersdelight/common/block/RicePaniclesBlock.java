// Stand-in for Farmer's Delight's RicePaniclesBlock (vectorwing.farmersdelight.common.block): the upper half of a rice crop, ages 0..3.
package vectorwing.farmersdelight.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Inherits CropBlock's wheat-seed clone item; Farmer's Delight overrides the seed to give rice
 * instead.
 */
public class RicePaniclesBlock extends CropBlock {
    public static final IntegerProperty RICE_AGE = BlockStateProperties.AGE_3;

    public RicePaniclesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected IntegerProperty getAgeProperty() {
        return RICE_AGE;
    }

    @Override
    public int getMaxAge() {
        return 3;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RICE_AGE);
    }
}
