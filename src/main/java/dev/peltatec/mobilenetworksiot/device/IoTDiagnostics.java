/*
 * Collects diagnostic data about registered IoT devices and writes it to rotating JSON-lines logs
 * and pretty-printed snapshot reports under logs/iot-debug in the game directory. Gameplay code
 * feeds it through hit, event, command, lifecycle and issue, which share a bounded event history
 * and per-signature repeat counters guarded by one lock. tick compares each registry record with a
 * per-device Watch, logs state and progress changes, and raises failures when a device stalls,
 * loses its block or entity, or loses its chunk loading. A thread-local REPORTING flag keeps
 * diagnostic code from recording into itself, and a thread-local Context set by scope supplies
 * owner, device and request to faults raised without a record.
 */
package dev.peltatec.mobilenetworksiot.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRecovery;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** Captures enough deterministic state to reconstruct silent IoT failures later. */
public final class IoTDiagnostics {
    /**
     * Pretty printing is used only for standalone snapshot files; LINES keeps each appended log
     * entry on a single line so the .jsonl files hold one JSON object per line.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson LINES = new Gson();
    /**
     * Cap on HISTORY; every writer drops the oldest entry before adding once the size reaches this
     * value.
     */
    private static final int MAX_EVENTS = 2_048;
    /**
     * Snapshot files kept per scope (one owner, or "all"); MAX_FILES is the cap across all
     * snapshot files together.
     */
    private static final int MAX_REPORTS = 20;
    private static final int MAX_FILES = 80;
    /**
     * At the normal 20 ticks per second this is 1200 ticks, the "60 seconds" without progress that
     * inspect reports.
     */
    private static final long RECOVERY_FAILURE_TICKS = 20L * 60L;
    /**
     * Ticks a missing block entity or entity is tolerated (2 seconds at 20 ticks per second)
     * before a failure is raised; CHUNK_SETTLE_TICKS is the same for missing forced chunks (5
     * seconds).
     */
    private static final long ENTITY_SETTLE_TICKS = 40L;
    private static final long CHUNK_SETTLE_TICKS = 100L;
    /**
     * Wall-clock milliseconds, not ticks, between two captured snapshots of the same fault
     * signature.
     */
    private static final long REPEAT_SNAPSHOT_MS = 30_000L;
    /**
     * Size at which append rotates a side log; 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final long LOG_LIMIT_BYTES = 4L * 1024L * 1024L;
    /**
     * Guards HISTORY, OBSERVED, FAULTS and the log file appends; CALLS is a concurrent map and is
     * updated without it.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<JsonObject> HISTORY = new ArrayDeque<>();
    /**
     * Throwable does not override equals, so entries match by instance, and an entry disappears
     * once its exception is garbage collected.
     */
    private static final Map<Throwable, Boolean> OBSERVED = new WeakHashMap<>();
    /**
     * Keyed by the signature built in issue; holds the repeat count and last snapshot time for
     * each.
     */
    private static final Map<String, Fault> FAULTS = new HashMap<>();
    private static final Map<String, LongAdder> CALLS = new ConcurrentHashMap<>();
    /**
     * One Watch per device id, only touched by tick and clear.
     */
    private static final Map<UUID, Watch> WATCHED = new HashMap<>();
    /**
     * True while the current thread is inside issue or snapshot; every public hook returns early
     * on it so building a report never records or counts itself.
     */
    private static final ThreadLocal<Boolean> REPORTING = ThreadLocal.withInitial(() -> false);
    /**
     * Request context of the current thread, installed by scope and restored by Scope.close.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
    /**
     * Remembered server for hooks that receive none, such as unexpected and lifecycle.
     */
    private static volatile MinecraftServer currentServer;
    private static volatile String clientContext = "starting";
    private static String artifactHash;
    /**
     * States that count as blocked: entering one raises a failure in tick, and a device in one is
     * exempt from the stall check in inspect.
     */
    private static final Set<String> BLOCKED = Set.of("error", "missing", "recovering", "recovery_failed",
            "recovery_blocked", "no_supply", "no_chest", "chest_full", "protected", "blocked",
            "no_energy", "no_storage", "no_network", "no_connection", "no_cable", "port_signal",
            "port_overlap", "chest_blocked", "occupied", "empty_filter");

    /**
     * Per-signature counter; lastSnapshot is a wall-clock millisecond time, and 0 means no
     * snapshot has been captured yet.
     */
    private static final class Fault {
        long count;
        long lastSnapshot;
    }

    /**
     * Last observed state and progress strings of one device. They start empty while the built
     * strings are never empty, so the first tick that sees a device always logs a state event.
     */
    private static final class Watch {
        final UUID owner;
        String state = "";
        String progress = "";
        long lastProgress;
        /** First tick in which the block entity backing a registry record disappeared. */
        long missingSince = -1L;
        /** Tick in which a registry-backed device first asked for missing forced chunks. */
        long loadingSince = -1L;
        /**
         * lastProgress starts at the creation tick, so the stall timer counts from when watching
         * began rather than from tick zero.
         */
        Watch(long now, UUID owner) {
            this.lastProgress = now;
            this.owner = owner;
        }
    }

    private record Context(UUID owner, UUID device, String operation) {}

    /**
     * Field initializers run before the constructor body, so previous holds the outer context
     * before the new one is installed; closing restores it, which lets nested scopes unwind in
     * order.
     */
    public static final class Scope implements AutoCloseable {
        private final Context previous = CONTEXT.get();

        private Scope(Context next) {
            CONTEXT.set(next);
        }

        @Override
        public void close() {
            // Removing instead of setting null drops the thread-local entry when there was no
            // outer context.
            if (previous == null) {
                CONTEXT.remove();
            } else {
                CONTEXT.set(previous);
            }
        }
    }

    private IoTDiagnostics() {}

    /**
     * Only the latest server is kept; later calls overwrite it.
     */
    public static void attach(MinecraftServer server) {
        currentServer = server;
    }

    /** Counts calls of a named high-level behavior. */
    public static void hit(String operation) {
        // Calls made while a report is being built are not counted, so counters reflect gameplay
        // calls only.
        if (REPORTING.get()) {
            return;
        }
        // computeIfAbsent on the concurrent map creates at most one adder per name even when
        // threads race.
        try {
            CALLS.computeIfAbsent(operation, key -> new LongAdder()).increment();
        } catch (Throwable ignored) {
            // A diagnostic counter must never replace the original gameplay error.
        }
    }

    /**
     * Returns the call counters sorted by operation name; each value is the adder's current sum.
     */
    public static JsonObject functions() {
        JsonObject result = new JsonObject();
        CALLS.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> result.addProperty(entry.getKey(), entry.getValue().sum()));
        return result;
    }

    /** Reports an unexpected exception once per throwable instance. */
    public static void unexpected(String operation, Throwable error, DeviceRecord device) {
        // Ignored while reporting so an exception thrown during report building is not reported
        // through the same path.
        if (REPORTING.get() || error == null) {
            return;
        }
        // Autocrafting shortages are not reported here.
        if (error.getClass().getName().equals(
                "dev.peltatec.mobilenetworksiot.automation.Autocrafting$Missing")) {
            return;
        }
        try {
            synchronized (LOCK) {
                // put returns the earlier value, so a non-null result means this exact instance
                // was already reported, for example when it is rethrown past several catch sites.
                if (OBSERVED.put(error, true) != null) {
                    return;
                }
            }
            // Uses the remembered server; issue decides from the current thread whether a full
            // snapshot is possible.
            issue(currentServer, device, operation, error.getClass().getName() + ": "
                    + clean(error.getMessage()), error);
        } catch (Throwable diagnosticError) {
            // Any failure inside the diagnostics is logged here and never propagates to the
            // gameplay caller.
            LogUtils.getLogger().error("[IOT_DEBUG] Diagnostic failure in {}", operation, diagnosticError);
        }
    }

    /**
     * Also attaches the player's server; the returned Scope must be closed to restore the previous
     * context.
     */
    public static Scope scope(ServerPlayer p,UUID device, String operation) {
        attach(p.getServer());
        return new Scope(new Context(p.getUUID(),device,operation));
    }

    public static void clientContext(String context) {
        // Stored cleaned, so at most 240 characters on one line; it is attached to client-side
        // issues and to reports.
        clientContext = clean(context);
    }

    public static void clientEvent(String operation,UUID device,String detail) {
        // With a null server the side comes from the thread name and no tick is recorded.
        event(null,null,operation,device,detail);
    }

    public static void event(
        MinecraftServer server, UUID owner, String kind, UUID device, String detail
    ) {
        if (REPORTING.get()) {
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("time", Instant.now().toString());
        entry.addProperty("side", side(server));
        // Game time is only read on the server thread; entries from other threads carry wall-clock
        // time only.
        if (server != null && server.isSameThread()) {
            entry.addProperty("tick", server.overworld().getGameTime());
        }
        entry.addProperty("kind", kind);
        if (owner != null) {
            entry.addProperty("owner", owner.toString());
        }
        if (device != null) {
            entry.addProperty("device", device.toString());
        }
        entry.addProperty("detail", clean(detail));
        // Remove-then-add keeps HISTORY at no more than MAX_EVENTS entries.
        synchronized (LOCK) {
            if (HISTORY.size() >= MAX_EVENTS) {
                HISTORY.removeFirst();
            }
            HISTORY.addLast(entry);
        }
    }

    public static void command(ServerPlayer player, DeviceRecord device, CompoundTag request, boolean local) {
        // selected is the number of string entries in the request's "miners" list, 0 when the list
        // is absent.
        event(player.getServer(), player.getUUID(), "command", device.id,
                "command=" + clean(request.getString("command")) + " local=" + local
                        + " selected=" + request.getList("miners", Tag.TAG_STRING).size());
    }

    public static void rejection(ServerPlayer player, String reason) {
        // Faults rejected inside a scope are tied to the scope's device, but only when that device
        // belongs to the rejected player; otherwise issue falls back to the context ids.
        Context context = CONTEXT.get();
        DeviceRecord device = null;
        if (context != null && context.device != null) {
            device = DeviceStore.get(player.getServer()).find(context.device);
            if (device != null && !device.owner.equals(player.getUUID())) {
                device = null;
            }
        }
        // Without a scope the operation is reported as "network.reply".
        issue(player.getServer(), device, context == null ? "network.reply" : context.operation, reason, null);
    }

    public static void failure(MinecraftServer server, DeviceRecord device, String reason) {
        // The operation name is derived from the type, e.g. a farmer record yields
        // "farmer.failure", so the signature in issue separates faults by device type.
        issue(server, device, device.type + ".failure", reason, null);
    }

    /** Records a registry lifecycle action together with the call origin. */
    public static void lifecycle(DeviceRecord device, String action) {
        if (REPORTING.get()) {
            return;
        }
        try {
            JsonObject entry = new JsonObject();
            entry.addProperty("time", Instant.now().toString());
            entry.addProperty("side", side(currentServer));
            entry.addProperty("kind", "registry-" + action);
            entry.addProperty("device", device.id.toString());
            entry.addProperty("owner", device.owner.toString());
            entry.addProperty("type", device.type);
            entry.addProperty("position", device.position.toShortString());
            entry.addProperty("dimension", device.dimension);
            JsonArray origin = new JsonArray();
            // Frames of this class and of Thread are skipped, which drops getStackTrace itself,
            // and at most 12 caller frames are kept.
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (!frame.getClassName().equals(IoTDiagnostics.class.getName())
                        && !frame.getClassName().equals(Thread.class.getName()) && origin.size() < 12) {
                    origin.add(frame.toString());
                }
            }
            entry.add("origin", origin);
            synchronized (LOCK) {
                if (HISTORY.size() >= MAX_EVENTS) {
                    HISTORY.removeFirst();
                }
                HISTORY.addLast(entry);
                // Appending inside the lock keeps concurrent writers from interleaving lines or
                // racing a rotation.
                append(side(currentServer), entry);
            }
        } catch (Throwable error) {
            LogUtils.getLogger().error("[IOT_DEBUG] Cannot record registry lifecycle", error);
        }
    }

    /**
     * Writes the fault to the side log. Repeated identical faults capture a snapshot at most once
     * per interval; on the server thread a full report is saved, elsewhere the event history is attached.
     */
    public static void issue(
        MinecraftServer server, DeviceRecord device, String operation, String reason, Throwable error
    ) {
        if (REPORTING.get()) {
            return;
        }
        boolean previous = REPORTING.get();
        // Set before any work so snapshot, report and the hooks they reach all return early on
        // this thread.
        REPORTING.set(true);
        try {
            String side = side(server);
            Context context = CONTEXT.get();
            // The device record wins over the thread context; with neither, owner and id stay
            // null.
            UUID owner = device != null ? device.owner : context == null ? null : context.owner;
            UUID id = device != null ? device.id : context == null ? null : context.device;
            // A null id prints as "null", so id-less faults with the same side, operation and
            // reason share one signature and one counter.
            String signature = side + ':' + operation + ':' + id + ':' + clean(reason);
            long occurrence;
            long now = System.currentTimeMillis();
            boolean capture;
            synchronized (LOCK) {
                // When 4,096 signatures exist and a new one arrives, all counters are dropped, so
                // occurrence numbers restart at 1.
                if (FAULTS.size() >= 4_096 && !FAULTS.containsKey(signature)) {
                    FAULTS.clear();
                }
                Fault fault = FAULTS.computeIfAbsent(signature, ignored -> new Fault());
                occurrence = ++fault.count;
                // The first occurrence always captures; later ones capture only 30,000 ms after
                // the last capture. Occurrences at 0 s, 10 s and 31 s capture at 0 s and 31 s.
                capture = fault.lastSnapshot == 0L || now - fault.lastSnapshot >= REPEAT_SNAPSHOT_MS;
                if (capture) {
                    fault.lastSnapshot = now;
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("time", Instant.now().toString());
            entry.addProperty("kind", "issue");
            entry.addProperty("side", side);
            entry.addProperty("thread", Thread.currentThread().getName());
            entry.addProperty("operation", operation);
            entry.addProperty("reason", clean(reason));
            entry.addProperty("occurrence", occurrence);
            if (owner != null) {
                entry.addProperty("owner", owner.toString());
            }
            if (id != null) {
                entry.addProperty("device", id.toString());
            }
            if (context != null) {
                entry.addProperty("request", context.operation);
            }
            if (device != null) {
                entry.addProperty("type", device.type);
                entry.addProperty("position", device.position.toShortString());
                entry.addProperty("dimension", device.dimension);
                entry.addProperty("job", device.machine.getString("job"));
                entry.addProperty("state", device.machine.getString("state"));
            }
            if (error != null) {
                StringWriter out = new StringWriter();
                error.printStackTrace(new PrintWriter(out));
                entry.addProperty("stackTrace", out.toString());
            }
            if (side.equals("client")) {
                entry.addProperty("clientContext", clientContext);
            }
            if (capture) {
                // A full report reads world state, which is only done on the server thread;
                // elsewhere the in-memory history and counters are embedded in the log entry
                // instead.
                if (server != null && server.isSameThread() && server.overworld() != null) {
                    try {
                        entry.addProperty("report", snapshot(server, owner, operation + ": "
                                + clean(reason)).getFileName().toString());
                    } catch (RuntimeException snapshotError) {
                        entry.addProperty("reportError", clean(snapshotError.getMessage()));
                    }
                } else {
                    JsonArray history = new JsonArray();
                    synchronized (LOCK) {
                        HISTORY.forEach(event -> history.add(event.deepCopy()));
                    }
                    entry.add("events", history);
                    entry.add("functions", functions());
                    entry.addProperty("addonSha256", artifactHash());
                }
            }
            // The history copy drops the bulky fields so later reports do not nest earlier
            // histories, while the log file gets the full entry.
            synchronized (LOCK) {
                if (HISTORY.size() >= MAX_EVENTS) {
                    HISTORY.removeFirst();
                }
                JsonObject summary = entry.deepCopy();
                summary.remove("events");
                summary.remove("functions");
                summary.remove("stackTrace");
                HISTORY.addLast(summary);
                append(side, entry);
            }
            // Console logging follows the same throttle as snapshots, so a repeating fault logs at
            // most once per interval.
            if (capture) {
                if (error == null) {
                    LogUtils.getLogger().warn("[IOT_DEBUG] {} {} {} occurrence={}", operation, id,
                            clean(reason), occurrence);
                } else {
                    LogUtils.getLogger().error("[IOT_DEBUG] " + operation + " device=" + id
                            + " occurrence=" + occurrence, error);
                }
            }
        } catch (Throwable diagnosticError) {
            LogUtils.getLogger().error("[IOT_DEBUG] Cannot write automatic diagnostics", diagnosticError);
        } finally {
            // Restored rather than cleared, matching how snapshot restores its own saved value.
            REPORTING.set(previous);
        }
    }

    /**
     * Off the server thread the side is guessed from the thread name: a name containing "Render"
     * or "Client" gives "client", one containing "Server" gives "server", anything else
     * "background".
     */
    private static String side(MinecraftServer server) {
        if (server != null && server.isSameThread()) {
            return "server";
        }
        String name = Thread.currentThread().getName();
        return name.contains("Render") || name.contains("Client") ? "client"
                : name.contains("Server") ? "server" : "background";
    }

    /**
     * The caller holds LOCK. When the side log reaches the limit, .3 moves to .4, .2 to .3, .1 to
     * .2 and the current file to .1, so at most four old files remain and the oldest .4 is
     * overwritten.
     */
    private static void append(String side, JsonObject entry) throws IOException {
        Path folder = FMLPaths.GAMEDIR.get().resolve("logs/iot-debug");
        Files.createDirectories(folder);
        Path path = folder.resolve("iot-" + side + ".jsonl");
        if (Files.exists(path) && Files.size(path) >= LOG_LIMIT_BYTES) {
            for (int i = 3; i >= 1; i--) {
                Path older = folder.resolve("iot-" + side + "." + i + ".jsonl");
                if (Files.exists(older)) {
                    Files.move(older, folder.resolve("iot-" + side + "." + (i + 1) + ".jsonl"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.move(path, folder.resolve("iot-" + side + ".1.jsonl"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(path, LINES.toJson(entry) + '\n', StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** State transitions are logged immediately; progress samples catch stalls. */
    public static void tick(MinecraftServer server) {
        // Each call samples every registered device once, using overworld game time as the clock
        // for all watches.
        attach(server);
        long now = server.overworld().getGameTime();
        HashSet<UUID> present = new HashSet<>();
        for (DeviceRecord device : DeviceStore.get(server).all()) {
            present.add(device.id);
            Watch watch = WATCHED.computeIfAbsent(device.id, ignored -> new Watch(now, device.owner));
            String state = "job=" + device.machine.getString("job")
                    + " state=" + device.machine.getString("state") + " enabled=" + device.enabled;
            // State changes are logged on any tick, not only on sampled ones.
            if (!state.equals(watch.state)) {
                event(server, device.owner, "state", device.id, state);
                watch.state = state;
                // The failure is raised only on the transition into a blocked state, not on every
                // tick the device stays in it.
                if (BLOCKED.contains(device.machine.getString("state"))) {
                    failure(server, device, "state transition: " + state);
                }
            }
            // Progress sampling and inspection run only when game time is a multiple of 20, once
            // per second at normal speed.
            if (now % 20L != 0L) {
                continue;
            }
            String progress = "position=" + device.position.toShortString()
                    + " cursor=" + device.machine.getLong("cursor")
                    + " completed=" + device.machine.getInt("completed") + '/'
                    + device.machine.getInt("total")
                    + " scan=" + device.machine.getLong("scanDone")
                    + " inventoryStacks=" + device.machine.getList("items", Tag.TAG_COMPOUND).size();
            if (device.type.equals("miner_central")) {
                // For a central, each active worker's id, position and cursor are appended, so a
                // stalled worker changes the central's progress string too; ids not in the store
                // are skipped.
                for (Tag value : device.machine.getList("activeMiners", Tag.TAG_STRING)) {
                    DeviceRecord worker = DeviceStore.get(server).find(UUID.fromString(value.getAsString()));
                    if (worker != null) {
                        progress += " worker=" + worker.id + ':' + worker.position + ':'
                                + worker.machine.getLong("cursor");
                    }
                }
            }
            // lastProgress moves only when the sampled string differs, which is what the stall
            // check in inspect measures.
            if (!progress.equals(watch.progress)) {
                event(server, device.owner, "progress", device.id, progress);
                watch.progress = progress;
                watch.lastProgress = now;
            }
            try {
                // An inspection error is reported and the loop continues with the next device.
                inspect(server, device, watch, now);
            } catch (RuntimeException error) {
                unexpected("diagnostics.inspect", error, device);
            }
        }
        // Iterates a copy because entries are removed during the loop; each device gone from the
        // store gets one "removed" event and loses its watch.
        for (UUID id : new ArrayList<>(WATCHED.keySet())) {
            if (!present.contains(id)) {
                event(server, WATCHED.get(id).owner, "removed", id, "removed from device registry");
                WATCHED.remove(id);
            }
        }
    }

    /**
     * Runs three checks on a sampled device: forced-chunk loading, a matching block entity or
     * entity at its position, and job consistency plus stall detection.
     */
    private static void inspect(
        MinecraftServer server, DeviceRecord device, Watch watch, long now
    ) {
        ResourceLocation key = ResourceLocation.tryParse(device.dimension);
        ServerLevel level = key == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, key));
        if (level == null) {
            failure(server, device, "invalid or unavailable dimension");
            return;
        }
        // Shifting right by 4 converts block to chunk coordinates, flooring negatives: x = -1
        // gives chunk -1. getChunkNow returns only a chunk that is already loaded and never loads
        // one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(device.position.getX() >> 4, device.position.getZ() >> 4);
        // Applies only to devices the chunk loader manages and has active; the timer starts on the
        // first sampled tick where the chunk or its entities are missing.
        if (DeviceChunkLoader.manages(device) && DeviceChunkLoader.active(device)
                && (chunk == null || !level.areEntitiesLoaded(new ChunkPos(device.position).toLong()))) {
            if (watch.loadingSince < 0L) {
                watch.loadingSince = now;
            }
            if (now - watch.loadingSince >= CHUNK_SETTLE_TICKS) {
                failure(server, device, "chunkload did not keep the device ticking");
            }
        } else {
            // Any sample where loading is fine or not expected resets the timer.
            watch.loadingSince = -1L;
        }
        if (chunk != null) {
            boolean physical = false;
            // Entity-backed devices are judged only once entities are loaded, so while they are
            // not, missingSince is left unchanged rather than reset.
            if (!device.machine.getBoolean("entityActive")
                    || level.areEntitiesLoaded(new ChunkPos(device.position).toLong())) {
                if (device.machine.getBoolean("entityActive")) {
                    physical = level.getEntity(device.id) != null
                            || AutomationEntity.find(level, device.id) != null;
                } else {
                    // A block entity counts only if it is one of the four device block entity
                    // types and carries this device's id.
                    BlockEntity block = chunk.getBlockEntities().get(device.position);
                    physical = block instanceof MinerBlockEntity miner
                            && device.id.equals(miner.deviceId)
                            || block instanceof CameraBlockEntity camera
                            && device.id.equals(camera.deviceId)
                            || block instanceof RackBlockEntity rack
                            && device.id.equals(rack.deviceId)
                            || block instanceof TelevisionBlockEntity television
                            && device.id.equals(television.deviceId);
                    // With no block entity at all, a block whose registry id is
                    // "mobilenetworksiot:" plus the device type still counts as present.
                    if (block == null && BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(
                            device.position).getBlock()).toString().equals(
                            "mobilenetworksiot:" + device.type)) {
                        physical = true;
                    }
                }
                if (!physical) {
                    if (watch.missingSince < 0L) {
                        watch.missingSince = now;
                    }
                    if (now - watch.missingSince >= ENTITY_SETTLE_TICKS) {
                        failure(server, device, "registered device has no matching physical identity");
                    }
                } else {
                    watch.missingSince = -1L;
                }
            }
        }
        String job = device.machine.getString("job");
        String state = device.machine.getString("state");
        // These consistency checks repeat on every sampled tick while true; issue throttles the
        // resulting snapshots.
        if (device.type.equals("farmer") && job.equals("deliver")
                && device.machine.getList("items", Tag.TAG_COMPOUND).isEmpty()) {
            failure(server, device, "Farmer delivering with an empty inventory");
        }
        if (device.type.equals("miner_central")
                && device.machine.getInt("completed") > device.machine.getInt("total")) {
            failure(server, device, "Central completed count exceeds worker count");
        }
        // && binds tighter than ||, so this reads: enabled, and (a miner, a central, or a farmer
        // or caretaker whose job is home or deliver), and a job of work, analyze, home or deliver.
        boolean active = device.enabled && (DeviceKinds.miner(device) || device.type.equals("miner_central")
                || (device.type.equals("farmer") || device.type.equals("caretaker"))
                && (job.equals("home") || job.equals("deliver")))
                && (job.equals("work") || job.equals("analyze") || job.equals("home")
                || job.equals("deliver"));
        // Progress is sampled every 20 ticks, so the stall is detected up to 20 ticks after 1200
        // ticks pass; devices already in a blocked state are not reported again here.
        if (active && !BLOCKED.contains(state) && now - watch.lastProgress >= RECOVERY_FAILURE_TICKS) {
            failure(server, device, "active task has made no progress for 60 seconds");
        }
    }

    /**
     * Builds the snapshot document for one owner's devices, or for all devices when owner is null;
     * only call on the server thread, since it reads levels, chunks and players.
     */
    public static JsonObject report(MinecraftServer server, UUID owner, String reason) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        // The version is a fixed literal; addonSha256 identifies the actual artifact.
        root.addProperty("addonVersion", "1.1.0");
        root.addProperty("addonSha256", artifactHash());
        root.addProperty("time", Instant.now().toString());
        root.addProperty("gameTime", server.overworld().getGameTime());
        root.addProperty("reason", clean(reason));
        root.addProperty("scope", owner == null ? "automatic-all" : owner.toString());
        JsonArray devices = new JsonArray();
        for (DeviceRecord device : DeviceStore.get(server).all()) {
            if (owner != null && !owner.equals(device.owner)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", device.id.toString());
            row.addProperty("name", device.name);
            row.addProperty("type", device.type);
            row.addProperty("dimension", device.dimension);
            row.addProperty("enabled", device.enabled);
            row.addProperty("position", device.position.toShortString());
            CompoundTag state = device.machine;
            for (String key : List.of("job", "state", "lastError")) {
                row.addProperty(key, state.getString(key));
            }
            // These positions are stored as packed longs and decoded with BlockPos.of; absent keys
            // are omitted.
            for (String key : List.of("home", "a", "b", "chest", "supply")) {
                if (state.contains(key)) {
                    row.addProperty(key, BlockPos.of(state.getLong(key)).toShortString());
                }
            }
            for (String key : List.of("cursor", "plannedWork", "scanDone", "scanTotal", "completed",
                    "total", "energy")) {
                // A key absent from the tag reads as 0 here.
                row.addProperty(key, state.getLong(key));
            }
            row.addProperty("entityActive", state.getBoolean("entityActive"));
            if (state.hasUUID("central")) {
                row.addProperty("central", state.getUUID("central").toString());
            }
            for (String key : List.of("miners", "activeMiners")) {
                JsonArray ids = new JsonArray();
                for (var id : state.getList(key, Tag.TAG_STRING)) {
                    ids.add(id.getAsString());
                }
                row.add(key, ids);
            }
            ResourceLocation dimension = ResourceLocation.tryParse(device.dimension);
            ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    dimension));
            LevelChunk chunk = level == null ? null : level.getChunkSource().getChunkNow(
                    device.position.getX() >> 4, device.position.getZ() >> 4);
            row.addProperty("chunkLoaded", chunk != null);
            row.addProperty("entitiesLoaded", level != null
                    && level.areEntitiesLoaded(new ChunkPos(device.position).toLong()));
            if (chunk != null) {
                row.addProperty("block", BuiltInRegistries.BLOCK.getKey(
                        chunk.getBlockState(device.position).getBlock()).toString());
                BlockEntity block = chunk.getBlockEntities().get(device.position);
                if (block instanceof MinerBlockEntity miner && miner.deviceId != null) {
                    row.addProperty("physicalId", miner.deviceId.toString());
                } else if (block instanceof CameraBlockEntity camera && camera.deviceId != null) {
                    row.addProperty("physicalId", camera.deviceId.toString());
                }
            }
            // Phone and signal fields appear only while the owner is online.
            ServerPlayer player = server.getPlayerList().getPlayer(device.owner);
            if (player != null) {
                row.addProperty("phoneOnline", MobileNetworkBridge.phoneOnline(player));
                if (level != null) {
                    row.addProperty("signalBars", MobileNetworkBridge.signal(player, level,
                            device.position, MobileNetworkBridge.inheritedNetwork(player)).bars());
                }
            }
            row.addProperty("inventoryStacks", state.getList("items", Tag.TAG_COMPOUND).size());
            if (DeviceKinds.miner(device)) {
                row.addProperty("recovery", MinerRecovery.progress(device.id));
            }
            devices.add(row);
        }
        root.add("devices", devices);
        JsonArray events = new JsonArray();
        synchronized (LOCK) {
            for (JsonObject event : HISTORY) {
                // Events without an owner field, such as client events, are included in every
                // owner's report.
                if (owner == null || !event.has("owner")
                        || owner.toString().equals(event.get("owner").getAsString())) {
                    events.add(event.deepCopy());
                }
            }
        }
        root.add("events", events);
        root.add("functions", functions());
        root.addProperty("clientContext", clientContext);
        return root;
    }

    /**
     * Writes a report to iot-<millis>-<8 random hex chars>-<scope>.json, then prunes old files:
     * first to MAX_REPORTS for this scope, then to MAX_FILES across all snapshots. CREATE_NEW
     * fails instead of overwriting an existing file.
     */
    public static Path snapshot(MinecraftServer server, UUID owner, String reason) {
        boolean previous = REPORTING.get();
        REPORTING.set(true);
        try {
            Path folder = FMLPaths.GAMEDIR.get().resolve("logs/iot-debug");
            Files.createDirectories(folder);
            String scope = owner == null ? "all" : owner.toString();
            Path path = folder.resolve("iot-" + System.currentTimeMillis() + '-'
                    + UUID.randomUUID().toString().substring(0, 8) + '-' + scope + ".json");
            Files.writeString(path, JSON.toJson(report(server, owner, reason)), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
            // The glob "iot-*.json" requires the name to end in ".json", so the ".jsonl" side logs
            // are never matched or deleted by either pass.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "iot-*-" + scope + ".json")) {
                ArrayList<Path> stored = new ArrayList<>();
                files.forEach(stored::add);
                // Names start with the millisecond time, which has the same number of digits for
                // current times, so name order is creation order and the oldest files are deleted
                // first.
                stored.sort(Comparator.comparing(p -> p.getFileName().toString()));
                for (int i = 0; i < stored.size() - MAX_REPORTS; i++) {
                    Files.deleteIfExists(stored.get(i));
                }
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "iot-*.json")) {
                ArrayList<Path> stored = new ArrayList<>();
                files.forEach(stored::add);
                stored.sort(Comparator.comparing(p -> p.getFileName().toString()));
                for (int i = 0; i < stored.size() - MAX_FILES; i++) {
                    Files.deleteIfExists(stored.get(i));
                }
            }
            LogUtils.getLogger().info("[IOT_DEBUG] Saved {}", path.toAbsolutePath());
            return path;
        } catch (Exception error) {
            // Checked I/O errors surface as an unchecked exception; issue records its message as
            // reportError.
            throw new IllegalStateException("Cannot save IoT diagnostics", error);
        } finally {
            REPORTING.set(previous);
        }
    }

    /**
     * SHA-256 of the addon's mod file, computed once and cached. A path that is not a regular file
     * gives "development" and any error gives "unavailable"; these are cached too until clear.
     */
    private static String artifactHash() {
        if (artifactHash != null) {
            return artifactHash;
        }
        try {
            Path path = ModList.get().getModFileById("mobilenetworksiot").getFile().getFilePath();
            artifactHash = Files.isRegularFile(path) ? HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))) : "development";
        } catch (Exception error) {
            artifactHash = "unavailable";
        }
        return artifactHash;
    }

    /**
     * Null becomes empty, line breaks become spaces so each log entry stays on one line, and text
     * is cut to 240 characters.
     */
    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        String value = text.replace('\n', ' ').replace('\r', ' ');
        return value.length() > 240 ? value.substring(0, 240) : value;
    }

    /**
     * Resets per-server state only: watches, the server, the calling thread's context and the
     * cached hash. History, fault counters, call counters and observed exceptions are kept.
     */
    public static void clear() {
        WATCHED.clear();
        currentServer = null;
        CONTEXT.remove();
        artifactHash = null;
    }
}
