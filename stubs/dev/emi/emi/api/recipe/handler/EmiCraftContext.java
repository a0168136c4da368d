// Stand-in for EMI's EmiCraftContext (dev.emi.emi.api.recipe.handler): the screen, inventory and amount of a craft request.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class EmiCraftContext<T extends AbstractContainerMenu> {
    private final AbstractContainerScreen<T> screen;
    private final EmiPlayerInventory inventory;
    private final Type type;
    private final int amount;

    public EmiCraftContext(AbstractContainerScreen<T> screen, EmiPlayerInventory inventory, Type type, int amount) {
        this.screen = screen;
        this.inventory = inventory;
        this.type = type;
        this.amount = amount;
    }

    public AbstractContainerScreen<T> getScreen() {
        return screen;
    }

    public T getScreenHandler() {
        return screen.getMenu();
    }

    public EmiPlayerInventory getInventory() {
        return inventory;
    }

    public Type getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public enum Type { FILL_BUTTON, CRAFTABLE }
}
