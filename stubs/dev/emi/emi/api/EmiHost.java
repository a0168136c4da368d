// Stand-in for EMI's internal plugin loader (dev.emi.emi.registry): calls plugins' register and keeps what they add.
package dev.emi.emi.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** {@code EmiHost.load(plugins...)} calls each plugin's register(registry) with this host as registry. */
public final class EmiHost implements EmiRegistry {
    public final Map<EmiRecipeCategory, List<EmiIngredient>> workstations = new LinkedHashMap<>();
    public final Map<MenuType<?>, List<EmiRecipeHandler<?>>> recipeHandlers = new LinkedHashMap<>();

    public static EmiHost load(EmiPlugin... plugins) {
        EmiHost host = new EmiHost();
        for (EmiPlugin plugin : plugins) plugin.register(host);
        return host;
    }

    @Override
    public void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation) {
        workstations.computeIfAbsent(category, c -> new ArrayList<>()).add(workstation);
    }

    @Override
    public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler) {
        recipeHandlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    /** Handlers registered for the menu type. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractContainerMenu> List<EmiRecipeHandler<T>> handlers(MenuType<T> type) {
        return (List<EmiRecipeHandler<T>>) (List<?>) recipeHandlers.getOrDefault(type, List.of());
    }
}
