/*
 * Builds the menu for an item port device, with 36 player inventory slots followed by 54 locked
 * filter slots filled from the device's saved rules. On the server, left or right clicks on a
 * filter and filter imports both go through setMask. setMask rewrites the rule list in the stored
 * device record and marks the store dirty. stillValid is checked again before clicks, quick moves
 * and imports, so input is ignored once the player loses ownership, power or access.
 */
package dev.peltatec.mobilenetworksiot.automation;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class ItemPortMenu extends AbstractContainerMenu {
    public final CompoundTag initial;
    public final UUID deviceId;
    public final boolean local;

    public ItemPortMenu(int id, Inventory inventory, CompoundTag data) {
        super(IoTAddon.PORT_MENU.get(), id);
        initial = data.copy();
        deviceId = data.getCompound("device").getUUID("id");
        // A token in the opening data marks a local session; without one, access is checked
        // through the player's phone signal instead.
        local = data.hasUUID("token");
        // Menu slots 0 to 26 are inventory slots 9 to 35; the hotbar follows as menu slots 27 to
        // 35, and filters start at 36.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(inventorySlot(inventory, 9 + row * 9 + col));
        for (int col = 0; col < 9; col++) addSlot(inventorySlot(inventory, col));
        var filters = new SimpleContainer(54);
        var rules = initial.getCompound("device").getCompound("machine").getList("rules", Tag.TAG_COMPOUND);
        for (int row = 0; row < rules.size(); row++) {
            var rule = rules.getCompound(row);
            // Rules saved without a slot fall back to their row, so row 2 fills filter 2. A saved
            // mask takes priority over the item id, and slots outside 0 to 53 are dropped.
            int slot = rule.contains("slot") ? rule.getInt("slot") : row;
            var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(rule.getString("item")));
            if (slot >= 0 && slot < 54) filters.setItem(slot, rule.contains("mask") ? ItemStack.parseOptional(inventory.player.registryAccess(), rule.getCompound("mask")) : new ItemStack(item));
        }
        for (int row = 0; row < 6; row++) for (int col = 0; col < 9; col++) {
            int slot = row * 9 + col;
            // Filter slots refuse normal pickup and placement, so the only way to change them is
            // through setMask.
            addSlot(new Slot(filters, slot, 0, 0) {
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
    }

    private Slot inventorySlot(Inventory inventory, int index) {
        return new Slot(inventory, index, 0, 0) {
            // the held phone or screwdriver stays in its hotbar slot
            @Override public boolean mayPickup(Player player) {
                var held = getItem();
                return getContainerSlot() != inventory.selected || (!held.is(MobileNetworks.MOBILE_PHONE.get()) && !held.is(MobileNetworks.SCREWDRIVER.get()));
            }
        };
    }

    @Override public boolean stillValid(Player player) {
        // Client-side menus always stay open; only the server has the device record to check.
        if (!(player instanceof ServerPlayer p)) return true;
        var record = DeviceStore.get(p.getServer()).find(deviceId);
        // A missing record, another player's device or a disabled device closes the menu.
        if (record == null || !record.owner.equals(p.getUUID()) || !record.enabled) return false;
        var level = IoTNetwork.level(p, record);
        boolean power = IoTNetwork.installed(level, record);
        return power && (local ? IoTNetwork.canConfigure(p, record, level)
                : MobileNetworkBridge.phoneOnline(p) && MobileNetworkBridge.signal(p, level, record.position, MobileNetworkBridge.inheritedNetwork(p)).connected());
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Only player slots can be shift-moved. Main inventory goes to the hotbar and the hotbar
        // goes to the main inventory. Returning EMPTY ends the caller's repeat loop.
        if (index < 0 || index >= 36 || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!moveItemStackTo(stack, index < 27 ? 27 : 0, index < 27 ? 36 : 27, false)) return ItemStack.EMPTY;
        slot.setChanged();
        return original;
    }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        if (!stillValid(player)) return;
        if (slot < 36) { super.clicked(slot, button, type, player); return; }
        // Slots from 90 upward lie past the 54 filters.
        if (slot >= 90 || !stillValid(player)) return;
        if (type != ClickType.PICKUP || button != 0 && button != 1) return;
        // A right click clears the filter; a left click copies one of the carried item.
        ItemStack mask = button == 1 ? ItemStack.EMPTY : getCarried().copyWithCount(1);
        // A left click with nothing carried does nothing, so clearing needs a right click.
        if (mask.isEmpty() && button == 0) return;
        setMask(slot, mask, player);
    }

    public void importFilter(ServerPlayer player, CompoundTag data) {
        int slot = data.getInt("slot");
        // Requests whose menu id is not this menu's containerId are ignored. The slot is a filter
        // index from 0 to 53 and is shifted by 36 below.
        if (data.getInt("menu") != containerId || !stillValid(player) || slot < 0 || slot >= 54) return;
        ItemStack mask = ItemStack.parseOptional(player.registryAccess(), data.getCompound("stack"));
        if (!mask.isEmpty()) setMask(36 + slot, mask.copyWithCount(1), player);
    }

    private void setMask(int slot, ItemStack mask, Player player) {
        // The visible slot is updated on both sides, but only a server player persists the change.
        slots.get(slot).set(mask);
        if (!(player instanceof ServerPlayer server)) return;
        var store = DeviceStore.get(server.getServer());
        var record = store.find(deviceId);
        var rules = record.machine.getList("rules", Tag.TAG_COMPOUND);
        int selected = slot - 36;
        int amount = 64;
        for (int index = 0; index < rules.size(); index++) {
            // Legacy rules get their row written as a slot before any removal shifts the rows.
            // This keeps the constructor's row fallback consistent.
            if (!rules.getCompound(index).contains("slot")) rules.getCompound(index).putInt("slot", index);
        }
        // Iterating backwards lets rules be removed without skipping the next one.
        for (int index = rules.size() - 1; index >= 0; index--) {
            var rule = rules.getCompound(index);
            int ruleSlot = rule.getInt("slot");
            if (ruleSlot == selected) {
                // Replacing a filter keeps its previous amount, at least 1; a new slot starts at
                // 64.
                amount = Math.max(1, rule.getInt("amount"));
                rules.remove(index);
            } else if (!mask.isEmpty() && ItemPortRuntime.matches(server, rule, mask)) {
                if (ruleSlot >= 0 && ruleSlot < 54) slots.get(36 + ruleSlot).set(ItemStack.EMPTY);
                rules.remove(index);
            }
        }
        if (!mask.isEmpty()) {
            var rule = new CompoundTag();
            rule.putInt("slot", selected);
            rule.put("mask", mask.save(server.registryAccess()));
            rule.putString("item", BuiltInRegistries.ITEM.getKey(mask.getItem()).toString());
            // Only exporters store an amount.
            if (record.type.equals("exporter")) rule.putInt("amount", amount);
            rules.add(rule);
        }
        record.machine.put("rules", rules);
        record.machine.putLong("nextAction", 0);
        store.setDirty();
        // Sends the changed filter slots to the client.
        broadcastChanges();
    }
}
