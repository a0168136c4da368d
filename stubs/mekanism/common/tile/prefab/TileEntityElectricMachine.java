// Stand-in for Mekanism's TileEntityElectricMachine (mekanism.common.tile.prefab): a single-process item machine
// (input, output and energy slot) with speed/energy/muffling upgrades and a progress counter.
package mekanism.common.tile.prefab;

import java.util.EnumSet;
import mekanism.api.Upgrade;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityElectricMachine extends TileEntityConfigurableMachine {
    private int operatingTicks;

    public TileEntityElectricMachine(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3, EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY, Upgrade.MUFFLING));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        operatingTicks = tag.getInt("progress");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("progress", operatingTicks);
    }
}
