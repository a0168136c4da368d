// Stand-in for NeoForge's SidedInvWrapper (net.neoforged.neoforge.items.wrapper): the slots a WorldlyContainer
// exposes on one face, as an item handler; slot i maps to getSlotsForFace(side)[i].
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class SidedInvWrapper implements IItemHandlerModifiable {
    protected final WorldlyContainer inv;
    protected final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, Direction side) {
        this.inv = inv;
        this.side = side;
    }

    public static int getSlot(WorldlyContainer inv, int slot, Direction side) {
        int[] slots = inv.getSlotsForFace(side);
        return slot >= 0 && slot < slots.length ? slots[slot] : -1;
    }

    @Override
    public int getSlots() {
        return inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int i = getSlot(inv, slot, side);
        return i == -1 ? ItemStack.EMPTY : inv.getItem(i);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int i = getSlot(inv, slot, side);
        if (i == -1 || !inv.canPlaceItemThroughFace(i, stack, side)) return stack;
        return InvWrapper.insert(inv, i, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int i = getSlot(inv, slot, side);
        if (i == -1 || amount <= 0) return ItemStack.EMPTY;
        ItemStack current = inv.getItem(i);
        if (current.isEmpty() || !inv.canTakeItemThroughFace(i, current, side)) return ItemStack.EMPTY;
        return InvWrapper.extract(inv, i, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        return i != -1 && inv.canPlaceItem(i, stack) && inv.canPlaceItemThroughFace(i, stack, side);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        if (i != -1) inv.setItem(i, stack);
    }
}
