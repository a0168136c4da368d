// Stand-in for Mekanism's BasicInventorySlot (mekanism.common.inventory.slot): a slot holding up to `limit` items
// (and no more than the stack's own maximum).
package mekanism.common.inventory.slot;

import java.util.List;
import mekanism.api.SerializerHelper;
import mekanism.api.inventory.IInventorySlot;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class BasicInventorySlot implements IInventorySlot {
    public static final int DEFAULT_LIMIT = 64;
    private final int limit;
    private ItemStack current = ItemStack.EMPTY;

    public BasicInventorySlot(int limit) {
        this.limit = limit;
    }

    public BasicInventorySlot() {
        this(DEFAULT_LIMIT);
    }

    @Override
    public ItemStack getStack() {
        return current;
    }

    /**
     * This stub keeps the given stack itself and runs no item check; Mekanism's slot stores a copy
     * and refuses a stack its validator rejects.
     */
    @Override
    public void setStack(ItemStack stack) {
        current = stack == null ? ItemStack.EMPTY : stack;
    }

    @Override
    public int getLimit(ItemStack stack) {
        return stack.isEmpty() ? limit : Math.min(limit, stack.getMaxStackSize());
    }

    /** Saves the non-empty slots as [{slot: byte, item: oversized stack}]. */
    public static ListTag writeSlots(List<? extends IInventorySlot> slots, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int index = 0; index < slots.size(); index++) {
            ItemStack stack = slots.get(index).getStack();
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("slot", (byte) index);
                entry.put("item", SerializerHelper.saveOversized(provider, stack));
                list.add(entry);
            }
        }
        return list;
    }

    /** Empties every slot, then fills those the list names. */
    public static void readSlots(ListTag list, List<? extends IInventorySlot> slots, HolderLookup.Provider provider) {
        for (IInventorySlot slot : slots) {
            slot.setStack(ItemStack.EMPTY);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int index = entry.getByte("slot");
            if (index >= 0 && index < slots.size()) {
                slots.get(index).setStack(SerializerHelper.parseOversized(provider, entry.getCompound("item")));
            }
        }
    }
}
