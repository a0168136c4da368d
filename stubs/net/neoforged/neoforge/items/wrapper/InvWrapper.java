// Stand-in for NeoForge's InvWrapper (net.neoforged.neoforge.items.wrapper): a vanilla Container seen as an item handler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    public Container getInv() {
        return inv;
    }

    @Override
    public int getSlots() {
        return inv.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return insert(inv, slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return extract(inv, slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inv.canPlaceItem(slot, stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.setItem(slot, stack);
    }

    // Moves as much of the stack into the container slot as its limits allow; returns the remainder.
    static ItemStack insert(Container inv, int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!inv.canPlaceItem(slot, stack)) return stack;
        ItemStack current = inv.getItem(slot);
        int limit = Math.min(inv.getMaxStackSize(), stack.getMaxStackSize());
        if (!current.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(current, stack)) return stack;
            limit -= current.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            inv.setItem(slot, current.isEmpty() ? stack.copyWithCount(moved) : current.copyWithCount(current.getCount() + moved));
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    // Takes up to amount from the container slot; returns what was taken.
    static ItemStack extract(Container inv, int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack current = inv.getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, Math.min(current.getCount(), current.getMaxStackSize()));
        ItemStack taken = current.copyWithCount(moved);
        if (!simulate) {
            // Writes the slot back with setItem rather than calling the container's removeItem,
            // which NeoForge's InvWrapper calls when not simulating, so a removeItem override is
            // bypassed.
            inv.setItem(slot, moved == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved));
            inv.setChanged();
        }
        return taken;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InvWrapper w && w.getClass() == getClass() && w.inv.equals(inv);
    }

    @Override
    public int hashCode() {
        return inv.hashCode();
    }
}
