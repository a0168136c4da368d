// Stand-in for Minecraft's CampfireBlockEntity (net.minecraft.world.level.block.entity): a campfire cooking up to four items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * Nothing advances these counters here, unlike Minecraft's campfire, which raises cooking
     * progress each tick while lit.
     */
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.CAMPFIRE, pos, state); }

    protected CampfireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        copy(tag.getIntArray("CookingTimes"), cookingProgress);
        copy(tag.getIntArray("CookingTotalTimes"), cookingTime);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, true, registries);
        tag.putIntArray("CookingTimes", cookingProgress);
        tag.putIntArray("CookingTotalTimes", cookingTime);
    }

    private static void copy(int[] from, int[] to) { System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length)); }

    public NonNullList<ItemStack> getItems() { return items; }
}
