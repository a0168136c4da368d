/*
 * Tests the add-on's recipe-viewer plugins by loading them into test JEI and EMI hosts and
 * checking what they register, then using their handlers on real menus. table registers a shaped
 * 2x2 recipe of four oak logs that makes a chest, on both the server and the client. open puts the
 * owner beside a block with a screwdriver in hand and opens the block's screen. The JEI test fills
 * the storage hub's crafting grid from a chest and sets an item port filter by ghost drag. The EMI
 * test fills the crafter's pattern, and a JEI transfer of a recipe too wide for the grid is
 * refused.
 */
package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.emi.emi.api.EmiHost;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.client.CrafterScreen;
import dev.peltatec.mobilenetworksiot.client.ItemPortScreen;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.integration.emi.IoTEmiPlugin;
import dev.peltatec.mobilenetworksiot.integration.jei.IoTJeiPlugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.JeiHost;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeViewersTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /**
     * The record's components have the same names as IRecipeSlotView's methods, so its accessors
     * implement them.
     */
    record View(RecipeIngredientRole getRole, Optional<ItemStack> getDisplayedItemStack) implements IRecipeSlotView {}

    /** A 2x2 chest recipe from logs, known to the server and (as synced) to the client. */
    static RecipeHolder<CraftingRecipe> table() {
        var planks = Ingredient.of(Items.OAK_LOG);
        // NonNullList.of takes the default element first, then the four ingredients of the 2x2
        // grid in row order.
        var holder = new RecipeHolder<CraftingRecipe>(ResourceLocation.parse("test:table"), new ShapedRecipe("", CraftingBookCategory.MISC, 2, 2,
                NonNullList.of(Ingredient.EMPTY, planks, planks, planks, planks), new ItemStack(Items.CHEST)));
        // The recipe is added to both managers so that server-side transfers and client-side
        // lookups can find it.
        TestHost.server.getRecipeManager().add(holder); Minecraft.getInstance().level.getRecipeManager().add(holder);
        return holder;
    }

    /** The owner opens the block's screen with the screwdriver. */
    static void open(BlockPos pos) {
        // The player stands three and a half blocks along +z from the block, at the same height.
        TestHost.player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(TestHost.player, pos);
    }

    /**
     * Reduces stacks to their items so that grids can be compared; counts are dropped.
     */
    static List<Item> items(List<ItemStack> stacks) { return stacks.stream().map(ItemStack::getItem).toList(); }

    // J32: JEI holds the add-on's catalysts, info pages and handlers; its transfer of a recipe into the storage
    // hub's crafting grid fills the grid from the hub's chests, and a dragged item becomes an item port filter.
    @Test
    void jeiTransfersIntoTheStorageGridAndSetsGhostFilters() {
        var p = TestHost.start(world); TestHost.client();
        var jei = JeiHost.load(new IoTJeiPlugin());
        // The storage terminal is a catalyst for crafting in JEI, though it is not among the EMI
        // workstations in the other test.
        assertEquals(List.of(IoTAddon.STORAGE_ITEM.get(), IoTAddon.STORAGE_TERMINAL_ITEM.get(), IoTAddon.CRAFTER_ITEM.get(), IoTAddon.STORAGE_TABLET.get()),
                jei.catalysts.stream().filter(c -> c.types().contains(RecipeTypes.CRAFTING)).map(c -> c.stack().getItem()).toList());
        // Info pages are told apart by the translation key of their first line.
        assertEquals(List.of("iot.compat.charger_info", "iot.compat.crafter_info"),
                jei.infos.stream().map(i -> ((TranslatableContents) i.lines().get(0).getContents()).getKey()).toList());
        var holder = table();
        BlockPos hub = TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(0, 64, 0));
        TestHost.place(p, IoTAddon.CABLE_ITEM.get(), new BlockPos(1, 64, 0));
        TestHost.level.setBlock(new BlockPos(1, 65, 1), Blocks.CHEST.defaultBlockState(), 3);
        var chest = (Container) TestHost.level.getBlockEntity(new BlockPos(1, 65, 1));
        // Six logs are the hub's stock; the recipe takes four of them.
        chest.setItem(0, new ItemStack(Items.OAK_LOG, 6));
        open(hub);
        var menu = ((StorageHubScreen) Minecraft.getInstance().screen).getMenu();
        @SuppressWarnings("unchecked") var handler = (IRecipeTransferHandler<StorageMenu, RecipeHolder<CraftingRecipe>>) jei.transferHandlers(menu, RecipeTypes.CRAFTING).get(0);
        var slots = List.<IRecipeSlotView>of(new View(RecipeIngredientRole.INPUT, Optional.of(new ItemStack(Items.OAK_LOG))));
        // The two flags are maxTransfer false and doTransfer true; a null result means the
        // transfer succeeded.
        assertNull(handler.transferRecipe(menu, holder, () -> slots, p, false, true));
        // Slots 37 to 45 are the 3x3 grid in row order, so the 2x2 recipe sits in its top-left
        // corner, at positions 0, 1, 3 and 4.
        assertEquals(List.of(Items.OAK_LOG, Items.OAK_LOG, Items.AIR, Items.OAK_LOG, Items.OAK_LOG, Items.AIR, Items.AIR, Items.AIR, Items.AIR),
                items(menu.slots.subList(37, 46).stream().map(s -> s.getItem()).toList()));
        // 6 logs less the 4 placed leaves 2 in the chest.
        assertEquals(2, chest.getItem(0).getCount());
        // Slot 36, before the grid, shows the chest the grid now makes.
        assertEquals(Items.CHEST, menu.slots.get(36).getItem().getItem());

        // An exporter placed on the chest's top, as a player places it against the inventory it serves.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.EXPORTER_ITEM.get()));
        // Using the exporter on the chest's top face places it at (1, 66, 1), which is opened
        // next.
        p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(new BlockPos(1, 65, 1)), Direction.UP, new BlockPos(1, 65, 1), false)));
        open(new BlockPos(1, 66, 1));
        var port = (ItemPortScreen) Minecraft.getInstance().screen;
        @SuppressWarnings("unchecked") var ghost = (IGhostIngredientHandler<ItemPortScreen>) JeiHost.handlerFor(jei.ghostHandlers, port);
        var targets = ghost.getTargetsTyped(port, new JeiHost.Typed<>(new ItemStack(Items.FEATHER, 5)), false);
        // Dragging a stack offers 54 targets.
        assertEquals(54, targets.size());
        targets.get(3).accept(new ItemStack(Items.FEATHER, 5));
        assertEquals(Items.FEATHER, port.getMenu().slots.get(36 + 3).getItem().getItem());
        // Dropping five feathers on target 3 puts a single feather in slot 39, so the filter keeps
        // the item but not the count.
        assertEquals(1, port.getMenu().slots.get(36 + 3).getItem().getCount());
    }

    // J32: EMI lists the add-on's workstations and its crafter handler, whose craft fills the crafter's pattern;
    // JEI's crafter transfer refuses a recipe the 3x3 grid cannot lay out, with its tooltip, and sends nothing.
    @Test
    void emiCraftsIntoTheCrafterAndUnsupportedRecipesAreRefused() {
        var p = TestHost.start(world); TestHost.client();
        var emi = EmiHost.load(new IoTEmiPlugin());
        // EMI lists three workstations here, without the storage terminal JEI has.
        assertEquals(List.of(IoTAddon.STORAGE_ITEM.get(), IoTAddon.CRAFTER_ITEM.get(), IoTAddon.STORAGE_TABLET.get()),
                emi.workstations.get(VanillaEmiRecipeCategories.CRAFTING).stream().map(w -> w.getEmiStacks().get(0).getItemStack().getItem()).toList());
        var holder = table();
        BlockPos crafter = TestHost.place(p, IoTAddon.CRAFTER_ITEM.get(), new BlockPos(0, 64, 0));
        open(crafter);
        var screen = (CrafterScreen) Minecraft.getInstance().screen;
        var handler = emi.handlers(IoTAddon.CRAFTER_MENU.get()).get(0);
        // The inputs list a single log, yet the grid below fills with four, so the layout follows
        // the recipe registered under this id.
        EmiRecipe recipe = new EmiRecipe() {
            @Override public EmiRecipeCategory getCategory() { return VanillaEmiRecipeCategories.CRAFTING; }
            @Override public ResourceLocation getId() { return holder.id(); }
            @Override public List<EmiIngredient> getInputs() { return List.of(EmiStack.of(Items.OAK_LOG)); }
            @Override public List<EmiStack> getOutputs() { return List.of(EmiStack.of(Items.CHEST)); }
        };
        // The player inventory passed in is empty, and the fill still succeeds, since the pattern
        // takes no items.
        assertTrue(handler.craft(recipe, new EmiCraftContext<>(screen, new EmiPlayerInventory(List.of()), EmiCraftContext.Type.FILL_BUTTON, 1)));
        // Crafting keeps the crafter screen open.
        assertEquals(screen, Minecraft.getInstance().screen);
        CrafterMenu menu = screen.getMenu();
        // The crafter's pattern grid is slots 36 to 44, in row order.
        assertEquals(List.of(Items.OAK_LOG, Items.OAK_LOG, Items.AIR, Items.OAK_LOG, Items.OAK_LOG, Items.AIR, Items.AIR, Items.AIR, Items.AIR),
                items(menu.slots.subList(36, 45).stream().map(s -> s.getItem()).toList()));

        var jei = JeiHost.load(new IoTJeiPlugin());
        // A 4x1 recipe is one column wider than the 3x3 grid can hold.
        var wide = new RecipeHolder<CraftingRecipe>(ResourceLocation.parse("test:wide"), new ShapedRecipe("", CraftingBookCategory.MISC, 4, 1,
                NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIRT), Ingredient.of(Items.DIRT), Ingredient.of(Items.DIRT), Ingredient.of(Items.DIRT)), new ItemStack(Items.BRICK)));
        @SuppressWarnings("unchecked") var transfer = (IRecipeTransferHandler<CrafterMenu, RecipeHolder<CraftingRecipe>>) jei.transferHandlers(menu, RecipeTypes.CRAFTING).get(0);
        // No slot views are passed; the result is a user error instead of null.
        var error = (JeiHost.UserError) transfer.transferRecipe(menu, wide, List::of, p, false, true);
        assertEquals("iot.crafter.jei_unsupported", ((TranslatableContents) error.tooltip().getContents()).getKey());
        // The pattern keeps the logs placed by EMI, so the refused transfer changed nothing.
        assertEquals(Items.OAK_LOG, menu.slots.get(36).getItem().getItem());
    }
}
