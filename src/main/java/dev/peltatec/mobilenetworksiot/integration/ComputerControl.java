/*
 * Serves a hub-scoped remote-control interface to computers and reports every outcome as a map.
 * Each public call runs inside result, which turns any IllegalArgumentException into an ok=false
 * map with a code and a readable message. Every call first passes access, which checks the storage
 * hub, charges its per-second read or write budget and checks its signal. target then resolves a
 * job device owned by the hub's owner. getDevices and getDevice describe jobs, and runJob sends
 * resume, stop or home through DeviceCommands after checking the target's own level and signal.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DeviceCommands;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

@DiagnosticsInstrumented
public record ComputerControl(ServerLevel level, UUID hubId) {
    /**
     * Device types treated as jobs; both listing and target lookup filter on this set.
     */
    private static final Set<String> JOBS = Set.of("miner", "fast_miner", "farmer", "caretaker", "forester", "builder", "sentinel", "body_guard");
    /**
     * Static, so every instance built for the same hub id draws on one budget; entries are created
     * lazily in access and removed only by forget or clear.
     */
    private static final Map<UUID, Budget> BUDGETS = new HashMap<>();

    public static void forget(UUID id) { BUDGETS.remove(id); }
    public static void clear() { BUDGETS.clear(); }

    /**
     * Hub checks come before the budget, so calls to an unavailable or disabled hub cost nothing,
     * but the signal check comes after, so a call refused for signal still uses up budget.
     */
    private DeviceRecord access(boolean write) {
        var hub = DeviceStore.get(level.getServer()).find(hubId);
        if (hub == null || !hub.type.equals("storage") || !hub.dimension.equals(level.dimension().location().toString())
                || !level.hasChunkAt(hub.position) || !IoTNetwork.installed(level, hub)) throw new IllegalArgumentException("iot.computer.hub_unavailable");
        if (!hub.machine.getBoolean("computerControl")) throw new IllegalArgumentException("iot.computer.disabled");
        var budget = BUDGETS.computeIfAbsent(hubId, ignored -> new Budget());
        // One window per 20 game ticks: ticks 40 to 59 give window 2, and tick 60 starts window 3
        // with both counters reset.
        long window = level.getGameTime() / 20;
        if (budget.window != window) { budget.window = window; budget.reads = 0; budget.writes = 0; }
        // The post-increment compares the old count, so writes 0 to 3 pass and the fifth write in
        // a window throws; reads allow 32 and refuse the 33rd. Counters keep rising on refused
        // calls.
        if (write ? budget.writes++ >= 4 : budget.reads++ >= 32) throw new IllegalArgumentException("iot.computer.rate_limit");
        var actor = MinerRuntime.actor(level, hub);
        if (!hub.enabled || !MobileNetworkBridge.signal(actor, level, hub.position, MobileNetworkBridge.inheritedNetwork(hub.owner, level)).connected())
            throw new IllegalArgumentException("iot.error.signal");
        return hub;
    }

    private DeviceRecord target(DeviceRecord hub, String id) {
        // Requiring exactly 36 characters limits input to the full hyphenated form before parsing.
        if (id == null || id.length() != 36) throw new IllegalArgumentException("iot.computer.device_unavailable");
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            throw new IllegalArgumentException("iot.computer.device_unavailable");
        }
        DeviceRecord d = DeviceStore.get(level.getServer()).find(uuid);
        // Missing, foreign-owned and non-job devices all give the same code, so a caller cannot
        // tell them apart.
        if (d == null || !d.owner.equals(hub.owner) || !JOBS.contains(d.type)) throw new IllegalArgumentException("iot.computer.device_unavailable");
        return d;
    }

    /**
     * Flattens the record into plain maps, with the position nested as its own x/y/z map.
     */
    private Map<String, Object> describe(DeviceRecord d) {
        return Map.of("id", d.id.toString(), "name", d.name, "type", d.type, "dimension", d.dimension, "enabled", d.enabled,
                "job", d.machine.getString("job"), "state", d.machine.getString("state"),
                "position", Map.of("x", d.position.getX(), "y", d.position.getY(), "z", d.position.getZ()));
    }

    public Map<String, Object> getDevices(int offset) {
        return result(() -> {
            var hub = access(false);
            // Checked after access, so a negative offset still costs a read.
            if (offset < 0) throw new IllegalArgumentException("iot.computer.offset");
            var all = DeviceStore.get(level.getServer()).owned(hub.owner).stream().filter(d -> JOBS.contains(d.type)).toList();
            // The long cast keeps offset + 32 from overflowing. With 50 jobs, offset 0 gives rows
            // 0 to 31 and nextOffset 32, offset 32 gives rows 32 to 49 and nextOffset -1, and
            // offset 100 gives an empty page.
            int start = Math.min(offset, all.size()), end = (int) Math.min((long) offset + 32, all.size());
            var rows = all.subList(start, end).stream().map(this::describe).toList();
            return Map.of("ok", true, "devices", rows, "nextOffset", end < all.size() ? end : -1);
        });
    }

    public Map<String, Object> getDevice(String id) {
        return result(() -> Map.of("ok", true, "device", describe(target(access(false), id))));
    }

    public Map<String, Object> runJob(String id, String command) {
        return result(() -> {
            var hub = access(true);
            var d = target(hub, id);
            // && binds tighter than ||, so home is refused only for types outside the four listed,
            // while unknown commands are always refused.
            if (!Set.of("resume", "stop", "home").contains(command)
                    || command.equals("home") && !Set.of("miner", "fast_miner", "farmer", "caretaker").contains(d.type))
                throw new IllegalArgumentException("iot.computer.command");
            // The command runs from the target's own level, over the network it inherits.
            var actor = MinerRuntime.actor(level, hub);
            // The target may sit in a different level from the hub, so it is resolved through the
            // hub's actor.
            var levelAtHome = IoTNetwork.level(actor, d);
            if (levelAtHome == null || !levelAtHome.hasChunkAt(d.position) || !IoTNetwork.installed(levelAtHome, d))
                throw new IllegalArgumentException("iot.error.unloaded");
            actor = MinerRuntime.actor(levelAtHome, d);
            var network = MobileNetworkBridge.inheritedNetwork(d.owner, levelAtHome);
            if (!d.enabled || !MobileNetworkBridge.signal(actor, levelAtHome, d.position, network).connected())
                throw new IllegalArgumentException("iot.error.signal");
            var request = new CompoundTag();
            request.putString("command", command);
            // The inherited network is stored on the record before execution so the command runs
            // with it.
            d.network = network;
            // IllegalArgumentExceptions thrown here surface through result, for example as
            // iot.error.chest.
            DeviceCommands.execute(actor, d, request, false);
            return Map.of("ok", true, "device", describe(d));
        });
    }

    /**
     * Only IllegalArgumentException is caught; other exceptions propagate. A null message becomes
     * iot.error.settings, and codes without a case are echoed in the default message.
     */
    private static Map<String, Object> result(Supplier<Map<String, Object>> action) {
        try { return action.get(); }
        catch (IllegalArgumentException e) {
            String code = Optional.ofNullable(e.getMessage()).orElse("iot.error.settings");
            return Map.of("ok", false, "error", code, "message", switch (code) {
                case "iot.computer.disabled" -> "The Hub owner must enable computer control locally with a screwdriver or Smart Glasses.";
                case "iot.computer.rate_limit" -> "This Hub permits 32 reads and 4 job commands per second, shared by all connected computers.";
                case "iot.computer.device_unavailable" -> "No supported job owned by this Hub owner matches that ID.";
                case "iot.computer.command" -> "Use resume or stop; home is available for miners, farmers and ranchers.";
                case "iot.computer.offset" -> "Device offset must be zero or greater. Each page contains at most 32 jobs.";
                case "iot.computer.hub_unavailable" -> "The physical IoT Hub is no longer available.";
                case "iot.error.signal" -> "The Hub or target needs an enabled device and valid Mobile Networks service and signal.";
                case "iot.error.unloaded" -> "The target is not physically installed in an already loaded chunk.";
                case "iot.error.chest", "iot.error.selection_area_first" -> "Configure the job's area, origin, supply and destination before resuming.";
                default -> "The IoT job refused this request: " + code;
            });
        }
    }

    /**
     * window starts at Long.MIN_VALUE, so the first access always resets the counters.
     */
    @DiagnosticsInstrumented private static final class Budget { long window = Long.MIN_VALUE; int reads, writes; }
}
