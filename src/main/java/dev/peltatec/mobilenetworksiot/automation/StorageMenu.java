/*
 * Server-side menu for a storage hub. It holds the player's 36 inventory slots, a 3x3 crafting
 * grid with its result, and a synced computer-control flag. Shift-clicks from the inventory
 * deposit into the hub through AutomationRuntime. Grid buttons empty the grid into the inventory
 * or into storage, and importRecipe refills the grid from storage. On the client most overrides
 * return early and leave the decision to the server. stillValid is checked again before each
 * shift-click and button press, so a session that loses its hub, tablet, phone, terminal or signal
 * stops moving items.
 */
package dev.peltatec.mobilenetworksiot.automation;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public final class StorageMenu extends AbstractContainerMenu {
    /**
     * Copy of the opening data, kept for stillValid's terminal and tablet checks; because it is a
     * copy, later edits to the caller's tag do not reach this menu.
     */
    public final CompoundTag initial;
    /**
     * Device id read from data.device.id; each server-side check looks up the live record again by
     * this id instead of keeping the record.
     */
    public final UUID hub;
    /**
     * True when the opening data carries a token UUID. Such a session is checked with
     * IoTNetwork.canConfigure instead of the signal or terminal rules, and it is the only kind
     * that may toggle computer control.
     */
    public final boolean local;
    private final Player player;
    /**
     * Crafting grid owned by this menu, so edits to it call slotsChanged; its items belong to the
     * player and are handed back on close.
     */
    public final CraftingContainer grid = new TransientCraftingContainer(this, 3, 3);
    /**
     * Holds the single crafted output shown in slot 36; slotsChanged is the only place here that
     * sets it.
     */
    private final ResultContainer result = new ResultContainer();
    /** 1 while the hub allows computer control; StorageHubScreen shows it on its toggle. */
    public final DataSlot computerControl = addDataSlot(DataSlot.standalone());

    /**
     * Slots must be added in this order, because every index check below assumes inventory 0–35,
     * result 36 and grid 37–45.
     */
    public StorageMenu(int id, Inventory inventory, CompoundTag data) { super(IoTAddon.STORAGE_MENU.get(), id); this.initial = data.copy(); this.player = inventory.player; this.hub = data.getCompound("device").getUUID("id"); this.local = data.hasUUID("token"); 
        // Main inventory rows: container indices 9–35 become menu slots 0–26 on an 18-pixel grid.
        // For example, i = 10 is inventory index 19 at x 154, y 200.
        for (int i = 0; i < 27; i++) addSlot(inventorySlot(inventory, 9 + i, 136 + i % 9 * 18, 182 + i / 9 * 18));
        // Hotbar container indices 0–8 become menu slots 27–35, on the row at y 240.
        for (int i = 0; i < 9; i++) addSlot(inventorySlot(inventory, i, 136 + i * 18, 240));
        // The result is menu slot 36; ResultSlot consumes the grid ingredients when its item is
        // taken.
        addSlot(new ResultSlot(player, grid, result, 0, 103, 199));
        // Grid cells become slots 37–45, row by row; cell i sits at column i % 3 and row i / 3.
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 24 + i % 3 * 18, 181 + i / 3 * 18));
        // Server only: seeds the flag from the stored record so the client toggle starts correct.
        // With no record, the flag keeps its initial value.
        if (player instanceof ServerPlayer server && DeviceStore.get(server.getServer()).find(hub) instanceof DeviceRecord live) computerControl.set(live.machine.getBoolean("computerControl") ? 1 : 0); }

    /**
     * Recomputes the craft on the server each time a container reports a change. The result stays
     * empty when no recipe matches, when the result container rejects the recipe for this player,
     * or when the item's feature is disabled. setRemoteSlot marks slot 36 as already synced, and
     * the packet sends it at once with a new state id.
     */
    @Override public void slotsChanged(Container container) { if (!(player instanceof ServerPlayer server)) return; var input = grid.asCraftInput(); var recipe = server.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, server.level()); ItemStack stack = ItemStack.EMPTY; if (recipe.isPresent() && result.setRecipeUsed(server.level(), server, recipe.get())) stack = recipe.get().value().assemble(input, server.registryAccess()); if (!stack.isItemEnabled(server.level().enabledFeatures())) stack = ItemStack.EMPTY; result.setItem(0, stack); setRemoteSlot(36, stack); server.connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), 36, stack)); }
    /**
     * On the server, grid contents go back to the player when the menu closes, so closing the menu
     * does not lose ingredients.
     */
    @Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide) clearContainer(player, grid); }
    /**
     * Double-click gathering may not pull from the crafting result, which would craft without the
     * player taking it on purpose.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.container != result && super.canTakeItemForPickAll(stack, slot); }
    /**
     * Item templates keyed by a random string. Insertion order makes the oldest entry the first
     * one evicted.
     */
    private final LinkedHashMap<String, ItemStack> variants = new LinkedHashMap<>();
    /**
     * Reuses the key of an entry with the same item and components, whatever the count. Otherwise
     * it evicts the oldest entries until fewer than 256 remain and stores a one-item copy, so
     * later changes to the caller's stack do not alter it.
     */
    public String rememberVariant(ItemStack stack) { for (var entry : variants.entrySet()) if (ItemStack.isSameItemSameComponents(entry.getValue(), stack)) return entry.getKey(); while (variants.size() >= 256) variants.remove(variants.keySet().iterator().next()); var key = UUID.randomUUID().toString(); variants.put(key, stack.copyWithCount(1)); return key; }
    /**
     * Unknown keys give EMPTY; known keys give a copy, so the caller cannot change the stored
     * template.
     */
    public ItemStack variant(String key) { var variant = variants.get(key); return variant == null ? ItemStack.EMPTY : variant.copy(); }
    /**
     * Player slot that refuses pickup only when it is the selected hotbar slot and holds a phone,
     * screwdriver or storage tablet. Main-inventory slots use container indices 9–35, so they
     * never match the selected index.
     */
    private Slot inventorySlot(Inventory inv, int index, int x, int y) { return new Slot(inv, index, x, y) { @Override public boolean mayPickup(Player player) { var stack = getItem(); return getContainerSlot() != inv.selected || (!stack.is(MobileNetworks.MOBILE_PHONE.get()) && !stack.is(MobileNetworks.SCREWDRIVER.get()) && !stack.is(IoTAddon.STORAGE_TABLET.get())); } }; }
    /**
     * Clients always pass. On the server the hub must exist, belong to this player, be enabled and
     * be installed. A terminal session needs its terminal still valid (IoTNetwork.terminalValid). Other
     * remote sessions also need a tablet in either hand, or an online phone when not opened by tablet,
     * plus a connected signal to the hub's position.
     */
    @Override public boolean stillValid(Player player) { if (!(player instanceof ServerPlayer server)) return true; var live = DeviceStore.get(server.getServer()).find(hub); if (live == null || !live.owner.equals(server.getUUID()) || !live.enabled || !IoTNetwork.installed(IoTNetwork.level(server, live), live)) return false; if (local) return IoTNetwork.canConfigure(server, live, IoTNetwork.level(server, live)); if (initial.hasUUID("terminal")) return IoTNetwork.terminalValid(server, initial.getUUID("terminal"), hub); var tablet = initial.getBoolean("tablet"); return (tablet ? server.getMainHandItem().is(IoTAddon.STORAGE_TABLET.get()) || server.getOffhandItem().is(IoTAddon.STORAGE_TABLET.get()) : MobileNetworkBridge.phoneOnline(server)) && MobileNetworkBridge.signal(server, IoTNetwork.level(server, live), live.position, MobileNetworkBridge.inheritedNetwork(server)).connected(); }
    /**
     * Out-of-range indexes, slots that refuse pickup and invalid sessions are rejected first.
     * Shift-clicking the result crafts into the inventory, filling from the hotbar end, runs the
     * crafting callbacks and drops any leftover. A grid cell moves to the inventory and the result
     * is recomputed. An inventory stack is offered whole to AutomationRuntime.depositStack, and a
     * non-positive accepted count means nothing moved. A successful move returns a copy of the
     * slot as it was before.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { if (!(player instanceof ServerPlayer server) || index < 0 || index >= slots.size() || !slots.get(index).mayPickup(server) || !stillValid(server)) return ItemStack.EMPTY; var device = DeviceStore.get(server.getServer()).find(hub); var slot = slots.get(index); var before = slot.getItem().copy(); if (index >= 36) { var stack = slot.getItem(); if (index == 36) { if (!moveItemStackTo(stack, 0, 36, true)) return ItemStack.EMPTY; slot.onQuickCraft(stack, before); slot.onTake(server, stack); if (!stack.isEmpty()) player.drop(stack, false); } else { if (!moveItemStackTo(stack, 0, 36, false)) return ItemStack.EMPTY; slot.setChanged(); slotsChanged(grid); } return before; } int accepted = AutomationRuntime.depositStack(server, device, slot.getItem(), slot.getItem().getCount()); if (accepted <= 0) return ItemStack.EMPTY; slot.setChanged(); return before; }
    /**
     * 0 moves the grid into the player's inventory, 1 into the hub's storage; 2 toggles the hub's
     * computer control, for a local session only.
     */
    @Override public boolean clickMenuButton(Player player, int id) { if (!(player instanceof ServerPlayer server) || !stillValid(server)) return false; var store = DeviceStore.get(server.getServer()); var device = store.find(hub); if (id == 2) { if (!local) return false; device.machine.putBoolean("computerControl", computerControl.get() == 0); computerControl.set(computerControl.get() == 0 ? 1 : 0); store.setDirty(); return true; } if (id != 0 && id != 1) return false; for (int i = 37; i < 46; i++) { var stack = slots.get(i).getItem(); if (id == 0) moveItemStackTo(stack, 0, 36, false); else AutomationRuntime.depositStack(server, device, stack, stack.getCount()); slots.get(i).setChanged(); } slotsChanged(grid); return true; }
    /**
     * Returns the grid to storage, then fills each slot of the 9-entry pattern with one matching
     * item taken from storage. Slots that could not be emptied keep their items.
     */
    public void importRecipe(ServerPlayer player, CompoundTag data) { var device = DeviceStore.get(player.getServer()).find(hub); var pattern = data.getList("pattern", Tag.TAG_COMPOUND); if (device == null || pattern.size() != 9) return; clickMenuButton(player, 1); for (int i = 0; i < 9; i++) { var want = ItemStack.parseOptional(player.registryAccess(), pattern.getCompound(i)); if (want.isEmpty() || !grid.getItem(i).isEmpty()) continue; grid.setItem(i, AutomationRuntime.takeMatching(player, device, stack -> ItemStack.isSameItemSameComponents(stack, want), 1)); } broadcastChanges(); }
}
