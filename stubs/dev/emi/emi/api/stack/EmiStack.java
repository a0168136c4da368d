// Stand-in for EMI's EmiStack (dev.emi.emi.api.stack): a single displayed stack (items only here).
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public abstract class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new ItemEmiStack(ItemStack.EMPTY);

    public static EmiStack of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemEmiStack(stack);
    }

    public static EmiStack of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public abstract ItemStack getItemStack();

    @Override
    public boolean isEmpty() {
        return getItemStack().isEmpty();
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }
}
