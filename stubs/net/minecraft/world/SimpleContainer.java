// Stand-in for Minecraft's SimpleContainer (net.minecraft.world): a plain list-backed container.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.of(ItemStack.EMPTY, stacks);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Adds as much of a copy of the stack as fits; returns what is left over. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (move > 0) {
                    existing.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(rest.getCount(), getMaxStackSize(rest));
                items.set(i, rest.split(move));
            }
        }
        if (rest.getCount() != stack.getCount()) {
            setChanged();
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /** Removes up to count items of the given kind, last slots first; returns what was removed. */
    public ItemStack removeItemType(net.minecraft.world.item.Item item, int count) {
        ItemStack removed = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0 && removed.getCount() < count; i--) {
            ItemStack stack = items.get(i);
            if (stack.getItem() == item) {
                ItemStack taken = stack.split(count - removed.getCount());
                removed.grow(taken.getCount());
            }
        }
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed.isEmpty() ? ItemStack.EMPTY : removed;
    }

    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(this::addItem);
        }
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                list.add(stack.save(registries));
            }
        }
        return list;
    }

    @Override
    public void setChanged() {
        // Iterates a copy of the listener list, so a listener added during notification changes
        // nothing here, where Minecraft's class walks the live list.
        if (listeners != null) {
            for (ContainerListener listener : List.copyOf(listeners)) {
                listener.containerChanged(this);
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < size; i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }

    /**
     * Unlike Minecraft's SimpleContainer, whose toString lists only non-empty stacks, this stub
     * prints every slot, empty ones included.
     */
    @Override
    public String toString() {
        return items.toString();
    }
}
