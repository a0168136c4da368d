/*
 * Lets JEI push a vanilla crafting recipe into the storage menu. As in the crafter handler,
 * transferRecipe derives a grid from the displayed inputs through CraftingTemplates.grid. On a
 * real transfer it packs the open menu's container id, the recipe id and that grid into a tag. It
 * then sends the tag as a storageRecipe request addressed to the menu's hub.
 */
package dev.peltatec.mobilenetworksiot.integration.jei;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.client.CraftingTemplates;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI recipe transfer handler for the storage menu: sends the recipe and its grid pattern
 * to the menu's hub.
 */
@DiagnosticsInstrumented
public final class StorageRecipeTransfer implements IRecipeTransferHandler<StorageMenu, RecipeHolder<CraftingRecipe>>
{
    private final IRecipeTransferHandlerHelper helper;

    public StorageRecipeTransfer(IRecipeTransferHandlerHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public Class<StorageMenu> getContainerClass()
    {
        return StorageMenu.class;
    }

    @Override
    public Optional<MenuType<StorageMenu>> getMenuType()
    {
        return Optional.of(IoTAddon.STORAGE_MENU.get());
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType()
    {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(
            StorageMenu menu, RecipeHolder<CraftingRecipe> holder, IRecipeSlotsView slots, Player player,
            boolean maxTransfer, boolean doTransfer)
    {
        // Only slots that are actually showing a stack contribute, and they keep their slot-view
        // order.
        List<ItemStack> displayed = slots.getSlotViews(RecipeIngredientRole.INPUT).stream()
                .flatMap(slot -> slot.getDisplayedItemStack().stream())
                .toList();
        Optional<List<ItemStack>> grid = CraftingTemplates.grid(holder, player, displayed);
        // Reuses the crafter's translation key for the unsupported-recipe tooltip.
        if (grid.isEmpty())
        {
            return helper.createUserErrorWithTooltip(
                    Component.translatable("iot.crafter.jei_unsupported"));
        }
        // Nothing is sent during JEI's validation calls, where doTransfer is false.
        if (doTransfer)
        {
            CompoundTag data = new CompoundTag();
            // Identifies which open menu the request belongs to.
            data.putInt("menu", menu.containerId);
            data.putString("recipe", holder.id().toString());
            ListTag pattern = new ListTag();
            // Empty cells become empty compound tags instead of being skipped, so the pattern
            // holds one tag per entry of the grid list. Each tag keeps its position; a grid with
            // two filled cells out of nine still yields nine tags.
            grid.get().forEach(stack -> pattern.add(
                    stack.isEmpty() ? new CompoundTag() : stack.save(player.registryAccess())));
            data.put("pattern", pattern);
            // From this handler's side the request is not awaited. The null below reports success
            // whatever the hub does with the pattern.
            IoTNetwork.request("storageRecipe", menu.hub, data);
        }
        return null;
    }
}
