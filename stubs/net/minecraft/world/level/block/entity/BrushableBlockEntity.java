// Stand-in for Minecraft's BrushableBlockEntity (net.minecraft.world.level.block.entity): suspicious sand/gravel holding one item.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps only the item, unlike Minecraft's class, which also saves the loot table and the brushed
 * hit direction.
 */
public class BrushableBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public BrushableBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BRUSHABLE_BLOCK, pos, state); }

    protected BrushableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        item = tag.contains("item", 10) ? ItemStack.parseOptional(registries, tag.getCompound("item")) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!item.isEmpty()) tag.put("item", item.save(registries));
    }

    public ItemStack getItem() { return item; }
}
