// Stand-in for Minecraft's CraftingRecipe (net.minecraft.world.item.crafting): a recipe over a crafting grid.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    default CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }
}
