// Stand-in for Minecraft's BeehiveBlockEntity (net.minecraft.world.level.block.entity): a beehive keeping its bees as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.nbt.ListTag;

/**
 * Bees stay raw NBT here. Unlike Minecraft, none ever leave or age, and no flower position is
 * saved.
 */
public class BeehiveBlockEntity extends BlockEntity {
    private ListTag bees = new ListTag();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BEEHIVE, pos, state); }

    protected BeehiveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bees = tag.getList("bees", 10);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("bees", bees.copy());
    }

    public boolean isEmpty() { return bees.isEmpty(); }
}
