// Stand-in for Minecraft's CampfireCookingRecipe (net.minecraft.world.item.crafting).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    public CampfireCookingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.CAMPFIRE_COOKING, group, ingredient, result, experience, cookingTime);
    }
}
