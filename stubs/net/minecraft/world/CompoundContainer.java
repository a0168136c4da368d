// Stand-in for Minecraft's CompoundContainer (net.minecraft.world): two containers seen as one (double chests).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return container1.isEmpty() && container2.isEmpty();
    }

    public boolean contains(Container container) {
        return container1 == container || container2 == container;
    }

    private boolean first(int slot) {
        return slot < container1.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return first(slot) ? container1.getItem(slot) : container2.getItem(slot - container1.getContainerSize());
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return first(slot) ? container1.removeItem(slot, amount)
                : container2.removeItem(slot - container1.getContainerSize(), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return first(slot) ? container1.removeItemNoUpdate(slot)
                : container2.removeItemNoUpdate(slot - container1.getContainerSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (first(slot)) {
            container1.setItem(slot, stack);
        } else {
            container2.setItem(slot - container1.getContainerSize(), stack);
        }
    }

    @Override
    public int getMaxStackSize() {
        return container1.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return container1.stillValid(player) && container2.stillValid(player);
    }

    @Override
    public void startOpen(Player player) {
        container1.startOpen(player);
        container2.startOpen(player);
    }

    @Override
    public void stopOpen(Player player) {
        container1.stopOpen(player);
        container2.stopOpen(player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return first(slot) ? container1.canPlaceItem(slot, stack)
                : container2.canPlaceItem(slot - container1.getContainerSize(), stack);
    }

    @Override
    public void clearContent() {
        container1.clearContent();
        container2.clearContent();
    }
}
