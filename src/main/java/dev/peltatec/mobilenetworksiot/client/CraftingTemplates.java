/*
 * Turns a crafting recipe into a concrete 3x3 grid of single items and sends such a grid as a
 * pattern request for a crafter menu. grid chooses one stack per ingredient and returns empty when
 * the recipe cannot be laid out or the filled grid fails the recipe's own match; send serializes a
 * grid with the menu id, page and recipe id and issues a "crafterPattern" request to the menu's
 * device.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

@DiagnosticsInstrumented
public final class CraftingTemplates {
    public CraftingTemplates() {
    }

    public static Optional<List<ItemStack>> grid(RecipeHolder<CraftingRecipe> holder,
            Player player, List<ItemStack> displayed) {
        var recipe = holder.value();
        var ingredients = recipe.getIngredients();
        // Non-shaped recipes are laid out three per row, so the row count rounds up, e.g. 4
        // ingredients give (4+2)/3 = 2 rows.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight()
                : (ingredients.size() + 2) / 3;
        if (width < 1 || width > 3 || height > 3 || ingredients.isEmpty()
                || ingredients.size() > width * height) {
            return Optional.empty();
        }
        // Nine slots in row-major order; with width 2, ingredient index 3 lands at 1*3+1 = 4.
        var grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < ingredients.size(); i++) {
            var ingredient = ingredients.get(i);
            if (ingredient.isEmpty()) {
                continue;
            }
            var options = ingredient.getItems();
            // A displayed stack the ingredient accepts wins; otherwise the ingredient's first
            // listed item, or empty when it lists none.
            var item = displayed.stream().filter(ingredient::test).findFirst()
                    .orElse(options.length == 0 ? ItemStack.EMPTY : options[0]);
            if (item.isEmpty()) {
                return Optional.empty();
            }
            // Map the recipe-width index onto the fixed 3x3 grid
            grid.set(i / width * 3 + i % width, item.copyWithCount(1));
        }
        // The filled grid is checked against the recipe itself, so any mismatch yields empty.
        return recipe.matches(CraftingInput.of(3, 3, grid), player.level()) ? Optional.of(grid)
                : Optional.empty();
    }

    public static void send(CrafterMenu menu, RecipeHolder<CraftingRecipe> holder,
            Player player, List<ItemStack> grid) {
        var request = new CompoundTag();
        request.putInt("menu", menu.containerId);
        request.putInt("page", menu.page.get());
        request.putString("recipe", holder.id().toString());
        var pattern = new ListTag();
        // Empty slots become empty tags, so each slot keeps its position in the list.
        grid.forEach(s -> pattern.add(s.isEmpty() ? new CompoundTag()
                : s.save(player.registryAccess())));
        request.put("pattern", pattern);
        IoTNetwork.request("crafterPattern", menu.device, request);
    }
}
