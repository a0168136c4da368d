// Stand-in for Minecraft's ShapedRecipe (net.minecraft.world.item.crafting): a width x height pattern, also matched mirrored.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    final int width;
    final int height;
    final NonNullList<Ingredient> ingredients;
    final ItemStack result;
    final String group;
    final CraftingBookCategory category;

    /** Plain constructor: ingredients row by row (width * height entries, Ingredient.EMPTY for gaps). */
    public ShapedRecipe(String group, CraftingBookCategory category, int width, int height,
            NonNullList<Ingredient> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("Pattern needs " + width * height + " ingredients");
        }
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != countNonEmpty() || input.width() != width || input.height() != height) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private int countNonEmpty() {
        int count = 0;
        for (Ingredient ingredient : ingredients) {
            if (!ingredient.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = mirrored ? ingredients.get(width - x - 1 + y * width) : ingredients.get(x + y * width);
                if (!ingredient.test(input.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }
}
