// Stand-in for Mekanism's TileEntityItemStackToItemStackFactory (mekanism.common.tile.factory): 1 input and 1 output slot per process (smelting, enriching, crushing).
package mekanism.common.tile.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityItemStackToItemStackFactory extends TileEntityFactory {
    public TileEntityItemStackToItemStackFactory(BlockEntityType<?> type, BlockPos pos, BlockState state, int processes) {
        super(type, pos, state, processes, 2, 0);
    }
}
