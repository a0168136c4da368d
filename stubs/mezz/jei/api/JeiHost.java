// Stand-in for JEI's internal plugin loader (mezz.jei.library): runs plugins' registration callbacks and keeps what they register.
package mezz.jei.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * {@code JeiHost.load(plugins...)} calls, for each plugin in order, registerRecipes,
 * registerRecipeCatalysts, registerRecipeTransferHandlers, registerGuiHandlers and then
 * onRuntimeAvailable; {@link #unload()} calls onRuntimeUnavailable. Registrations are kept in the
 * public lists/maps below; {@link #helper} and {@link #factory} are what JEI hands to handlers.
 */
public final class JeiHost implements IRecipeRegistration, IRecipeCatalystRegistration, IRecipeTransferRegistration,
        IGuiHandlerRegistration, IJeiRuntime {
    public record Catalyst(ItemStack stack, List<RecipeType<?>> types) {}
    public record Info(ItemStack stack, List<Component> lines) {}
    public record Transfer(IRecipeTransferHandler<?, ?> handler, RecipeType<?> type) {}
    public record ClickArea(Class<?> screen, int x, int y, int width, int height, List<RecipeType<?>> types) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
    /** The error createUserErrorWithTooltip returns. */
    public record UserError(Component tooltip) implements IRecipeTransferError {
        @Override public Type getType() { return Type.USER_FACING; }
    }
    public record Typed<T>(T getIngredient) implements ITypedIngredient<T> {}
    public record Clickable<T>(ITypedIngredient<T> getTypedIngredient, Rect2i getArea) implements IClickableIngredient<T> {}

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final List<Info> infos = new ArrayList<>();
    public final List<Catalyst> catalysts = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final Map<Class<?>, IScreenHandler<?>> screenHandlers = new LinkedHashMap<>();
    public final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> containerHandlers = new LinkedHashMap<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();

    public final IRecipeTransferHandlerHelper helper = UserError::new;
    public final IClickableIngredientFactory factory = new IClickableIngredientFactory() {
        @Override public IBuilder<ItemStack> createBuilder(ItemStack stack) { return createBuilder(new Typed<>(stack)); }
        @Override public <V> IBuilder<V> createBuilder(ITypedIngredient<V> value) {
            return area -> Optional.of(new Clickable<>(value, area));
        }
    };

    public static JeiHost load(IModPlugin... plugins) {
        JeiHost host = new JeiHost();
        // Each plugin runs all four registration callbacks before the next plugin starts, unlike
        // JEI, which calls one callback on every plugin before it moves on to the next callback.
        for (IModPlugin plugin : plugins) {
            host.plugins.add(plugin);
            plugin.registerRecipes(host);
            plugin.registerRecipeCatalysts(host);
            plugin.registerRecipeTransferHandlers(host);
            plugin.registerGuiHandlers(host);
        }
        for (IModPlugin plugin : plugins) plugin.onRuntimeAvailable(host);
        return host;
    }

    /** Transfer handlers registered for the recipe type whose container class accepts the menu. */
    public List<IRecipeTransferHandler<?, ?>> transferHandlers(AbstractContainerMenu menu, RecipeType<?> type) {
        return transfers.stream().filter(t -> t.type().equals(type) && t.handler().getContainerClass().isInstance(menu))
                .<IRecipeTransferHandler<?, ?>>map(Transfer::handler).toList();
    }

    @Override public void addItemStackInfo(ItemStack ingredient, Component... lines) {
        infos.add(new Info(ingredient, List.of(lines)));
    }

    @Override public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... types) {
        catalysts.add(new Catalyst(ingredient, List.of(types)));
    }

    @Override public IRecipeTransferHandlerHelper getTransferHelper() {
        return helper;
    }

    @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
            RecipeType<R> type) {
        transfers.add(new Transfer(handler, type));
    }

    @Override public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> handler) {
        containerHandlers.put(guiClass, handler);
    }

    @Override public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
        screenHandlers.put(guiClass, handler);
    }

    @Override public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    @Override public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> guiClass, int x, int y,
            int width, int height, RecipeType<?>... types) {
        clickAreas.add(new ClickArea(guiClass, x, y, width, height, List.of(types)));
    }

    /** The handler registered for the screen's class or its nearest superclass, as JEI looks it up. */
    @SuppressWarnings("unchecked")
    public static <H> H handlerFor(Map<Class<?>, ? extends H> handlers, Screen screen) {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            H handler = handlers.get(type);
            if (handler != null) return handler;
        }
        return null;
    }
}
