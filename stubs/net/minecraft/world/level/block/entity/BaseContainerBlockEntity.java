// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity that is a fixed-size item container with an optional lock and custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider, Nameable {
    private NonNullList<ItemStack> items;
    private String lockKey = "";
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    protected NonNullList<ItemStack> getItems() { return items; }

    protected abstract Component getDefaultName();

    /** Vanilla container menus are not stood in: no menu is created. */
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return null; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        lockKey = tag.getString("Lock");
        // The name is read as literal text, not parsed as a JSON text component as Minecraft does.
        // It is saved back as the plain string.
        name = tag.contains("CustomName", 8) ? Component.literal(tag.getString("CustomName")) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        if (!lockKey.isEmpty()) tag.putString("Lock", lockKey);
        if (name != null) tag.putString("CustomName", name.getString());
    }

    public boolean canOpen(Player player) { return canUnlock(player, lockKey, getDisplayName()); }

    public static boolean canUnlock(Player player, String lockKey, Component displayName) {
        // Unlike Minecraft, a refused player gets no locked-container message or sound here; the
        // caller only receives false.
        if (player.isSpectator() || lockKey.isEmpty()) return true;
        ItemStack held = player.getMainHandItem();
        Component heldName = held.get(DataComponents.CUSTOM_NAME);
        return heldName != null && lockKey.equals(heldName.getString());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    @Override
    public Component getName() { return name != null ? name : getDefaultName(); }

    @Override
    public Component getDisplayName() { return getName(); }

    @Override
    public Component getCustomName() { return name; }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64;
    }

    @Override
    public void clearContent() { items.clear(); }
}
