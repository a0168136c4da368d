/*
 * Presents every inventory connected to a device as one flat item handler. slots() rebuilds an
 * ordered list of (handler, slot) pairs on each call, and every IItemHandler method indexes into
 * that list and forwards to the real handler. Nothing is cached, so the slot count and numbering
 * follow the current connections and can change between calls.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.automation.HandlerContainer;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class StorageNetworkHandler implements IItemHandler {
    // Guards against recursion when a connected inventory leads back into this handler.
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private final ServerLevel level;
    private final UUID id;

    public StorageNetworkHandler(ServerLevel level, UUID id) {
        this.level = level;
        this.id = id;
    }

    /**
     * Returns an empty list when the device is missing, disabled or in an unloaded chunk, or when
     * called again on the same thread. A handler reached through its own network therefore
     * contributes no slots.
     */
    private List<Slot> slots() {
        if (DEPTH.get() > 0) return List.of();
        DEPTH.set(DEPTH.get() + 1);
        try {
            DeviceRecord d = DeviceCapabilities.record(level, id);
            if (d == null || !d.enabled || !level.hasChunkAt(d.position)) return List.of();
            ArrayList<Slot> result = new ArrayList<>();
            HashSet<BlockPos> unique = new HashSet<>();
            for (BlockPos pos : AutomationRuntime.connected(level, d)) {
                // Positions that share a canonical position are visited only once, so one
                // inventory is not listed twice.
                if (!unique.add(AutomationRuntime.canonical(level, pos))) continue;
                Container inventory = AutomationRuntime.chest(level, d, pos, true);
                // Wrapped handlers are used directly and racks get a RackItemHandler; any other
                // container is skipped.
                IItemHandler handler = inventory instanceof HandlerContainer wrapper
                        ? wrapper.handler
                        : inventory instanceof RackInventory
                        && level.getBlockEntity(pos) instanceof RackBlockEntity rack
                        ? new RackItemHandler(rack) : null;
                if (handler == null) continue;
                // The 4096 cap covers the whole list, so once it is reached later inventories add
                // nothing. With two 27-slot chests, index 30 maps to slot 3 of the second handler.
                for (int slot = 0; slot < handler.getSlots() && result.size() < 4096; slot++) {
                    result.add(new Slot(handler, slot));
                }
            }
            return result;
        } finally { DEPTH.set(DEPTH.get() - 1); }
    }

    @Override public int getSlots() { return slots().size(); }
    @Override public int getSlotLimit(int slot) {
        var rows = slots(); return slot >= 0 && slot < rows.size() ? rows.get(slot).handler.getSlotLimit(rows.get(slot).slot) : 0;
    }
    @Override public ItemStack getStackInSlot(int slot) {
        var rows = slots(); return slot >= 0 && slot < rows.size() ? rows.get(slot).handler.getStackInSlot(rows.get(slot).slot).copy() : ItemStack.EMPTY;
    }
    @Override public boolean isItemValid(int slot, ItemStack stack) {
        var rows = slots(); return slot >= 0 && slot < rows.size() && rows.get(slot).handler.isItemValid(rows.get(slot).slot, stack);
    }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // An out-of-range index inserts nothing and hands the whole stack back.
        var rows = slots(); if (slot < 0 || slot >= rows.size()) return stack;
        Slot row = rows.get(slot); return row.handler.insertItem(row.slot, stack, simulate);
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        var rows = slots(); if (slot < 0 || slot >= rows.size()) return ItemStack.EMPTY;
        Slot row = rows.get(slot); return row.handler.extractItem(row.slot, amount, simulate);
    }

    private record Slot(IItemHandler handler, int slot) {}
}
