// Stand-in for JEI's IScreenHandler (mezz.jei.api.gui.handlers): gives JEI a non-container screen's properties.
package mezz.jei.api.gui.handlers;

import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.screens.Screen;

public interface IScreenHandler<T extends Screen> {
    /** Null means the screen has no gui properties. */
    IGuiProperties apply(T guiScreen);

    default Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory factory, T screen, double mouseX, double mouseY) {
        return Optional.empty();
    }
}
