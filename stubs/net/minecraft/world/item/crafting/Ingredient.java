// Stand-in for Minecraft's Ingredient (net.minecraft.world.item.crafting): a set of acceptable items (listed or by tag).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<ItemStack> stacks;
    private final TagKey<Item> tag;

    protected Ingredient(List<ItemStack> stacks, TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<ItemStack> list = stacks.filter(s -> !s.isEmpty()).toList();
        return list.isEmpty() ? EMPTY : new Ingredient(list, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        if (tag != null) {
            return stack.is(tag);
        }
        for (ItemStack candidate : stacks) {
            if (stack.is(candidate.getItem())) {
                return true;
            }
        }
        return false;
    }

    public ItemStack[] getItems() {
        if (tag == null) {
            return stacks.toArray(ItemStack[]::new);
        }
        List<ItemStack> items = new ArrayList<>();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            items.add(new ItemStack(holder.value()));
        }
        return items.toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return tag == null && stacks.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Ingredient that)) {
            return false;
        }
        if (tag != null || that.tag != null) {
            return java.util.Objects.equals(tag, that.tag);
        }
        if (stacks.size() != that.stacks.size()) {
            return false;
        }
        for (int i = 0; i < stacks.size(); i++) {
            if (!ItemStack.matches(stacks.get(i), that.stacks.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : stacks.size();
    }
}
