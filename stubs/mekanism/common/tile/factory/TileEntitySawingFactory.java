// Stand-in for Mekanism's TileEntitySawingFactory (mekanism.common.tile.factory): 1 input, 1 output and 1 secondary output slot per process.
package mekanism.common.tile.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntitySawingFactory extends TileEntityFactory {
    public TileEntitySawingFactory(BlockEntityType<?> type, BlockPos pos, BlockState state, int processes) {
        super(type, pos, state, processes, 3, 0);
    }
}
