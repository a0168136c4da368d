// Stand-in for NeoForge's ItemHandlerHelper (net.neoforged.neoforge.items): inserting across all slots of a handler.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    // Tries each slot in order; returns the remainder.
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            stack = dest.insertItem(i, stack, simulate);
        }
        return stack;
    }

    // Fills slots already holding the same item first, then empty slots; returns the remainder.
    public static ItemStack insertItemStacked(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        if (!stack.isStackable()) return insertItem(dest, stack, simulate);
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            if (canItemStacksStack(dest.getStackInSlot(i), stack)) stack = dest.insertItem(i, stack, simulate);
        }
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            if (dest.getStackInSlot(i).isEmpty()) stack = dest.insertItem(i, stack, simulate);
        }
        return stack;
    }

    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.isEmpty() || !a.isStackable()) return false;
        return ItemStack.isSameItemSameComponents(a, b);
    }
}
