// Stand-in for JEI's IGuiContainerHandler (mezz.jei.api.gui.handlers): extra JEI lookups for a container screen.
package mezz.jei.api.gui.handlers;

import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory factory, T containerScreen, double mouseX, double mouseY) {
        return Optional.empty();
    }
}
