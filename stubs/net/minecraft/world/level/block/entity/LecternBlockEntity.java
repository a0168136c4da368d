// Stand-in for Minecraft's LecternBlockEntity (net.minecraft.world.level.block.entity): a lectern holding at most one book and the open page.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.ItemStack;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.LECTERN, pos, state); }

    protected LecternBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        book = tag.contains("Book", 10) ? ItemStack.parseOptional(registries, tag.getCompound("Book")) : ItemStack.EMPTY;
        // The page is taken as stored, unlike Minecraft, which clamps it to the book's page count.
        page = tag.getInt("Page");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!book.isEmpty()) {
            tag.put("Book", book.save(registries));
            tag.putInt("Page", page);
        }
    }

    public ItemStack getBook() { return book; }

    public void setBook(ItemStack stack) {
        book = stack;
        page = 0;
        setChanged();
    }
}
