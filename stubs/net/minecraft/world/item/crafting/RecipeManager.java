// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting): the loaded recipes by id and type (tests add them).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
    }

    /** Stand-in entry point: adds (or replaces) a recipe. */
    public void add(RecipeHolder<?> holder) {
        byName.put(holder.id(), holder);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type) {
                result.add((RecipeHolder<T>) holder);
            }
        }
        return result;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        for (RecipeHolder<T> holder : getAllRecipesFor(type)) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level, ResourceLocation lastRecipe) {
        // Unlike Minecraft's RecipeManager, which returns empty for an empty input before it tries
        // the last recipe, this stub tries the last recipe first, so an empty input can still give
        // that recipe back when it matches.
        if (lastRecipe != null) {
            RecipeHolder<?> last = byName.get(lastRecipe);
            if (last != null && last.value().getType() == type) {
                @SuppressWarnings("unchecked")
                RecipeHolder<T> typed = (RecipeHolder<T>) last;
                if (typed.value().matches(input, level)) {
                    return Optional.of(typed);
                }
            }
        }
        return getRecipeFor(type, input, level);
    }

    /** The leftovers of crafting with the first matching recipe; with none, the inputs themselves. */
    public <I extends RecipeInput, T extends Recipe<I>> NonNullList<ItemStack> getRemainingItemsFor(RecipeType<T> type, I input,
            Level level) {
        Optional<RecipeHolder<T>> recipe = getRecipeFor(type, input, level);
        if (recipe.isPresent()) {
            return recipe.get().value().getRemainingItems(input);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) {
            items.set(i, input.getItem(i));
        }
        return items;
    }
}
