// Stand-in for Minecraft's RecipeCraftingHolder (net.minecraft.world.inventory): remembers the recipe last used.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public interface RecipeCraftingHolder {
    void setRecipeUsed(RecipeHolder<?> recipe);

    /** Stand-in: there is no recipe book or limited-crafting rule, so every recipe may be used. */
    default boolean setRecipeUsed(Level level, ServerPlayer player, RecipeHolder<?> recipe) {
        setRecipeUsed(recipe);
        return true;
    }
}
