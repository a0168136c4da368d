// Stand-in for EMI's EmiPlayerInventory (dev.emi.emi.api.recipe): the stacks a recipe handler offers for crafting.
package dev.emi.emi.api.recipe;

import java.util.List;

import dev.emi.emi.api.stack.EmiStack;

public class EmiPlayerInventory {
    private final List<EmiStack> stacks;

    public EmiPlayerInventory(List<EmiStack> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    public List<EmiStack> getStacks() {
        return stacks;
    }
}
