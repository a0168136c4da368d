package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

@DiagnosticsInstrumented
public final class AutomationRuntime {

    // Walks cables from the device (up to 256 visited blocks, 32 blocks Manhattan distance)
    // and records which faces of each reachable rack or inventory touch the network.
    public static Map<BlockPos, java.util.Set<Direction>> connectedFaces(ServerLevel l, DeviceRecord d) {
        // The scan runs only from a loaded storage or connector block whose entity still carries
        // this record's id. Otherwise the result is empty.
        if (!l.hasChunkAt(d.position)
                || !(l.getBlockState(d.position).is(IoTAddon.STORAGE.get()) || l.getBlockState(d.position).is(IoTAddon.CONNECTOR.get()))
                || !(l.getBlockEntity(d.position) instanceof MinerBlockEntity be) || !Objects.equals(be.deviceId, d.id)) return Map.of();
        Map<BlockPos, java.util.Set<Direction>> found = new LinkedHashMap<>();
        java.util.Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(d.position); seen.add(d.position);
        // The cap counts only the start block and cables, because inventories and racks are never
        // added to seen. An inventory touching several cables can therefore collect several faces.
        // One pass can add up to six cables, so seen may end slightly above 256.
        while (!queue.isEmpty() && seen.size() <= 256) {
            BlockPos p = queue.removeFirst();
            for (Direction dir : Direction.values()) {
                BlockPos q = p.relative(dir);
                // Distance is measured from the device, not from the previous cable. Unloaded
                // chunks are skipped rather than loaded.
                if (seen.contains(q) || q.distManhattan(d.position) > 32 || !l.hasChunkAt(q)) continue;
                BlockState s = l.getBlockState(q);
                // Every block of a rack maps to its root, so the rack is one entry. The face
                // stored is the target's side that touches the cable.
                if (s.getBlock() instanceof RackBlock) found.computeIfAbsent(RackBlock.root(q, s), ignored -> java.util.EnumSet.noneOf(Direction.class)).add(dir.getOpposite());
                else if (s.is(IoTAddon.CABLE.get())) { seen.add(q.immutable()); queue.addLast(q.immutable()); }
                else if (!(l.getBlockEntity(q) instanceof MinerBlockEntity) && InventoryAccess.available(l, q))
                    found.computeIfAbsent(q.immutable(), pos -> java.util.EnumSet.noneOf(Direction.class)).add(dir.getOpposite());
            }
        }
        return found;
    }

    // Racks resolve to their root block; double chests resolve to the half with the lower packed position.
    public static BlockPos canonical(ServerLevel l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        if (s.getBlock() instanceof RackBlock) return RackBlock.root(p, s);
        // Both halves of a double chest map to one key, so one chest cannot be both input and
        // output through different halves.
        if (s.getBlock() instanceof ChestBlock && s.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = p.relative(ChestBlock.getConnectedDirection(s));
            if (other.asLong() < p.asLong()) return other;
        }
        return p;
    }

    private static void configurePort(ServerLevel l, DeviceRecord d, CompoundTag data) {
        BlockPos pos = BlockPos.of(data.getLong("chest"));
        if (!connected(l, d).contains(pos)) throw new IllegalArgumentException("iot.error.cable");
        if (chest(l, d, pos, true) == null) throw new IllegalArgumentException("iot.error.storage_access");
        ListTag ports = d.machine.getList("outputs", 10);
        BlockPos key = canonical(l, pos);
        if (data.getString("selection").equals("input")) {
            for (Tag v : ports) if (canonical(l, BlockPos.of(((CompoundTag) v).getLong("pos"))).equals(key)) throw new IllegalArgumentException("iot.error.same_chest");
            d.machine.putLong("input", pos.asLong());
        } else {
            if (d.machine.contains("input") && canonical(l, BlockPos.of(d.machine.getLong("input"))).equals(key)) throw new IllegalArgumentException("iot.error.same_chest");
            CompoundTag record = null;
            // If several stored ports resolve to the same chest, the last one is updated.
            for (Tag v : ports) if (canonical(l, BlockPos.of(((CompoundTag) v).getLong("pos"))).equals(key)) record = (CompoundTag) v;
            if (record == null) {
                if (ports.size() >= 8) throw new IllegalArgumentException("iot.error.ports");
                record = new CompoundTag(); ports.add(record);
            }
            record.putLong("pos", pos.asLong());
            record.put("filter", data.getList("filter", 8).copy());
            // getList returns a detached empty list when "outputs" is absent, so a newly created
            // list has to be stored back.
            d.machine.put("outputs", ports);
        }
        // Any port change resets the job and state, and marks the store dirty.
        settings(d, data); d.machine.putString("job", ""); d.machine.putString("state", "idle"); DeviceStore.get(l.getServer()).setDirty();
    }

    private static void organize(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine; if (!t.contains("input") || t.getList("outputs", 10).isEmpty()) { t.putString("state", "storage_idle"); return; }
        java.util.Set<BlockPos> graph = connected(l, d); BlockPos inputPos = BlockPos.of(t.getLong("input")); if (!graph.contains(inputPos)) { t.putString("state", "cable_broken"); return; }
        Container input = chest(l, d, inputPos, true); if (input == null) { t.putString("state", "protected"); return; }
        ListTag ports = t.getList("outputs", 10); boolean blocked = false, unmatched = false;
        for (int slot = 0; slot < input.getContainerSize(); slot++) {
            ItemStack stack = input.getItem(slot); if (stack.isEmpty()) continue; boolean matches = false;
            // Ports with a filter are tried before catch-all ports.
            for (CompoundTag rule : ports.stream().map(v -> (CompoundTag)v).sorted(Comparator.comparingInt(v -> v.getList("filter", 8).isEmpty() ? 1 : 0)).toList()) {
                ListTag filter = rule.getList("filter", 8); String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); if (!filter.isEmpty() && filter.stream().noneMatch(v -> v.getAsString().equals(id))) continue; matches = true;
                BlockPos dest = BlockPos.of(rule.getLong("pos"));
                // A port that resolves to the input chest is treated as blocked.
                if (!graph.contains(dest) || canonical(l, dest).equals(canonical(l, inputPos))) { blocked = true; continue; }
                Container out = chest(l, d, dest, true); if (out == null) { blocked = true; continue; }
                stack = input.getItem(slot);
                if (stack.isEmpty()) break;
                String currentId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                if (!filter.isEmpty() && filter.stream().noneMatch(v -> v.getAsString().equals(currentId))) continue;
                int n = InventoryAccess.move(input, slot, out, 64);
                // At most one stack of up to 64 items moves per call. A port that accepted nothing
                // counts as blocked, and the next matching port is tried.
                if (n > 0) { input.setChanged(); t.putLong("moved", t.getLong("moved") + n); t.putString("state", "organizing"); return; } blocked = true;
            }
            if (!matches) unmatched = true;
        }
        // A blocked matching port takes priority over unmatched stacks in the reported state.
        t.putString("state", blocked ? "storage_wait" : unmatched ? "unmatched" : "storage_idle");
    }

    public static void describe(ServerLevel l, DeviceRecord d, CompoundTag reply) {
        if (d.type.equals("caretaker") && d.machine.contains("a")) {
            CompoundTag counts = new CompoundTag();
            for (var a : animals(l,d)) counts.putInt(species(a), counts.getInt(species(a))+1);
            reply.put("counts", counts);
        }
        if (d.type.equals("storage")) {
            java.util.Set<BlockPos> graph = connected(l, d); reply.putInt("connectedChests", graph.size());
        }
    }

    public static List<Endpoint> storageEndpoints(ServerPlayer p, DeviceRecord hub) {
        DeviceChunkLoader.wake(IoTNetwork.level(p, hub), hub);
        ArrayList<DeviceRecord> gateways = new ArrayList<>(); gateways.add(hub);
        for (DeviceRecord d : DeviceStore.get(p.getServer()).owned(p.getUUID()))
            if (d.type.equals("connector") && d.enabled && d.machine.hasUUID("hub") && d.machine.getUUID("hub").equals(hub.id) && wakeGateway(p, d) && remoteGateway(p, hub, d)) gateways.add(d);
        ArrayList<Endpoint> result = new ArrayList<>(); HashSet<String> unique = new HashSet<>();
        for (DeviceRecord gateway : gateways) {
            ServerLevel l = IoTNetwork.level(p, gateway); if (l == null) continue;
            // Sorting by packed position keeps the endpoint order the same between calls.
            for (BlockPos pos : connected(l, gateway).stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
                // Ender chests share one inventory per owner, so they count once across all gateways.
                if (unique.add(l.getBlockEntity(pos) instanceof EnderChestBlockEntity ? "ender:" + hub.owner : l.dimension().location() + ":" + canonical(l, pos).asLong()))
                    result.add(new Endpoint(l, gateway, pos));
            }
        }
        return result;
    }

    /**
     * This always returns true, so it can sit in a condition chain just for waking the connector's
     * chunk before remoteGateway runs. It only runs if the earlier conditions pass.
     */
    private static boolean wakeGateway(ServerPlayer p, DeviceRecord d) {
        DeviceChunkLoader.wake(IoTNetwork.level(p, d), d);
        return true;
    }

    public static boolean remoteGateway(ServerPlayer p, DeviceRecord hub, DeviceRecord connector) {
        if (!connector.type.equals("connector") || !connector.owner.equals(hub.owner) || !hub.owner.equals(p.getUUID())
                || !connector.enabled || !hub.enabled || !connector.machine.hasUUID("hub") || !connector.machine.getUUID("hub").equals(hub.id)) return false;
        // Both signal checks use the player's inherited network. The player must own the hub.
        ServerLevel h = IoTNetwork.level(p, hub), c = IoTNetwork.level(p, connector); String bridge = MobileNetworkBridge.inheritedNetwork(p);
        return IoTNetwork.installed(h, hub) && IoTNetwork.installed(c, connector) && MobileNetworkBridge.phoneOnline(p)
                && MobileNetworkBridge.signal(p, h, hub.position, bridge).connected()
                && MobileNetworkBridge.signal(p, c, connector.position, bridge).connected();
    }
}
