// Stand-in for Minecraft's SmeltingRecipe (net.minecraft.world.item.crafting).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * Unlike Minecraft's constructor, this one takes no cooking book category.
     */
    public SmeltingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMELTING, group, ingredient, result, experience, cookingTime);
    }
}
