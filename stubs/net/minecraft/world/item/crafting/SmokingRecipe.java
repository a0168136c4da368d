// Stand-in for Minecraft's SmokingRecipe (net.minecraft.world.item.crafting).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    /**
     * Unlike Minecraft's constructor, this one takes no cooking book category.
     */
    public SmokingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMOKING, group, ingredient, result, experience, cookingTime);
    }
}
