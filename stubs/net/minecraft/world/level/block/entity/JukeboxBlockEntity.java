// Stand-in for Minecraft's JukeboxBlockEntity (net.minecraft.world.level.block.entity): a jukebox holding one record.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.ItemStack;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.JUKEBOX, pos, state); }

    protected JukeboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        item = tag.contains("RecordItem", 10) ? ItemStack.parseOptional(registries, tag.getCompound("RecordItem")) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!item.isEmpty()) tag.put("RecordItem", item.save(registries));
    }

    public ItemStack getTheItem() { return item; }

    /**
     * Only stores the record and marks the entity changed, unlike Minecraft's jukebox, which also
     * updates playback and the block's record state.
     */
    public void setTheItem(ItemStack stack) {
        item = stack;
        setChanged();
    }
}
