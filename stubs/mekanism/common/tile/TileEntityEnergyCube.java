// Stand-in for Mekanism's TileEntityEnergyCube (mekanism.common.tile): an energy store with a charge and a discharge slot, no upgrades.
package mekanism.common.tile;

import java.util.Set;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityEnergyCube extends TileEntityConfigurableMachine {
    public TileEntityEnergyCube(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 2, Set.of());
    }
}
