/*
 * Plugs the IoT screens and items into JEI. It marks four items as crafting catalysts, adds info
 * pages for the charger and crafter, and registers two crafting transfer handlers. It also tells
 * JEI which area each screen uses, where the stack under the mouse is, and where filter-slot drop
 * targets and recipe click areas lie. JEI fills the two public static fields through its
 * callbacks, so other client code can read the catalyst flag and the live runtime.
 */
package dev.peltatec.mobilenetworksiot.integration.jei;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.client.CrafterScreen;
import dev.peltatec.mobilenetworksiot.client.DroneControlScreen;
import dev.peltatec.mobilenetworksiot.client.ItemPortScreen;
import dev.peltatec.mobilenetworksiot.client.PhoneStyleScreen;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * JEI integration: crafting catalysts, info pages, recipe transfer handlers and GUI handlers
 * for the IoT screens.
 */
@JeiPlugin
@DiagnosticsInstrumented
public final class IoTJeiPlugin implements IModPlugin {
    /** Set once the recipe catalysts have been registered. */
    public static boolean registered;
    /** Current JEI runtime, or null while JEI is unavailable. */
    public static IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        // JEI keys this plugin by this namespace and path pair.
        return ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "recipes");
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Show these items as catalysts for crafting recipes.
        for (Item item : List.of(IoTAddon.STORAGE_ITEM.get(), IoTAddon.STORAGE_TERMINAL_ITEM.get(),
                IoTAddon.CRAFTER_ITEM.get(), IoTAddon.STORAGE_TABLET.get())) {
            // Each of the four items is shown in JEI's vanilla crafting category as a place where
            // those recipes can be made.
            registration.addRecipeCatalyst(new ItemStack(item), RecipeTypes.CRAFTING);
        }
        // This is set only after all four catalysts are added, so it stays false if any item
        // lookup throws first.
        registered = true;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Readers of this field must check for null, because it is null until JEI starts and again
        // after it shuts down.
        runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Info pages for the charger and the crafter.
        registration.addItemStackInfo(new ItemStack(IoTAddon.CHARGER_ITEM.get()),
                Component.translatable("iot.compat.charger_info"));
        registration.addItemStackInfo(new ItemStack(IoTAddon.CRAFTER_ITEM.get()),
                Component.translatable("iot.compat.crafter_info"));
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // Crafting recipe transfer into the crafter and into the storage crafting grid.
        registration.addRecipeTransferHandler(new CrafterRecipeTransfer(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);
        // Both handlers target the same crafting type, and each is built on its own over the
        // shared transfer helper.
        registration.addRecipeTransferHandler(new StorageRecipeTransfer(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Registers a screen handler keyed on the PhoneStyleScreen base class.
        phone(registration, PhoneStyleScreen.class);

        // Ghost ingredient targets for the item port's filter slots.
        registration.addGhostIngredientHandler(ItemPortScreen.class, new IGhostIngredientHandler<>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(ItemPortScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
                // An ingredient that carries no item stack gets no targets, so only items can be
                // dropped onto the filter.
                if (ingredient.getItemStack().isEmpty()) return java.util.List.of();
                var out = new ArrayList<Target<I>>();
                // One target is made for each filter slot index from 0 to 53, and each target's
                // area comes from the screen.
                for (int i = 0; i < 54; i++) {
                    // The anonymous Target captures this copy because the loop counter itself
                    // changes on each pass and cannot be captured.
                    final int slot = i;
                    out.add(new Target<I>() {
                        @Override public Rect2i getArea() { return screen.jeiFilterArea(slot); }
                        @Override @SuppressWarnings("unchecked")
                        public void accept(I ing) {
                            // Only ItemStack ingredients are written into the slot; any other type
                            // is ignored.
                            if (ing instanceof ItemStack s) screen.jeiGhost(slot, s);
                        }
                    });
                }
                return out;
            }
            // No work is needed once a drag ends.
            @Override public void onComplete() {}
        });

        // Lets JEI look up the stack under the mouse in the storage hub.
        registration.addGuiContainerHandler(StorageHubScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, StorageHubScreen screen, double mx, double my) {
                // The screen returns an empty stack when no item sits under the cursor, and that
                // case becomes an empty Optional.
                ItemStack s = screen.jeiItemAt(mx, my);
                if (s.isEmpty()) return Optional.empty();
                // The clickable area is a 1x1 box at the truncated cursor position; for example,
                // (40.7, 12.2) becomes a box at (40, 12).
                return factory.createBuilder(s).buildWithArea((int) mx, (int) my, 1, 1);
            }
        });

        // Clickable areas that open JEI's crafting recipes.
        registration.addRecipeClickArea(CrafterScreen.class, 116, 47, 25, 27, RecipeTypes.CRAFTING);
        // The arguments are x, y, width and height. For example, the crafter's area covers x from
        // 116 to 140 and y from 47 to 73.
        registration.addRecipeClickArea(StorageHubScreen.class, 84, 193, 18, 26, RecipeTypes.CRAFTING);
    }

    private static <T extends PhoneStyleScreen> void phone(IGuiHandlerRegistration registration,
                                                            Class<T> type) {
        registration.addGuiScreenHandler(type, new IScreenHandler<T>() {
            @Override
            public IGuiProperties apply(T screen) {
                // Drone control screens get no JEI gui properties.
                if (screen instanceof DroneControlScreen) {
                    // Returning null gives JEI no GUI bounds for a drone control screen.
                    return null;
                }
                Rect2i rect = screen.jeiBounds();
                var win = Minecraft.getInstance().getWindow();
                // JEI receives the rectangle the screen reports as its GUI, plus the window size
                // in GUI-scaled units, so its overlay can avoid that area.
                return new Properties(
                        screen.getClass(),
                        rect.getX(),
                        rect.getY(),
                        rect.getWidth(),
                        rect.getHeight(),
                        win.getGuiScaledWidth(),
                        win.getGuiScaledHeight());
            }

            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, T screen, double mouseX, double mouseY) {
                // Among phone-style screens, only an ItemPortScreen reports a stack under the
                // mouse; every other one reports nothing.
                if (screen instanceof ItemPortScreen ps) {
                    ItemStack s = ps.jeiItemAt(mouseX, mouseY);
                    if (!s.isEmpty()) {
                        return factory.createBuilder(s).buildWithArea((int) mouseX, (int) mouseY, 1, 1);
                    }
                }
                return Optional.empty();
            }
        });
    }

    /**
     * Holds the bounds taken when apply runs, so a later window resize is seen only on the next
     * apply call. Each accessor returns its component unchanged.
     */
    @DiagnosticsInstrumented
    private record Properties(
            Class<? extends net.minecraft.client.gui.screens.Screen> screenClass,
            int guiLeft,
            int guiTop,
            int guiXSize,
            int guiYSize,
            int screenWidth,
            int screenHeight
    ) implements IGuiProperties {
        @Override
        public Class<? extends net.minecraft.client.gui.screens.Screen> screenClass() {
            return screenClass;
        }

        @Override
        public int guiLeft() {
            return guiLeft;
        }

        @Override
        public int guiTop() {
            return guiTop;
        }

        @Override
        public int guiXSize() {
            return guiXSize;
        }

        @Override
        public int guiYSize() {
            return guiYSize;
        }

        @Override
        public int screenWidth() {
            return screenWidth;
        }

        @Override
        public int screenHeight() {
            return screenHeight;
        }
    }
}
