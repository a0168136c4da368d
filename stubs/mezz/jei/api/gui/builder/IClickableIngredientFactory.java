// Stand-in for JEI's IClickableIngredientFactory (mezz.jei.api.gui.builder): builds clickable ingredients for GUI handlers.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    IBuilder<ItemStack> createBuilder(ItemStack itemStack);

    <V> IBuilder<V> createBuilder(ITypedIngredient<V> value);

    interface IBuilder<V> {
        Optional<IClickableIngredient<V>> buildWithArea(Rect2i area);

        default Optional<IClickableIngredient<V>> buildWithArea(int x, int y, int width, int height) {
            return buildWithArea(new Rect2i(x, y, width, height));
        }
    }
}
