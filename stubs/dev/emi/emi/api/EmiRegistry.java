// Stand-in for EMI's EmiRegistry (dev.emi.emi.api): workstations and recipe handlers.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Takes only these two; EMI's registry also adds categories and recipes.
 */
public interface EmiRegistry {
    void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation);

    <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler);
}
