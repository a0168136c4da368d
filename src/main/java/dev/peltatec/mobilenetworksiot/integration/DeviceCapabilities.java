/*
 * Adapts stored IoT device records to NeoForge item and energy capabilities. Each call looks the
 * device up by UUID in the server's DeviceStore instead of caching it. The item handler reads and
 * writes the device's 27-slot inventory through MinerRuntime and saves it only after a real,
 * non-simulated change. The energy storage keeps its charge as an int under "energy" in the
 * record's machine tag, and it only accepts power.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/** Exposes IoT machine energy and mobile inventories through stock NeoForge capabilities. */
@DiagnosticsInstrumented
public final class DeviceCapabilities {
    public DeviceCapabilities() {}

    public static DeviceRecord record(ServerLevel level, UUID id) {
        return id == null ? null : DeviceStore.get(level.getServer()).find(id);
    }

    public static boolean inventoryType(DeviceRecord d) {
        // Only these seven types have an inventory, and a null record yields false, so a removed
        // device rejects all items.
        return d != null && Set.of("miner","fast_miner","forester","builder","farmer","caretaker","crafter").contains(d.type);
    }

    public static IItemHandler items(ServerLevel level, UUID id) {
        return new IItemHandler() {
            private SimpleContainer inventory() {
                DeviceRecord d = record(level, id);
                // A missing device reads as an empty 27-slot container, so slot queries still
                // return a result.
                return d == null ? new SimpleContainer(27) : MinerRuntime.inventory(level, d);
            }
            @Override public int getSlots() { return 27; }
            @Override public ItemStack getStackInSlot(int slot) { return inventory().getItem(slot).copy(); }
            @Override public int getSlotLimit(int slot) { return 64; }
            @Override public boolean isItemValid(int slot, ItemStack stack) { return inventoryType(record(level,id)); }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Returning the input stack unchanged reports that nothing was inserted.
                DeviceRecord d = record(level, id); if (!inventoryType(d)) return stack;
                SimpleContainer inv = inventory();
                ItemStack rest = new InvWrapper(inv).insertItem(slot, stack, simulate);
                // Saves only on a real insert, so a simulation or a fully rejected stack leaves
                // the stored inventory untouched.
                if (!simulate && rest.getCount() != stack.getCount()) MinerRuntime.saveInventory(level, d, inv);
                return rest;
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                DeviceRecord d = record(level, id); if (!inventoryType(d)) return ItemStack.EMPTY;
                SimpleContainer inv = inventory(); ItemStack result = new InvWrapper(inv).extractItem(slot, amount, simulate);
                if (!simulate && !result.isEmpty()) MinerRuntime.saveInventory(level, d, inv);
                return result;
            }
        };
    }

    public static IEnergyStorage energy(ServerLevel level, UUID id) {
        return new IEnergyStorage() {
            // Raw tag values outside 0..10000 are clamped, and a missing key reads as 0.
            @Override public int getEnergyStored() { DeviceRecord d = record(level, id); return d == null ? 0 : Math.clamp(d.machine.getInt("energy"), 0, getMaxEnergyStored()); }
            @Override public int getMaxEnergyStored() { return 10000; }
            @Override public boolean canReceive() { return record(level, id) != null; }
            @Override public boolean canExtract() { return false; }
            @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
            @Override public int receiveEnergy(int amount, boolean simulate) {
                DeviceRecord d = record(level,id); if (d == null) return 0;
                // Accepts at most 1000 per call and never more than the space left. With 9500
                // stored and 2000 offered, min(2000,1000)=1000, then min(1000, 10000-9500)=500 is
                // accepted.
                int accepted = Math.max(0, Math.min(Math.min(amount, 1000), getMaxEnergyStored()-getEnergyStored()));
                // Marking the store dirty lets the new charge be saved with the device data.
                if (!simulate && accepted > 0) { d.machine.putInt("energy", getEnergyStored()+accepted); DeviceStore.get(level.getServer()).setDirty(); }
                return accepted;
            }
        };
    }
}
