/*
 * Drives exporter and importer ports that move items between one adjacent chest and the storage
 * devices of a single wired hub. Each action first finds the hub by walking cable from the port
 * with connection, checks the link with online, then hands the selected chest's item handler to
 * export or imports, and each of those makes at most one successful move per call. State lives in
 * the device's machine tag: job and state strings, the chosen portChest, the rule list, rotating
 * cursors for rules, slots and endpoints, and a moved total. command and validateRules let the
 * owner edit rules and start or stop work; describe reports the link and the adjacent inventories
 * to a menu.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

@DiagnosticsInstrumented
public final class ItemPortRuntime {
    private ItemPortRuntime() {
    }

    /**
     * Only the two port types count here; connection also accepts a storage terminal, which has no
     * chest side to skip.
     */
    public static boolean isPort(DeviceRecord device) {
        return device.type.equals("exporter") || device.type.equals("importer");
    }

    /**
     * Returns the block on the attach side when InventoryAccess reports an inventory there, else
     * null; action uses it to pick a default chest once.
     */
    public static BlockPos adjacentChest(ServerLevel level, BlockPos port, Direction attach) {
        return InventoryAccess.available(level, port.relative(attach)) ? port.relative(attach) : null;
    }

    /**
     * Breadth-first walk over cable blocks starting at the port, bounded by 256 visited positions,
     * a Manhattan distance of 32 from the port and loaded chunks. Each miner block entity met is
     * treated as a gateway that resolves to a storage hub, either directly or through a
     * connector's hub UUID. The result is non-null only when exactly one distinct hub is reached;
     * reaching none or two gives null, which action reports as no_cable.
     */
    public static Connection connection(ServerLevel level, DeviceRecord port) {
        if ((!isPort(port) && !port.type.equals("storage_terminal")) || !IoTNetwork.installed(level, port)) return null;
        var store = DeviceStore.get(level.getServer());
        LinkedHashMap<UUID, Connection> hubs = new LinkedHashMap<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        seen.add(port.position); todo.add(port.position);
        while (!todo.isEmpty() && seen.size() <= 256) {
            BlockPos at = todo.removeFirst();
            for (var side : Direction.values()) {
                // The chest side is the stored portChest if one was chosen, else the block the
                // ATTACH property points at; storage terminals have none, so every side of the
                // terminal is walked.
                BlockPos attachedChest = port.type.equals("storage_terminal")
                        ? null : port.machine.contains("portChest")
                        ? BlockPos.of(port.machine.getLong("portChest"))
                        : port.position.relative(level.getBlockState(port.position).getValue(ItemPortBlock.ATTACH));
                // from the port itself, only follow the side facing away from its chest
                if (!port.type.equals("storage_terminal")
                        && (!at.equals(port.position) || !at.relative(side.getOpposite()).equals(attachedChest))
                        && at.equals(port.position)) continue;
                BlockPos neighbor = at.relative(side);
                if (seen.contains(neighbor) || neighbor.distManhattan(port.position) > 32 || !level.hasChunkAt(neighbor)) continue;
                BlockState state = level.getBlockState(neighbor);
                if (state.is(IoTAddon.CABLE.get())) {
                    seen.add(neighbor); todo.addLast(neighbor);
                } else if (level.getBlockEntity(neighbor) instanceof MinerBlockEntity miner && miner.deviceId != null) {
                    DeviceRecord gateway = store.find(miner.deviceId);
                    // A gateway whose record sits at another position, belongs to someone else or
                    // is disabled is ignored, and the walk carries on.
                    if (gateway == null || !gateway.owner.equals(port.owner) || !gateway.enabled || !gateway.position.equals(neighbor)) continue;
                    DeviceRecord hub = gateway.type.equals("storage") ? gateway
                            : gateway.type.equals("connector") && gateway.machine.hasUUID("hub") ? store.find(gateway.machine.getUUID("hub")) : null;
                    if (hub == null || !hub.type.equals("storage") || !hub.owner.equals(port.owner) || !hub.enabled) continue;
                    Connection previous = hubs.get(hub.id);
                    // Several gateways may lead to the same hub; a direct storage gateway replaces
                    // a connector found earlier, while a later connector never replaces an
                    // existing entry. Example: connector C then storage S for hub H leaves the
                    // pair (H, S).
                    if (previous == null || gateway.type.equals("storage")) hubs.put(hub.id, new Connection(hub, gateway));
                }
            }
        }
        return hubs.size() == 1 ? hubs.values().iterator().next() : null;
    }

    /**
     * Rebuilds the sent rules into a list holding only item and, for exporters, amount, so any
     * other keys in the payload are dropped. At most 54 rules, each naming a registered non-air
     * item once; exporters need an amount from 1 to 1000000 (a missing amount reads as 0 and
     * fails), importers must send none. Any violation throws with a translation key before command
     * stores anything.
     */
    public static ListTag validateRules(DeviceRecord port, CompoundTag payload) {
        ListTag sent = payload.getList("rules", Tag.TAG_COMPOUND); if (sent.size() > 54) throw new IllegalArgumentException("iot.error.filter");
        ListTag clean = new ListTag(); HashSet<String> seen = new HashSet<>();
        for (Tag raw : sent) {
            CompoundTag row = (CompoundTag) raw;
            var id = ResourceLocation.tryParse(row.getString("item"));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                    || BuiltInRegistries.ITEM.get(id) == Items.AIR || !seen.add(id.toString()))
                throw new IllegalArgumentException("iot.error.filter");
            int amount = row.getInt("amount");
            if (port.type.equals("exporter") && (amount < 1 || amount > 1000000)) throw new IllegalArgumentException("iot.error.quantity");
            if (port.type.equals("importer") && row.contains("amount")) throw new IllegalArgumentException("iot.error.quantity");
            CompoundTag rule = new CompoundTag(); rule.putString("item", id.toString());
            if (port.type.equals("exporter")) rule.putInt("amount", amount);
            clean.add(rule);
        }
        return clean;
    }

    /**
     * Owner-only settings change for a port; every accepted command resets nextAction to 0 and
     * marks the device store dirty, while an unknown command or failed check throws first.
     */
    public static void command(ServerPlayer player, DeviceRecord port, CompoundTag data, boolean unused) {
        if (!isPort(port) || !port.owner.equals(player.getUUID())) throw new IllegalArgumentException("iot.error.owner");
        var level = IoTNetwork.level(player, port);
        if (level == null) throw new IllegalArgumentException("iot.error.dimension");
        switch (data.getString("command")) {
            case "stop" -> { port.machine.putString("job", ""); port.machine.putString("state", "idle"); }
            case "resume" -> { port.machine.putString("job", "work"); port.machine.putString("state", "working"); }
            // New rules restart the rule rotation at the first entry.
            case "portRules" -> { var clean = validateRules(port, data); port.machine.put("rules", clean); port.machine.putInt("ruleCursor", 0); }
            case "portAmount" -> {
                // The amount edit is accepted only from the player's open, still valid menu for
                // this same exporter, matched by container id.
                if (!(player.containerMenu instanceof ItemPortMenu menu) || !menu.deviceId.equals(port.id)
                        || menu.containerId != data.getInt("menu") || !menu.stillValid(player)
                        || !port.type.equals("exporter")) throw new IllegalArgumentException("iot.error.filter");
                int slot = data.getInt("slot"), amount = data.getInt("amount");
                // The slot range matches the 54-rule limit in validateRules.
                if (slot < 0 || slot >= 54 || amount < 1 || amount > 1000000) throw new IllegalArgumentException("iot.error.quantity");
                ListTag rules = port.machine.getList("rules", Tag.TAG_COMPOUND);
                // A rule without "slot" stands at its list position, as in the menu.
                for (int i = 0; i < rules.size(); i++)
                    if ((rules.getCompound(i).contains("slot") ? rules.getCompound(i).getInt("slot") : i) == slot) rules.getCompound(i).putInt("amount", amount);
            }
            default -> throw new IllegalArgumentException("iot.error.settings");
        }
        port.machine.putLong("nextAction", 0L); DeviceStore.get(player.getServer()).setDirty();
    }

    /**
     * Fills a menu tag with the hub name, or an empty string when connection finds none or
     * several, whether the link runs through a connector, and one row per adjacent side holding an
     * inventory with its side index, packed position and whether it is the stored portChest.
     * Nothing is written when the port's level can't be resolved.
     */
    public static void describe(ServerPlayer player, DeviceRecord port, CompoundTag out) {
        var level = IoTNetwork.level(player, port);
        if (level == null) return;
        var connection = connection(level, port);
        out.putString("wiredHub", connection == null ? "" : connection.hub.name);
        out.putBoolean("viaConnector", connection != null && connection.gateway.type.equals("connector"));
        ListTag chests = new ListTag();
        for (var side : Direction.values()) {
            BlockPos pos = port.position.relative(side);
            if (!InventoryAccess.available(level, pos)) continue;
            CompoundTag row = new CompoundTag(); row.putInt("side", side.get3DDataValue());
            row.putLong("pos", pos.asLong()); row.putBoolean("selected",
                    port.machine.contains("portChest") && port.machine.getLong("portChest") == pos.asLong());
            chests.add(row);
        }
        out.put("portChests", chests);
    }

    /**
     * Two positions count as one chest only in the same level and when AutomationRuntime maps both
     * to the same canonical position.
     */
    private static boolean sameChest(ServerLevel firstLevel, BlockPos first, ServerLevel secondLevel, BlockPos second) {
        return firstLevel == secondLevel && AutomationRuntime.canonical(firstLevel, first).equals(AutomationRuntime.canonical(secondLevel, second));
    }

    /**
     * Rechecked before each transfer: the port must still be enabled, working and installed, a
     * fresh connection walk must reach the same hub through the same gateway, the hub must be
     * installed in its own level, and a connector gateway must also pass remoteGateway.
     */
    private static boolean online(ServerPlayer owner, ServerLevel level, DeviceRecord port, Connection first) {
        if (!port.enabled || !port.machine.getString("job").equals("work") || !IoTNetwork.installed(level, port)) return false;
        Connection now = connection(level, port);
        if (now == null || !now.hub.id.equals(first.hub.id) || !now.gateway.id.equals(first.gateway.id)) return false;
        var hubLevel = IoTNetwork.level(owner, now.hub);
        return IoTNetwork.installed(hubLevel, now.hub) && (now.gateway.type.equals("storage")
                || AutomationRuntime.remoteGateway(owner, now.hub, now.gateway));
    }

    /**
     * One scheduled step for a port. It realigns the block to face its stored chest, then checks
     * job, cable link, signal, chest choice and overlap in that order, writing a state string for
     * the first failure. portChest is filled from the attach side before the distance test, and
     * the chest is refused with port_overlap when it is the same chest as one of the hub's storage
     * endpoints.
     */
    public static void action(ServerLevel level, DeviceRecord port) {
        var machine = port.machine; var state = level.getBlockState(port.position);
        // ATTACH is turned toward portChest only when that chest sits directly next to the port;
        // any other stored position leaves the block as it is.
        if (state.getBlock() instanceof ItemPortBlock && machine.contains("portChest")) {
            BlockPos chest = BlockPos.of(machine.getLong("portChest"));
            for (var side : Direction.values()) if (port.position.relative(side).equals(chest)
                    && state.getValue(ItemPortBlock.ATTACH) != side) level.setBlock(port.position,
                        state.setValue(ItemPortBlock.ATTACH, side), Block.UPDATE_ALL);
        }
        if (!machine.getString("job").equals("work")) return;
        var owner = level.getServer().getPlayerList().getPlayer(port.owner);
        // With the owner offline, MinerRuntime.actor supplies the player passed to all later
        // calls.
        if (owner == null) owner = MinerRuntime.actor(level, port);
        Connection first = connection(level, port);
        if (first == null) { machine.putString("state", "no_cable"); return; }
        if (!online(owner, level, port, first)) { machine.putString("state", "port_signal"); return; }
        if (!machine.contains("portChest")) {
            BlockPos chest = adjacentChest(level, port.position, level.getBlockState(port.position).getValue(ItemPortBlock.ATTACH));
            if (chest != null) machine.putLong("portChest", chest.asLong());
        }
        // getLong yields 0 when portChest is absent, so the contains test below is what rejects a
        // port with no chest; a chest more than one block away also fails.
        BlockPos selected = BlockPos.of(machine.getLong("portChest"));
        if (!machine.contains("portChest") || port.position.distManhattan(selected) != 1) { machine.putString("state", "no_chest"); return; }
        var chests = AutomationRuntime.storageEndpoints(owner, first.hub);
        for (var endpoint : chests) if (sameChest(level, selected, endpoint.level(), endpoint.pos())) { machine.putString("state", "port_overlap"); return; }
        // Autocrafting.flush runs for each crafter connected to the gateway, before any transfer
        // in this action.
        for (var crafter : Autocrafting.connectedCrafters(IoTNetwork.level(owner, first.gateway), first.gateway))
            Autocrafting.flush(owner, first.hub, crafter);
        // work on at most 16 endpoints per action, rotating through the rest
        if (chests.size() > 16) {
            // Example: 20 endpoints with endpointCursor 10 take indices 10 to 19 then 0 to 5, and
            // the cursor becomes 26 mod 20 = 6. floorMod keeps a negative stored cursor in range.
            int cursor = Math.floorMod(machine.getInt("endpointCursor"), chests.size());
            var window = new ArrayList<AutomationRuntime.Endpoint>(); for (int offset = 0; offset < 16; offset++) window.add(chests.get((cursor + offset) % chests.size()));
            machine.putInt("endpointCursor", (cursor + 16) % chests.size()); chests = window;
        }
        var selectedHandler = InventoryAccess.external(level, port, selected);
        if (selectedHandler == null) { machine.putString("state", "chest_blocked"); return; }
        // Repeated right before dispatch, after the crafter flush and the handler lookup.
        if (!online(owner, level, port, first)) return;
        if (port.type.equals("exporter")) export(owner, level, port, first, selected, selectedHandler, chests);
        else imports(owner, level, port, first, selected, selectedHandler, chests);
    }

    /**
     * Adds to the running moved total and marks the port active; both transfer methods call it
     * once per successful move.
     */
    private static void moved(DeviceRecord port, int amount) {
        port.machine.putLong("moved", port.machine.getLong("moved") + amount);
        port.machine.putString("state", port.type.equals("exporter") ? "exporting" : "importing");
    }

    /**
     * A rule with a mask tag needs the same item and components; otherwise only the registry id is
     * compared, so components are ignored. Rules produced by validateRules carry no mask.
     */
    public static boolean matches(ServerPlayer owner, CompoundTag rule, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (rule.contains("mask")) return ItemStack.isSameItemSameComponents(stack, ItemStack.parseOptional(
                owner.registryAccess(), rule.getCompound("mask")));
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(rule.getString("item"));
    }

    /**
     * An empty rule list accepts every stack, so an importer without rules takes anything from its
     * chest.
     */
    private static boolean selected(ServerPlayer owner, ListTag rules, ItemStack stack) {
        return rules.isEmpty() || rules.stream().anyMatch(rule -> matches(owner, (CompoundTag) rule, stack));
    }

    /**
     * Keeps the port chest stocked up to each rule's amount, visiting rules round-robin from
     * ruleCursor. A rule already at or above its target is skipped; otherwise, if no storage
     * endpoint holds a matching item, an autocraft request is sent, then the endpoint window is
     * searched for items to move. budget allows 32 endpoint visits for the whole call, and the
     * first successful move ends it.
     */
    private static void export(ServerPlayer owner, ServerLevel level, DeviceRecord port, Connection first, BlockPos selected,
                               IItemHandler inventory, List<AutomationRuntime.Endpoint> chests) {
        var rules = port.machine.getList("rules", Tag.TAG_COMPOUND);
        if (rules.isEmpty()) { port.machine.putString("state", "empty_filter"); return; }
        int cursor = Math.floorMod(port.machine.getInt("ruleCursor"), rules.size()), budget = 32;
        for (int offset = 0; offset < rules.size(); offset++) {
            int index = (cursor + offset) % rules.size(); CompoundTag rule = rules.getCompound(index);
            Item item = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(rule.getString("item")));
            // Counts matching items already in the port chest, over all its slots.
            int present = 0; for (int slot = 0; slot < inventory.getSlots(); slot++)
                if (matches(owner, rule, inventory.getStackInSlot(slot))) present += inventory.getStackInSlot(slot).getCount();
            int target = rule.getInt("amount"); if (present >= target) continue;
            // look through every storage endpoint, not only this action's share
            var stored = AutomationRuntime.storageEndpoints(owner, first.hub);
            boolean ready = false; for (int chestIndex = 0; chestIndex < stored.size(); chestIndex++) {
                var chest = AutomationRuntime.endpointChest(owner, first.hub, stored.get(chestIndex)); if (chest == null) continue;
                for (int slot = 0; slot < chest.getContainerSize(); slot++) if (matches(owner, rule, chest.getItem(slot))) { ready = true; break; }
                if (ready) break;
            }
            if (!ready) {
                ItemStack request = rule.contains("mask") ? ItemStack.parseOptional(owner.registryAccess(), rule.getCompound("mask")) : new ItemStack(item);
                // Requests at most one stack. Example: target 100, present 30 and a max stack of
                // 64 ask for min(64, 70) = 64.
                request.setCount(Math.min(request.getMaxStackSize(), target - present));
                Autocrafting.request(owner, first.hub, port, request);
            }
            // The cursor advances even when nothing moves, so a rule that can't be served doesn't
            // hold back the next one.
            port.machine.putInt("ruleCursor", (index + 1) % rules.size());
            for (var endpoint : chests) {
                // budget-- <= 0 stops on the 33rd endpoint visit and leaves the port waiting.
                if (budget-- <= 0) { port.machine.putString("state", "port_wait"); return; }
                var source = AutomationRuntime.endpointChest(owner, first.hub, endpoint); if (source == null) continue;
                // The handler is fetched again and the matching count redone for each endpoint, so
                // the shortfall uses the chest's current contents rather than the count above.
                var fresh = InventoryAccess.external(level, port, selected);
                if (fresh == null || !online(owner, level, port, first)) return;
                int now = 0; for (int slot = 0; slot < fresh.getSlots(); slot++) if (matches(owner, rule, fresh.getStackInSlot(slot))) now += fresh.getStackInSlot(slot).getCount();
                int count = target - now; if (count <= 0) break;
                for (int slot = 0; slot < source.getContainerSize(); slot++) {
                    ItemStack stack = source.getItem(slot); if (!matches(owner, rule, stack)) continue;
                    // Moves at most 64 and at most the remaining shortfall from the first matching
                    // source slot that accepts a move, into a HandlerContainer built from the
                    // fresh handler.
                    int amount = InventoryAccess.move(source, slot, new HandlerContainer(fresh, level, selected), Math.min(64, count));
                    if (amount <= 0) continue;
                    source.setChanged(); moved(port, amount); port.machine.putInt("ruleCursor", (index + 1) % rules.size()); return;
                }
            }
        }
        // Reached when every rule is satisfied or nothing could be moved.
        port.machine.putString("state", "port_wait");
    }

    /**
     * Empties matching stacks from the port chest into storage, one slot at a time from
     * slotCursor. For each non-empty slot that passes the rules, endpoints of this action's window
     * are tried in order and up to 64 items go to the first that accepts them; the cursor then
     * moves past that slot. The budget of 32 endpoint visits spans all slots, and running out
     * saves the cursor at the next slot.
     */
    private static void imports(ServerPlayer owner, ServerLevel level, DeviceRecord port, Connection first, BlockPos selected,
                                IItemHandler inventory, List<AutomationRuntime.Endpoint> chests) {
        var rules = port.machine.getList("rules", Tag.TAG_COMPOUND);
        // A chest with no slots would make the floorMod below divide by zero.
        if (inventory.getSlots() == 0) return;
        int cursor = Math.floorMod(port.machine.getInt("slotCursor"), inventory.getSlots()), budget = 32;
        for (int offset = 0; offset < inventory.getSlots(); offset++) {
            int slot = (cursor + offset) % inventory.getSlots(); ItemStack seen = inventory.getStackInSlot(slot);
            if (seen.isEmpty() || !selected(owner, rules, seen)) continue;
            for (var endpoint : chests) {
                if (budget-- <= 0) { port.machine.putInt("slotCursor", (slot + 1) % inventory.getSlots()); port.machine.putString("state", "port_wait"); return; }
                var target = AutomationRuntime.endpointChest(owner, first.hub, endpoint); if (target == null) continue;
                var fresh = InventoryAccess.external(level, port, selected);
                if (fresh == null || !online(owner, level, port, first)) return;
                // The chest may have shrunk since the scan began; the simulated extraction then
                // checks the slot still holds a stack that passes the filter.
                if (slot >= fresh.getSlots()) return; ItemStack now = fresh.extractItem(slot, 64, true);
                if (now.isEmpty() || !selected(owner, rules, now)) continue;
                int amount = InventoryAccess.move(new HandlerContainer(fresh, level, selected), slot, target, 64);
                if (amount <= 0) continue; moved(port, amount);
                port.machine.putInt("slotCursor", (slot + 1) % fresh.getSlots()); return;
            }
        }
        // No slot could be moved in this call.
        port.machine.putString("state", "port_wait");
    }

    /**
     * hub is the storage device; gateway is the device the cable reached, either that storage
     * itself or a connector linked to it.
     */
    @DiagnosticsInstrumented
    public record Connection(DeviceRecord hub, DeviceRecord gateway) {}
}
