// Stand-in for JEI's IRecipeSlotView (mezz.jei.api.gui.ingredient): one slot of a displayed recipe.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Optional<ItemStack> getDisplayedItemStack();
}
