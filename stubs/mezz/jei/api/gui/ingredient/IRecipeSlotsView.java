// Stand-in for JEI's IRecipeSlotsView (mezz.jei.api.gui.ingredient): the slots of a displayed recipe.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    default List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return getSlotViews().stream().filter(slot -> slot.getRole() == role).toList();
    }
}
