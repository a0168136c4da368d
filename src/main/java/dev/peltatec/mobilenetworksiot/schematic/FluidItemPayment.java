/*
 * Pays a fluid cost by draining fluid-holding items, one at a time, from a device's machine
 * inventories. take walks each slot, asks drain to empty a copy of one previewed item, and only
 * then removes the real item. It records the removed item in originals and the drained container
 * in returns. Both lists can already hold entries when take returns false, because it stops as
 * soon as a check fails.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.automation.InventoryAccess;
import dev.peltatec.mobilenetworksiot.automation.MachineStorage;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

@DiagnosticsInstrumented
final class FluidItemPayment {
    /**
     * Each pass of the slot loop counts toward this budget, including repeated passes over the
     * same slot.
     */
    private static final int MAX_SLOTS = 512;
    private static final int MAX_DONORS = 16;
    private static final int MAX_DRAINS = 16;

    private FluidItemPayment() {
    }

    static boolean take(
            ServerLevel level,
            DeviceRecord device,
            FluidStack wanted,
            List<ItemStack> originals,
            List<ItemStack> returns) {
        int remaining = wanted.getAmount();
        // Only amounts from 1 to 10000 are accepted.
        if (remaining <= 0 || remaining > 10000) {
            return false;
        }
        int inspected = 0;
        int donors = 0;
        for (var inventory : MachineStorage.inventories(level, device)) {
            int slot = 0;
            while (slot < inventory.getContainerSize()) {
                if (++inspected > MAX_SLOTS || donors >= MAX_DONORS) {
                    return false;
                }
                var preview = InventoryAccess.extractable(inventory, slot, 1);
                if (preview.isEmpty()) {
                    slot++;
                    continue;
                }
                // The drain runs on a copy of the previewed item and asks for at most the amount
                // still owed, so an oversized container is only partly drained.
                var drained = drain(level, preview, wanted.copyWithAmount(remaining));
                if (drained == null) {
                    slot++;
                    continue;
                }
                // The real item leaves the inventory only after the copy has drained successfully.
                var actual = inventory.removeItem(slot, 1);
                if (!actual.isEmpty()) {
                    originals.add(actual.copy());
                }
                inventory.setChanged();
                // A removed item that differs from the preview ends the payment, even though it
                // was already recorded in originals.
                if (!ItemStack.matches(actual, preview)) {
                    return false;
                }
                donors++;
                // A fully consumed container gives no return item.
                if (!drained.container().isEmpty()) {
                    returns.add(drained.container());
                }
                remaining -= drained.amount();
                if (remaining == 0) {
                    return true;
                }
                // The same slot is tried again, as it may still hold more containers
            }
        }
        return false;
    }

    private static boolean roundtrip(ServerLevel level, ItemStack item) {
        // True when the item survives saving to a tag and parsing back unchanged; empty items
        // pass.
        return item.isEmpty() || ItemStack.matches(item, ItemStack.parseOptional(
                level.registryAccess(), (CompoundTag) item.save(level.registryAccess())));
    }

    private static Drained drain(ServerLevel level, ItemStack original, FluidStack wanted) {
        // Only single items whose saved form reloads identically are drained.
        if (original.getCount() != 1 || !roundtrip(level, original)) {
            return null;
        }
        var optional = FluidUtil.getFluidHandler(original.copy());
        if (optional.isEmpty()) {
            return null;
        }
        var handler = optional.get();
        if (handler.getTanks() != 1) {
            return null;
        }
        var before = handler.getFluidInTank(0).copy();
        if (before.isEmpty() || !FluidStack.isSameFluidSameComponents(before, wanted)) {
            return null;
        }
        // For example, a tank holding 1500 with 1000 owed gives requested 1000, while a tank
        // holding 250 gives 250 and leaves the rest for later items.
        int requested = Math.min(before.getAmount(), wanted.getAmount());
        int pending = requested;
        for (int i = 0; pending > 0 && i < MAX_DRAINS; i++) {
            var containerSnapshot = handler.getContainer().copy();
            // Each step is simulated first and rejected if it returns too much, the wrong fluid,
            // or alters the container.
            var simulated = handler.drain(wanted.copyWithAmount(pending), IFluidHandler.FluidAction.SIMULATE);
            if (simulated.isEmpty() || simulated.getAmount() > pending
                    || !FluidStack.isSameFluidSameComponents(simulated, wanted)
                    || !ItemStack.matches(containerSnapshot, handler.getContainer())) {
                return null;
            }
            // The executed drain must exactly match the simulation.
            var actual = handler.drain(simulated.copy(), IFluidHandler.FluidAction.EXECUTE);
            if (!FluidStack.matches(actual, simulated)) {
                return null;
            }
            pending -= actual.getAmount();
        }
        // Up to 16 drain steps must together reach exactly the requested amount.
        if (pending != 0) {
            return null;
        }
        var container = handler.getContainer().copy();
        if ((!container.isEmpty() && container.getCount() != 1) || !roundtrip(level, container)) {
            return null;
        }
        Optional<IFluidHandlerItem> remaining = FluidUtil.getFluidHandler(container.copy());
        // In the 1500/1000 example the drained container must report exactly 500 of the same
        // fluid; with 250/250 it must be empty or hold no fluid handler.
        int expected = before.getAmount() - requested;
        if (remaining.isEmpty()) {
            return expected == 0 ? new Drained(container, requested) : null;
        }
        var after = remaining.get();
        if (after.getTanks() != 1) {
            return null;
        }
        var tank = after.getFluidInTank(0);
        if (expected == 0
                ? !tank.isEmpty()
                : tank.getAmount() != expected || !FluidStack.isSameFluidSameComponents(tank, before)) {
            return null;
        }
        return new Drained(container, requested);
    }

    /**
     * Holds the container left after draining and the amount taken from it.
     */
    @DiagnosticsInstrumented
    private record Drained(ItemStack container, int amount) {
    }
}
