// Stand-in for Minecraft's ItemContainerContents (net.minecraft.world.item.component): the stacks of a container item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = Codec.ofTag(ItemContainerContents::toTag,
            ItemContainerContents::fromTag);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) {
            last--;
        }
        if (last < 0) {
            return EMPTY;
        }
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            copies.add(stacks.get(i).copy());
        }
        return new ItemContainerContents(List.copyOf(copies));
    }

    public ItemStack copyOne() {
        return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy();
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Iterable<ItemStack> nonEmptyItems() {
        // Each iterator() call reuses one stream, so in this stub the result can be iterated only
        // once, and a second pass throws IllegalStateException; Minecraft returns a filtered view
        // of the list that can be iterated again.
        return items.stream().filter(stack -> !stack.isEmpty())::iterator;
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY;
    }

    private static Tag toTag(ItemContainerContents contents) {
        ListTag list = new ListTag();
        for (int i = 0; i < contents.items.size(); i++) {
            ItemStack stack = contents.items.get(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", i);
                entry.put("item", stack.save(null));
                list.add(entry);
            }
        }
        return list;
    }

    private static DataResult<ItemContainerContents> fromTag(Tag tag) {
        if (!(tag instanceof ListTag list)) {
            return DataResult.error(() -> "Not a list: " + tag);
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("slot");
            if (slot < 0 || slot >= 256) {
                return DataResult.error(() -> "Bad slot " + slot);
            }
            while (stacks.size() <= slot) {
                stacks.add(ItemStack.EMPTY);
            }
            stacks.set(slot, ItemStack.parseOptional(null, entry.getCompound("item")));
        }
        return DataResult.success(fromItems(stacks));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents that) || that.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : items) {
            hash = 31 * hash + stack.getCount() * 31 + ItemStack.hashItemAndComponents(stack);
        }
        return hash;
    }
}
