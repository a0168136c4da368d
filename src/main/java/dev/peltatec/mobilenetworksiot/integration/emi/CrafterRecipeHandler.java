/*
 * Lets EMI's recipe-transfer button fill the crafter screen. registered turns an EMI recipe into
 * the game's own crafting recipe, looked up by id through the client level's recipe manager;
 * supportsRecipe, canCraft and craft all start from it. canCraft and craft then ask
 * CraftingTemplates.grid for a grid, built from that recipe, the local player and the flattened
 * list of displayed inputs. craft sends the grid to the menu through CraftingTemplates.send and
 * then puts the crafter screen back. getInventory tells EMI which items the player has, taken from
 * the menu's leading slots. Each method and lambda records a hit with IoTDiagnostics and reports
 * any throwable before rethrowing it.
 */
package dev.peltatec.mobilenetworksiot.integration.emi;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiStack;
import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.client.CraftingTemplates;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Makes EMI's "+" transfer work in the crafter UI: registered crafting recipes are turned into a
 *  grid and sent to the crafter. */
@DiagnosticsInstrumented
public final class CrafterRecipeHandler implements EmiRecipeHandler<CrafterMenu> {

    /**
     * Holds no state; the body only records the diagnostics hit.
     */
    public CrafterRecipeHandler() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#<init>()V");
        try {
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#<init>()V", e, null); throw e; }
    }

    @Override
    public EmiPlayerInventory getInventory(AbstractContainerScreen<CrafterMenu> screen) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#getInventory(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Ldev/emi/emi/api/recipe/EmiPlayerInventory;");
        try {
            // Assumes the first Inventory.INVENTORY_SIZE menu slots are the player's inventory;
            // subList throws if the menu has fewer slots. Empty slots are dropped before the items
            // are wrapped for EMI.
            return new EmiPlayerInventory(screen.getMenu().slots.subList(0, Inventory.INVENTORY_SIZE).stream()
                    .map(slot -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$getInventory$0(Lnet/minecraft/world/inventory/Slot;)Lnet/minecraft/world/item/ItemStack;"); try { return slot.getItem(); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$getInventory$0(Lnet/minecraft/world/inventory/Slot;)Lnet/minecraft/world/item/ItemStack;", e1, null); throw e1; } })
                    .filter(stack -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$getInventory$1(Lnet/minecraft/world/item/ItemStack;)Z"); try { return !stack.isEmpty(); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$getInventory$1(Lnet/minecraft/world/item/ItemStack;)Z", e1, null); throw e1; } })
                    .map(EmiStack::of)
                    .toList());
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#getInventory(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Ldev/emi/emi/api/recipe/EmiPlayerInventory;", e, null); throw e; }
    }

    /**
     * Empty unless the recipe belongs to EMI's vanilla crafting category and has an id, since the
     * lookup below is done by that id.
     */
    private Optional<RecipeHolder<CraftingRecipe>> registered(EmiRecipe recipe) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#registered(Ldev/emi/emi/api/recipe/EmiRecipe;)Ljava/util/Optional;");
        try {
            if (recipe.getCategory() != VanillaEmiRecipeCategories.CRAFTING || recipe.getId() == null) return Optional.empty();
            Minecraft mc = Minecraft.getInstance();
            // There is no level outside a world, so no recipe can be resolved and every recipe is
            // reported as unsupported.
            if (mc.level == null) return Optional.empty();
            Optional<RecipeHolder<?>> holder = mc.level.getRecipeManager().byKey(recipe.getId());
            // Keeps only crafting recipes, then rewraps the holder with the same id and a narrowed
            // type, so callers get a typed RecipeHolder instead of a wildcard.
            return holder.filter(r -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$registered$2(Lnet/minecraft/world/item/crafting/RecipeHolder;)Z"); try { return r.value() instanceof CraftingRecipe; } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$registered$2(Lnet/minecraft/world/item/crafting/RecipeHolder;)Z", e1, null); throw e1; } })
                    .map(r -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$registered$3(Lnet/minecraft/world/item/crafting/RecipeHolder;)Lnet/minecraft/world/item/crafting/RecipeHolder;"); try { return new RecipeHolder<>(r.id(), (CraftingRecipe) r.value()); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$registered$3(Lnet/minecraft/world/item/crafting/RecipeHolder;)Lnet/minecraft/world/item/crafting/RecipeHolder;", e1, null); throw e1; } });
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#registered(Ldev/emi/emi/api/recipe/EmiRecipe;)Ljava/util/Optional;", e, null); throw e; }
    }

    /** Flattens every displayed input alternative of the recipe into non-empty item stacks. */
    private List<ItemStack> displayed(EmiRecipe recipe) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#displayed(Ldev/emi/emi/api/recipe/EmiRecipe;)Ljava/util/List;");
        try {
            // Alternatives from all inputs are merged into one flat list in input order, so a
            // position in the list does not match a grid slot; CraftingTemplates.grid receives
            // this list as it is.
            return recipe.getInputs().stream()
                    .flatMap(ingredient -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$4(Ldev/emi/emi/api/stack/EmiIngredient;)Ljava/util/stream/Stream;"); try { return ingredient.getEmiStacks().stream(); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$4(Ldev/emi/emi/api/stack/EmiIngredient;)Ljava/util/stream/Stream;", e1, null); throw e1; } })
                    .map(emiStack -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$5(Ldev/emi/emi/api/stack/EmiStack;)Lnet/minecraft/world/item/ItemStack;"); try { return emiStack.getItemStack(); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$5(Ldev/emi/emi/api/stack/EmiStack;)Lnet/minecraft/world/item/ItemStack;", e1, null); throw e1; } })
                    .filter(stack -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$6(Lnet/minecraft/world/item/ItemStack;)Z"); try { return !stack.isEmpty(); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$displayed$6(Lnet/minecraft/world/item/ItemStack;)Z", e1, null); throw e1; } })
                    .toList();
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#displayed(Ldev/emi/emi/api/recipe/EmiRecipe;)Ljava/util/List;", e, null); throw e; }
    }

    /**
     * Support depends only on whether the recipe resolves, not on what the player holds; canCraft
     * performs that check.
     */
    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#supportsRecipe(Ldev/emi/emi/api/recipe/EmiRecipe;)Z");
        try {
            return registered(recipe).isPresent();
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#supportsRecipe(Ldev/emi/emi/api/recipe/EmiRecipe;)Z", e, null); throw e; }
    }

    /**
     * Gives the same answer as supportsRecipe for every recipe.
     */
    @Override
    public boolean alwaysDisplaySupport(EmiRecipe recipe) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#alwaysDisplaySupport(Ldev/emi/emi/api/recipe/EmiRecipe;)Z");
        try {
            return supportsRecipe(recipe);
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#alwaysDisplaySupport(Ldev/emi/emi/api/recipe/EmiRecipe;)Z", e, null); throw e; }
    }

    /**
     * The craft context is not read here; the recipe counts as craftable exactly when a grid can
     * be built for the local player, the same check craft repeats before sending.
     */
    @Override
    public boolean canCraft(EmiRecipe recipe, EmiCraftContext<CrafterMenu> context) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#canCraft(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z");
        try {
            return registered(recipe)
                    .flatMap(r -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$canCraft$7(Ldev/emi/emi/api/recipe/EmiRecipe;Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;"); try { return CraftingTemplates.grid(r, Minecraft.getInstance().player, displayed(recipe)); } catch (Throwable e1) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#lambda$canCraft$7(Ldev/emi/emi/api/recipe/EmiRecipe;Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;", e1, null); throw e1; } })
                    .isPresent();
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#canCraft(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z", e, null); throw e; }
    }

    /**
     * Steps run in order: resolve the recipe, build the grid, send it, then switch screens; each
     * failed step returns false before anything is sent.
     */
    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<CrafterMenu> context) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#craft(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z");
        try {
            Optional<RecipeHolder<CraftingRecipe>> holder = registered(recipe);
            if (holder.isEmpty()) return false;
            LocalPlayer player = Minecraft.getInstance().player;
            Optional<List<ItemStack>> grid = CraftingTemplates.grid(holder.get(), player, displayed(recipe));
            if (grid.isEmpty()) return false;
            // The grid is sent to the screen's menu together with the recipe holder and the
            // player.
            CraftingTemplates.send(context.getScreenHandler(), holder.get(), player, grid.get());
            // Puts the crafter screen from the context back on display after the transfer,
            // replacing EMI's recipe view.
            Minecraft.getInstance().setScreen(context.getScreen());
            return true;
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.CrafterRecipeHandler#craft(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z", e, null); throw e; }
    }
}
