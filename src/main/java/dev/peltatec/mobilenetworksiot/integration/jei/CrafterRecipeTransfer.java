/*
 * Lets JEI fill the crafter menu from a vanilla crafting recipe. transferRecipe turns the input
 * stacks JEI is showing into a grid through CraftingTemplates.grid. Only when JEI asks for a real
 * transfer is that grid passed to CraftingTemplates.send. The remaining methods tell JEI which
 * menu class, menu type and recipe type this handler covers.
 */
package dev.peltatec.mobilenetworksiot.integration.jei;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.client.CraftingTemplates;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

@DiagnosticsInstrumented
public final class CrafterRecipeTransfer implements IRecipeTransferHandler<CrafterMenu, RecipeHolder<CraftingRecipe>>
{
    /**
     * Builds the error returned when no grid can be derived for a recipe.
     */
    private final IRecipeTransferHandlerHelper helper;

    public CrafterRecipeTransfer(IRecipeTransferHandlerHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public Class<CrafterMenu> getContainerClass()
    {
        return CrafterMenu.class;
    }

    @Override
    public Optional<MenuType<CrafterMenu>> getMenuType()
    {
        return Optional.of(IoTAddon.CRAFTER_MENU.get());
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType()
    {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(
            CrafterMenu menu, RecipeHolder<CraftingRecipe> holder, IRecipeSlotsView slots, Player player,
            boolean maxTransfer, boolean doTransfer)
    {
        // Collects what each input slot view is displaying right now. Slots with no displayed
        // stack are dropped, so the list can be shorter than the number of input slots.
        List<ItemStack> displayed = slots.getSlotViews(RecipeIngredientRole.INPUT).stream()
                .flatMap(s -> s.getDisplayedItemStack().stream())
                .toList();
        Optional<List<ItemStack>> grid = CraftingTemplates.grid(holder, player, displayed);
        // An empty result means the recipe cannot be laid out on the grid. JEI shows the returned
        // error as a tooltip and does not transfer.
        if (grid.isEmpty())
        {
            return helper.createUserErrorWithTooltip(
                    Component.translatable("iot.crafter.jei_unsupported"));
        }
        // JEI also calls this with doTransfer false just to check the recipe, so the grid is sent
        // only when the flag is true.
        if (doTransfer)
        {
            CraftingTemplates.send(menu, holder, player, grid.get());
        }
        // Null tells JEI the transfer is allowed.
        return null;
    }
}
