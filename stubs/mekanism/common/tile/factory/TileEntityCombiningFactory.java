// Stand-in for Mekanism's TileEntityCombiningFactory (mekanism.common.tile.factory): 1 main input and 1 output slot per process, plus one shared extra input slot.
package mekanism.common.tile.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityCombiningFactory extends TileEntityFactory {
    public TileEntityCombiningFactory(BlockEntityType<?> type, BlockPos pos, BlockState state, int processes) {
        super(type, pos, state, processes, 2, 1);
    }
}
