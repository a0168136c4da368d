// Stand-in for Mekanism's IInventorySlot (mekanism.api.inventory): one item slot of a machine.
package mekanism.api.inventory;

import net.minecraft.world.item.ItemStack;

public interface IInventorySlot {
    ItemStack getStack();

    void setStack(ItemStack stack);

    int getLimit(ItemStack stack);

    default boolean isEmpty() {
        return getStack().isEmpty();
    }
}
