// Stand-in for Minecraft's RecipeType (net.minecraft.world.item.crafting): a named kind of recipe, registered in RECIPE_TYPE.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<BlastingRecipe> BLASTING = register("blasting");
    RecipeType<SmokingRecipe> SMOKING = register("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        // Built-in types made here print their full id, such as minecraft:crafting, while
        // Minecraft's own built-in types print just the bare name, such as crafting.
        return simple(ResourceLocation.withDefaultNamespace(name));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        RecipeType<T> type = new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, type);
    }
}
