// Stand-in for Minecraft's BlastingRecipe (net.minecraft.world.item.crafting).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.BLASTING, group, ingredient, result, experience, cookingTime);
    }
}
