// Stand-in for Mekanism's TileEntityFactory (mekanism.common.tile.factory): a multi-process machine; each process has its
// own item slots and progress, plus one shared energy slot and an auto-sort flag.
package mekanism.common.tile.factory;

import java.util.EnumSet;
import mekanism.api.Upgrade;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityFactory extends TileEntityConfigurableMachine {
    private final int[] progress;
    private boolean sorting;

    protected TileEntityFactory(BlockEntityType<?> type, BlockPos pos, BlockState state, int processes, int slotsPerProcess, int extraSlots) {
        super(type, pos, state, processes * slotsPerProcess + extraSlots + 1, EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY, Upgrade.MUFFLING));
        this.progress = new int[processes];
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        sorting = tag.getBoolean("sorting");
        int[] saved = tag.getIntArray("progress");
        for (int i = 0; i < progress.length; i++) {
            progress[i] = i < saved.length ? saved[i] : 0;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putBoolean("sorting", sorting);
        tag.putIntArray("progress", progress.clone());
    }
}
