// Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots (0-8 hotbar), armor 36-39, offhand 40.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable()
                && existing.getCount() < getMaxStackSize(existing);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /** Adds into the first fitting slots; the stack shrinks by what was added. True when all of it fit. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.isDamaged()) {
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot >= 0) {
                // Unlike Minecraft, which also gives the newly stored stack a short pop-animation
                // time, this stub only stores it.
                items.set(slot, stack.copyAndClear());
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int count;
        do {
            count = stack.getCount();
            if (slot == -1) {
                stack.setCount(addResource(stack));
            } else {
                stack.setCount(addResource(slot, stack));
            }
        } while (!stack.isEmpty() && stack.getCount() < count);
        if (stack.getCount() == count && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < count;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) {
            slot = getFreeSlot();
        }
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int room = getMaxStackSize(existing) - existing.getCount();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        // Minecraft also sets a pop-animation time on the grown stack; this stub only grows it and
        // counts the change.
        existing.grow(moved);
        setChanged();
        return count - moved;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) {
                slot = getFreeSlot();
            }
            if (slot == NOT_FOUND_INDEX) {
                player.drop(stack, false);
                break;
            }
            int moved = stack.getMaxStackSize() - getItem(slot).getCount();
            // sendPacket is ignored here: when it is true, Minecraft sends a server player a
            // slot-update packet after each successful add, but this stub sends nothing.
            if (add(slot, stack.split(moved))) {
                continue;
            }
        }
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
    }

    private NonNullList<ItemStack> compartmentFor(int[] index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index[0] < list.size()) {
                return list;
            }
            index[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartmentFor(index);
        if (list == null || list.get(index[0]).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(list, index[0], amount);
        setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartmentFor(index);
        if (list == null || list.get(index[0]).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = list.get(index[0]);
        list.set(index[0], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartmentFor(index);
        if (list != null) {
            list.set(index[0], stack);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartmentFor(index);
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? getSelected() : offhand.get(0);
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    public void setItemBySlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) {
                    items.set(selected, stack);
                } else {
                    offhand.set(0, stack);
                }
            }
            case HUMANOID_ARMOR -> armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return items.get(selected).getDestroySpeed(state);
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack candidate : list) {
                if (!candidate.isEmpty() && ItemStack.isSameItemSameComponents(candidate, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack candidate : list) {
                if (!candidate.isEmpty() && candidate.is(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive() && player.distanceToSqr(this.player) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public Component getName() {
        return Component.translatable("container.inventory");
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            saveSlot(list, i, items.get(i));
        }
        for (int i = 0; i < armor.size(); i++) {
            saveSlot(list, i + 100, armor.get(i));
        }
        for (int i = 0; i < offhand.size(); i++) {
            saveSlot(list, i + 150, offhand.get(i));
        }
        return list;
    }

    private void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (!stack.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(player.registryAccess(), tag));
        }
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < armor.size() + 100) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < offhand.size() + 150) {
                offhand.set(slot - 150, stack);
            }
        }
    }
}
