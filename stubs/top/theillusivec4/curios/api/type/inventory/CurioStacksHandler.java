// Stand-in for Curios' slot-type handler (real one lives in curios.common): fixed-size stacks plus per-slot active flags.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final Stacks stacks;
    private final boolean[] active;

    public CurioStacksHandler(String identifier, int size) {
        this.identifier = identifier;
        // The slot count is fixed here; Curios resizes a slot type when attribute modifiers change
        // its size.
        this.stacks = new Stacks(size);
        this.active = new boolean[size];
        Arrays.fill(active, true);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public boolean isSlotActive(int index) {
        return index >= 0 && index < active.length && active[index];
    }

    @Override
    public void setSlotActive(int index, boolean value) {
        active[index] = value;
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] items;

        Stacks(int size) {
            items = new ItemStack[size];
            Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return items.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items[slot] = stack == null ? ItemStack.EMPTY : stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !items[slot].isEmpty()) {
                return stack;
            }
            int moved = Math.min(stack.getCount(), getSlotLimit(slot));
            if (!simulate) {
                items[slot] = stack.copyWithCount(moved);
            }
            return stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack present = items[slot];
            if (amount <= 0 || present.isEmpty()) {
                return ItemStack.EMPTY;
            }
            int taken = Math.min(amount, present.getCount());
            ItemStack result = present.copyWithCount(taken);
            if (!simulate) {
                items[slot] = taken == present.getCount() ? ItemStack.EMPTY : present.copyWithCount(present.getCount() - taken);
            }
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Every item is accepted; Curios checks the item against the slot type's validators.
            return true;
        }
    }
}
