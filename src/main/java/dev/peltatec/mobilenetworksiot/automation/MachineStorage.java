/*
 * Collects the storage containers a machine can reach through its owner's enabled storage hubs and
 * the connectors linked to each hub, provided the machine and each access point have a connected
 * network signal. Every public operation calls inventories afresh, so reachability is recomputed
 * on each call. Taking has two phases: take totals matching item variants until one reaches the
 * requested count, then takeMatching plans exact slot amounts before removing anything and rolls
 * back if a removal differs from the plan. deliver empties the miner's own inventory into the same
 * containers and sets the machine's state from the result.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

@DiagnosticsInstrumented
public final class MachineStorage {
    private MachineStorage() {}

    public static List<Container> inventories(ServerLevel level, DeviceRecord machine) {
        var actor = MinerRuntime.actor(level, machine);
        var network = MobileNetworkBridge.inheritedNetwork(machine.owner, level);
        // If the owner's network name resolves blank in the machine's level, the lookup is retried
        // in the overworld before the machine's own signal is checked.
        if (network.isBlank()) network = MobileNetworkBridge.inheritedNetwork(machine.owner, level.getServer().overworld());
        if (!MobileNetworkBridge.signal(actor, level, machine.position, network).connected()) return List.of();

        List<Container> result = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        // A container is added only when both its location key and its stock identity are new, so
        // two positions backed by the same stock appear once.
        Set<Object> stocks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var hub : DeviceStore.get(level.getServer()).owned(machine.owner)) {
            if (!hub.type.equals("storage") || !hub.enabled) continue;
            var hubLevel = IoTNetwork.level(actor, hub);
            // The access point is woken before hasChunkAt is checked, so a chunk that wake loads
            // is no longer skipped as unloaded.
            if (hubLevel != null) DeviceChunkLoader.wake(hubLevel, hub);
            if (hubLevel == null || !hubLevel.hasChunkAt(hub.position)) continue;
            if (!MobileNetworkBridge.signal(actor, hubLevel, hub.position, network).connected()
                    || !IoTNetwork.installed(hubLevel, hub)) continue;

            // Each hub covers itself plus every enabled connector whose stored "hub" UUID equals
            // the hub's id; each covered device must pass its own level, installation and signal
            // checks.
            var covered = new ArrayList<DeviceRecord>();
            covered.add(hub);
            for (var connector : DeviceStore.get(level.getServer()).owned(machine.owner)) {
                if (connector.type.equals("connector") && connector.enabled && connector.machine.hasUUID("hub")
                        && connector.machine.getUUID("hub").equals(hub.id)) covered.add(connector);
            }

            for (var access : covered) {
                var accessLevel = IoTNetwork.level(actor, access);
                if (accessLevel != null) DeviceChunkLoader.wake(accessLevel, access);
                if (accessLevel == null || !accessLevel.hasChunkAt(access.position)
                        || !IoTNetwork.installed(accessLevel, access)
                        || !MobileNetworkBridge.signal(actor, accessLevel, access.position, network).connected()) continue;
                for (var position : AutomationRuntime.connected(accessLevel, access)) {
                    // Ender chests are shared per owner; other containers are keyed by dimension and canonical position
                    var key = accessLevel.getBlockEntity(position) instanceof EnderChestBlockEntity
                            ? "ender:" + machine.owner
                            : accessLevel.dimension().location() + ":" + AutomationRuntime.canonical(accessLevel, position).asLong();
                    // A null chest result is skipped before the key is recorded, so a later
                    // position with the same key can still contribute.
                    var inventory = AutomationRuntime.chest(accessLevel, access, position, true);
                    if (inventory != null && unique.add(key) && stocks.add(InventoryAccess.stockIdentity(inventory)))
                        result.add(inventory);
                }
            }
        }
        return result;
    }

    /**
     * Performs the full reachability scan and reports whether at least one container was found.
     */
    public static boolean available(ServerLevel level, DeviceRecord machine) {
        return !inventories(level, machine).isEmpty();
    }

    /**
     * Probes at most one item per slot, so the predicate sees single-item candidates and the first
     * accepted one ends the scan.
     */
    public static boolean anyExtractable(ServerLevel level, DeviceRecord machine, java.util.function.Predicate<ItemStack> accepts) {
        for (var inventory : inventories(level, machine)) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                var candidate = InventoryAccess.extractable(inventory, slot, 1);
                if (!candidate.isEmpty() && accepts.test(candidate)) return true;
            }
        }
        return false;
    }

    /**
     * Mutates the caller's stack in place, filling containers in discovery order; for a 64-item
     * stack where the first container accepts 40 and the second 24, the stack ends empty and 64 is
     * returned.
     */
    public static int deposit(ServerLevel level, DeviceRecord machine, ItemStack stack) {
        int original = stack.getCount();
        for (var inventory : inventories(level, machine)) {
            int inserted = AutomationRuntime.insert(inventory, stack, stack.getCount());
            stack.shrink(inserted);
            if (stack.isEmpty()) break;
        }
        return original - stack.getCount();
    }

    public static ItemStack take(ServerLevel level, DeviceRecord machine, Item item, int count) {
        return take(level, machine, item, count, stack -> true);
    }

    public static ItemStack take(ServerLevel level, DeviceRecord machine, Item item, int count, java.util.function.Predicate<ItemStack> accepts) {
        return take(level, machine, candidate -> candidate.is(item) && accepts.test(candidate), count);
    }

    /**
     * Nothing is removed unless some single variant reaches the count; with count 10, slots
     * holding 6 and then 4 of the same item and components give a total of 10, which triggers
     * takeExact.
     */
    public static ItemStack take(ServerLevel level, DeviceRecord machine, java.util.function.Predicate<ItemStack> accepts, int count) {
        if (count <= 0) return ItemStack.EMPTY;
        // Totals of each distinct item variant seen so far; take once one variant reaches the requested count
        List<ItemStack> variants = new ArrayList<>();
        for (var inventory : inventories(level, machine)) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                var candidate = InventoryAccess.extractable(inventory, slot, count);
                if (candidate.isEmpty() || !accepts.test(candidate)) continue;
                ItemStack variant = null;
                for (var existing : variants) if (ItemStack.isSameItemSameComponents(existing, candidate)) { variant = existing; break; }
                if (variant == null) { variant = candidate.copy(); variants.add(variant); } else variant.grow(candidate.getCount());
                // The accumulated variant serves only as the template for takeExact, which matches
                // on item and components, so the removal may draw from slots in any order.
                if (variant.getCount() >= count) return takeExact(level, machine, variant, count);
            }
        }
        return ItemStack.EMPTY;
    }

    public static ItemStack takeExact(ServerLevel level, DeviceRecord machine, ItemStack wanted, int count) {
        return takeMatching(level, machine, stack -> ItemStack.isSameItemSameComponents(stack, wanted), wanted, count);
    }

    /**
     * Plans removals first so that an insufficient total leaves every container untouched, then
     * removes them and returns a fresh stack copied from wanted rather than the removed stacks.
     */
    private static ItemStack takeMatching(ServerLevel level, DeviceRecord machine, java.util.function.Predicate<ItemStack> accepts, ItemStack wanted, int count) {
        if (count <= 0 || wanted.isEmpty()) return ItemStack.EMPTY;
        var plan = new ArrayList<Take>();
        int remaining = count;
        for (var inventory : inventories(level, machine)) {
            // The slot loop stops once remaining reaches zero, and each planned amount is capped
            // by remaining, so the planned amounts add up to exactly count.
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                var available = InventoryAccess.extractable(inventory, slot, remaining);
                if (!accepts.test(available)) continue;
                int amount = Math.min(remaining, available.getCount());
                plan.add(new Take(inventory, slot, amount));
                remaining -= amount;
            }
            if (remaining == 0) break;
        }
        // An incomplete plan returns empty before any removal takes place.
        if (remaining != 0) return ItemStack.EMPTY;

        var extracted = new ArrayList<ItemStack>();
        for (var item : plan) {
            var stack = item.inventory.removeItem(item.slot, item.count);
            extracted.add(stack);
            // A removed stack that fails the predicate or differs from its planned count triggers
            // a rollback of every removal made so far, including this one.
            if (!accepts.test(stack) || stack.getCount() != item.count) {
                // Put back everything removed so far; whatever does not fit is stored elsewhere or dropped
                for (int written = 0; written < extracted.size(); written++) {
                    var returned = extracted.get(written);
                    // Each returned stack goes back first to the container it was taken from; any
                    // leftover is deposited through a fresh scan and then dropped at the machine's
                    // position.
                    int inserted = AutomationRuntime.insert(plan.get(written).inventory, returned, returned.getCount());
                    returned.shrink(inserted);
                    if (!returned.isEmpty()) {
                        deposit(level, machine, returned);
                        if (!returned.isEmpty()) Block.popResource(level, machine.position, returned);
                    }
                }
                return ItemStack.EMPTY;
            }
            // Each container is marked changed after a removal that matched its plan.
            item.inventory.setChanged();
        }
        return wanted.copyWithCount(count);
    }

    /**
     * Moves each slot of the miner's inventory into the reachable containers in order, shrinking
     * the stacks in place, then persists the inventory with saveInventory before the state is
     * chosen.
     */
    public static void deliver(ServerLevel level, DeviceRecord machine) {
        SimpleContainer inventory = MinerRuntime.inventory(level, machine);
        List<Container> destinations = inventories(level, machine);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            var stack = inventory.getItem(slot);
            for (var destination : destinations) {
                int moved = AutomationRuntime.insert(destination, stack, stack.getCount());
                stack.shrink(moved);
                if (stack.isEmpty()) break;
            }
        }
        MinerRuntime.saveInventory(level, machine, inventory);
        // An empty inventory resumes the queued job; with no queued job the machine completes and
        // finishes. Items left over with no reachable storage mean seeking_signal, otherwise the
        // storage is full.
        if (inventory.isEmpty()) {
            // The "resume" string is copied into "job", so an empty value clears the job.
            var queued = machine.machine.getString("resume");
            machine.machine.putString("job", queued);
            machine.machine.putString("state", queued.isEmpty() ? "complete" : "working");
            if (queued.isEmpty()) MinerRuntime.finish(machine);
        } else if (destinations.isEmpty()) {
            machine.machine.putString("state", "seeking_signal");
            // The home position is stored as a packed long and unpacked with BlockPos.of.
            if (machine.machine.contains("home")) MinerRuntime.travel(level, machine, BlockPos.of(machine.machine.getLong("home")));
        } else {
            machine.machine.putString("state", "storage_full");
        }
    }

    /**
     * One planned removal: the container, the slot and the exact amount expected from removeItem.
     */
    @DiagnosticsInstrumented
    private record Take(Container inventory, int slot, int count) {}
}
