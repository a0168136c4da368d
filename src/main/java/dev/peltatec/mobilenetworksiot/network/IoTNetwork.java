/*
 * Carries IoT device traffic between client and server as three custom payloads: client requests,
 * server replies and remote chunk data. On the server, `handle` opens a diagnostics scope and
 * `handleRequest` routes each request by its action string. Most actions are rate-limited per
 * player and action through `REQUEST_TIMES`, counted in game ticks. Replies are `CompoundTag`s
 * labelled by a `kind` string and sent with `send` or `error`. Settings screens get a one-minute
 * token stored in `GRANTS`, and later `configure`, `miner` and `minerPoll` requests must echo it
 * to act locally. `forget` and `clear` drop this shared state.
 */
package dev.peltatec.mobilenetworksiot.network;

import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.automation.Autocrafting;
import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.automation.ItemPortMenu;
import dev.peltatec.mobilenetworksiot.automation.ItemPortRuntime;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.camera.CameraAngles;
import dev.peltatec.mobilenetworksiot.camera.CameraBlock;
import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceNames;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneEntity;
import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerCentral;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.rack.RackRuntime;
import dev.peltatec.mobilenetworksiot.schematic.BuilderRuntime;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionRuntime;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;
import dev.peltatec.mobilenetworksiot.tools.SmartGlassesRuntime;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@DiagnosticsInstrumented
public final class IoTNetwork {
    /**
     * Holds at most one grant per player, so a new settings screen replaces the previous token;
     * `expires` is a game tick.
     */
    private static final Map<UUID, ConfigGrant> GRANTS = new HashMap<>();
    /**
     * Last accepted game tick per player and action. It also stores the `tvWatch` burst counter
     * under the pseudo-action `tvWatchCount`, so some values here are counts rather than ticks.
     */
    private static final Map<RequestKey, Long> REQUEST_TIMES = new HashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar's version string must match on both sides for the payloads to be accepted.
        var r = event.registrar("24");
        // `enqueueWork` runs the handler on the main thread, so the static maps are only touched
        // there; the cast holds because this payload only travels to the server.
        r.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> handle((ServerPlayer) context.player(), request)));
        r.playToClient(Reply.TYPE, Reply.CODEC, (reply, context) ->
                context.enqueueWork(() -> IoTClient.receive(reply.data)));
        r.playToClient(RemoteChunkPayload.TYPE, RemoteChunkPayload.CODEC,
                (packet, context) -> context.enqueueWork(() -> IoTClient.receiveChunk(packet)));
    }

    /**
     * Client-side entry point; `data` must be non-null because its `command` is read for the
     * diagnostics line before sending.
     */
    public static void request(String action, UUID device, CompoundTag data) {
        IoTDiagnostics.clientEvent("request", device, "action=" + action + " command=" + data.getString("command"));
        PacketDistributor.sendToServer(new Request(action, device, data));
    }

    public static void send(ServerPlayer p, CompoundTag data) {
        // A failed craft result is also logged as a rejection with its error key, so those
        // failures show up in diagnostics like `error` replies do.
        if (data.getString("kind").equals("craftResult") && !data.getBoolean("success"))
            IoTDiagnostics.rejection(p, data.getString("error"));
        PacketDistributor.sendToPlayer(p, new Reply(data));
    }

    /**
     * Every reply starts here so that it carries a `kind` string naming what it holds.
     */
    public static CompoundTag message(String kind) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", kind);
        return t;
    }

    /**
     * Logs the key as a rejection, then sends it in an `error` reply so the player sees why the
     * request failed.
     */
    public static void error(ServerPlayer p, String key) {
        IoTDiagnostics.rejection(p, key);
        CompoundTag t = message("error");
        t.putString("error", key);
        send(p, t);
    }

    public static ServerLevel level(ServerPlayer p, DeviceRecord d) {
        // The device stores its dimension as a string id; `getLevel` yields null when no such
        // level is loaded, and callers check for that.
        return p.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(d.dimension)));
    }

    /**
     * Checks that the thing in the world is still this exact device, matching by id, not just by
     * type at that position. Drones with `entityActive` need a live entity with the device id.
     * Racks and TVs need a block entity carrying the id. Other devices with `entityActive` are
     * looked up as automation entities. Any remaining non-camera must be a miner block entity, and
     * a camera a camera block entity.
     */
    public static boolean installed(ServerLevel l, DeviceRecord d) {
        // Asks the chunk loader to load the device's chunk before the loaded-chunk test, so a
        // managed device is not reported as missing only because its chunk was idle.
        DeviceChunkLoader.load(l, d);
        if (l == null || !l.hasChunkAt(d.position)) return false;
        if (DroneRuntime.type(d.type) && d.machine.getBoolean("entityActive"))
            return l.getEntity(d.id) instanceof DroneEntity entity && !entity.isRemoved();
        if (d.type.equals("rack")) return l.getBlockEntity(d.position) instanceof RackBlockEntity rack && d.id.equals(rack.deviceId);
        if (d.type.equals("tv")) return l.getBlockEntity(d.position) instanceof TelevisionBlockEntity be && d.id.equals(be.deviceId);
        if (d.machine.getBoolean("entityActive")) return AutomationEntity.find(l, d.id) != null;
        if (!d.type.equals("camera")) return l.getBlockEntity(d.position) instanceof MinerBlockEntity be && d.id.equals(be.deviceId);
        return l.getBlockEntity(d.position) instanceof CameraBlockEntity be && d.id.equals(be.deviceId);
    }

    public static CompoundTag describe(ServerPlayer p, DeviceRecord d) {
        // Mutates the record: the device takes the player's inherited network before saving, so
        // the saved tag and the service check both use that network.
        d.network = MobileNetworkBridge.inheritedNetwork(p);
        CompoundTag t = d.save();
        ServerLevel l = level(p, d);
        boolean loaded = installed(l, d);
        boolean service = MobileNetworkBridge.networkServiceAllowed(p, l, d.network);
        // An unloaded device gets an empty tier and zero bars rather than a live signal query.
        MobileNetworkBridge.Signal s = loaded
            ? MobileNetworkBridge.signal(p, l, d.position, d.network)
            : new MobileNetworkBridge.Signal("", 0);
        t.putInt("bars", s.bars());
        t.putString("tier", s.tier());
        t.putString("networkName", l != null && !d.network.isBlank()
            ? MobileNetworkData.get(l).networkName(d.network).orElse("") : "");
        t.putBoolean("loaded", loaded);
        if (d.type.equals("rescuer")) t.putBoolean("emergency", loaded && DroneRuntime.emergency(p));
        if (d.type.equals("rescuer")) DroneRuntime.describeRescue(l, d, t);
        // A facing is reported only for placed machines; cameras, TVs, racks and drones are
        // excluded.
        if (loaded && !d.type.equals("camera") && !d.type.equals("tv") && !d.type.equals("rack") && !DroneRuntime.type(d.type)) t.putString("facing", MinerRuntime.facing(l, d).getName());
        if (loaded && !d.type.equals("camera")
            && !DeviceKinds.miner(d) && !d.type.equals("tv") && !d.type.equals("rack")) AutomationRuntime.describe(l, d, t);
        // Picks the first state that applies: off, then no network, then no service, then not
        // loaded, then no signal, then ready. A device that is not loaded reads as loading when
        // the chunk loader manages it and the entities in its chunk are not yet loaded. A managed
        // device whose entities are already loaded reads as missing, and an unmanaged one reads as
        // unloaded.
        t.putString("status", !d.enabled ? "iot.state.off" : d.network.isBlank() ? "iot.state.unconfigured"
            : !service ? "iot.state.no_signal" : !loaded ? (DeviceChunkLoader.manages(d)
            && l != null && !l.areEntitiesLoaded(new ChunkPos(d.position).toLong()) ? "iot.state.loading"
            : DeviceChunkLoader.manages(d) ? "iot.state.missing" : "iot.state.unloaded")
            : !s.connected() ? "iot.state.no_signal" : "iot.state.ready");
        // Racks and TVs have fixed activity keys. Other machines map their stored `state` to
        // `iot.miner.state.<state>`, or to idle when it is blank. Cameras show streaming while a
        // view session uses them.
        t.putString("action", d.type.equals("rack") ? "iot.rack.storage" : d.type.equals("tv")
            ? "iot.tv.displaying" : !d.type.equals("camera") ? d.machine.getString("state").isBlank()
            ? "iot.action.idle" : "iot.miner.state." + d.machine.getString("state")
            : CameraSessions.isViewing(d.id) ? "iot.action.streaming" : "iot.action.idle");
        return t;
    }

    private static void handle(ServerPlayer p, Request request) {
        // The scope covers the whole dispatch, so nested diagnostics are attributed to this
        // player, device and action; a null payload is logged as "null" here and rejected just
        // after.
        try (var ignored = IoTDiagnostics.scope(p, request.device, "network." + request.action)) {
            IoTDiagnostics.event(p.getServer(), p.getUUID(), "request", request.device,
                    "action=" + request.action + " command=" + (request.data == null ? "null" : request.data.getString("command")));
            handleRequest(p, request);
        }
    }

    private static void handleRequest(ServerPlayer p, Request request) {
        // `readNbt` can produce null, so every branch below may assume `data` is present.
        if (request.data == null) { IoTDiagnostics.rejection(p, "null request payload"); return; }
        if (request.action.equals("glasses")) {
            if (!SmartGlasses.worn(p)) return;
            long moment = p.serverLevel().getGameTime();
            RequestKey key = new RequestKey(p.getUUID(), "glasses");
            // Glasses inspections are limited to one per 5 ticks. The default of -20 lets the
            // first request through. Example: the last request was at tick 100, so a request at
            // 103 gives 3 < 5 and is dropped, while one at 105 is answered.
            if (moment - REQUEST_TIMES.getOrDefault(key, -20L) < 5L) return;
            REQUEST_TIMES.put(key, moment);
            send(p, SmartGlassesRuntime.inspect(p)); return;
        }
        if (request.action.equals("droneInput")) {
            // Drone input skips the throttle and ownership checks here; `DroneRuntime.input` gets
            // the raw request.
            DroneRuntime.input(p, request.device, request.data);
            return;
        }
        if (request.action.equals("portGhost")) {
            // A ghost filter is applied only while the player's open menu is the port menu for the
            // same device. The trailing `return` runs in both branches.
            if (p.containerMenu instanceof ItemPortMenu menu && menu.deviceId.equals(request.device))
                menu.importFilter(p, request.data);
            else IoTDiagnostics.rejection(p, "stale or unauthorized port menu"); return;
        }
        if (request.action.equals("storageRecipe") || request.action.equals("storageCraft")) {
            // The craft request must match the open storage menu by hub, by container id (the
            // `menu` field) and by `stillValid`, so a packet from a closed or replaced menu is
            // rejected.
            if (!(p.containerMenu instanceof StorageMenu menu) || !(menu.hub.equals(request.device)
                    && request.data.getInt("menu") == menu.containerId && menu.stillValid(p))) {
                IoTDiagnostics.rejection(p, "stale or unauthorized storage menu"); return;
            }
            DeviceRecord device = DeviceStore.get(p.getServer()).find(menu.hub);
            if (request.action.equals("storageRecipe")) menu.importRecipe(p, request.data);
            else {
                long now = p.serverLevel().getGameTime();
                RequestKey key = new RequestKey(p.getUUID(), "storageCraft");
                // Crafting has a 10-tick cooldown, and a busy attempt does not restart it.
                // Example: the last craft was at 200, so a request at 205 gets the
                // `iot.crafting.retry` result, and a request at 210 proceeds.
                boolean busy = REQUEST_TIMES.getOrDefault(key, -20L) + 10L > now;
                if (!busy) REQUEST_TIMES.put(key, now);
                Autocrafting.CraftResult outcome = busy ? new Autocrafting.CraftResult(false, "iot.crafting.retry", "")
                        : Autocrafting.requestAmount(p, device, menu.variant(request.data.getString("entry")),
                        request.data.getInt("amount"));
                // The reply echoes the container id and hub so the client can tell which storage
                // menu it belongs to.
                CompoundTag reply = message("craftResult");
                reply.putInt("menu", menu.containerId); reply.putUUID("hub", menu.hub);
                reply.putBoolean("success", outcome.success()); reply.putString("error", outcome.error());
                reply.putString("detail", outcome.detail()); send(p, reply);
            }
            return;
        }
        if (request.action.equals("crafterPattern")) {
            if (p.containerMenu instanceof CrafterMenu menu && menu.device.equals(request.device))
                menu.importPattern(p, request.data);
            else IoTDiagnostics.rejection(p, "stale or unauthorized crafter menu");
            return;
        }
        if (request.action.equals("toolSettings")) { SmartMultitool.configure(p, request.data); return; }
        if (request.action.equals("rackPoll")) { RackRuntime.poll(p, request); return; }
        if (request.action.startsWith("tv")) {
            // Only six TV actions are recognised; any other action starting with `tv` is dropped
            // without a reply.
            if (!Set.of("tvSettings","tvSelect","tvAngles","tvWatch","tvUnwatch","tvAck").contains(request.action)) return;
            // Acknowledgements and unwatching are never throttled.
            if (!request.action.equals("tvAck") && !request.action.equals("tvUnwatch")) {
                // TV throttling uses overworld time, not the player's level, so the clock is the
                // same in every dimension.
                long now = p.getServer().overworld().getGameTime();
                RequestKey key = new RequestKey(p.getUUID(), request.action);
                // Each TV action except `tvWatch` is accepted once per tick. `tvWatch` may instead
                // come up to 8 times in one tick. The counter restarts when the last watch was in
                // another tick. Example: eight watches in tick 500 raise the count from 0 to 8, a
                // ninth is dropped, and the first watch in tick 501 resets it to 0.
                if (REQUEST_TIMES.getOrDefault(key,-1L) == now && !request.action.equals("tvWatch")) return;
                if (request.action.equals("tvWatch")) {
                    long count = REQUEST_TIMES.getOrDefault(new RequestKey(p.getUUID(),"tvWatchCount"),0L);
                    if (REQUEST_TIMES.getOrDefault(key,-1L) != now) count = 0L;
                    if (count >= 8L) return;
                    REQUEST_TIMES.put(new RequestKey(p.getUUID(),"tvWatchCount"), count + 1L);
                }
                REQUEST_TIMES.put(key, now);
            }
            TelevisionRuntime.request(p, request); return;
        }
        // Camera session control (close, chunk acknowledgement, heartbeat) and the analyzer are
        // not throttled or owner-checked here.
        if (request.action.equals("close")) { CameraSessions.close(p, ""); return; }
        if (request.action.equals("chunkAck")) { CameraSessions.acknowledge(p, request.device, request.data.getInt("completed")); return; }
        if (request.action.equals("heartbeat")) { CameraSessions.heartbeat(p, request.device, request.data.getInt("viewDistance")); return; }
        if (request.action.equals("analyze")) { NetworkAnalyzer.request(p); return; }
        // Cursor clicks in storage are accepted once per tick, only from the open storage menu of
        // that hub. An `IllegalArgumentException` closes the menu and sends its message as the
        // error key.
        if (request.action.equals("stockClick")) {
            if (!(p.containerMenu instanceof StorageMenu menu) || !menu.hub.equals(request.device)) return;
            long now = p.serverLevel().getGameTime();
            RequestKey key = new RequestKey(p.getUUID(), "stockClick");
            if (REQUEST_TIMES.getOrDefault(key, -1L) == now) return;
            REQUEST_TIMES.put(key, now);
            DeviceRecord d = DeviceStore.get(p.getServer()).find(request.device);
            if (d == null) return;
            try { AutomationRuntime.cursorClick(p, d, request.data); } catch (IllegalArgumentException ex) {
                p.closeContainer(); error(p, ex.getMessage());
            }
            return;
        }
        // Every remaining action must be in this list; anything else is logged as a rejection.
        if (!Set.of("list", "favorite", "view", "configure", "miner", "minerPoll", "phoneApps", "storageOpen").contains(request.action)) {
            IoTDiagnostics.rejection(p, "unknown request action: " + request.action);
            return;
        }
        long now = p.serverLevel().getGameTime();
        RequestKey requestKey = new RequestKey(p.getUUID(), request.action);
        Long last = REQUEST_TIMES.get(requestKey);
        // These actions share one rule: at most one per action every 4 ticks, with extras silently
        // dropped. Example: the last request was at 100, so one at 103 is ignored and one at 104
        // is handled.
        if (last != null && now - last < 4) return;
        REQUEST_TIMES.put(requestKey, now);
        DeviceStore store = DeviceStore.get(p.getServer());
        // Each accepted request refreshes the stored display name for this owner.
        store.rememberOwner(p.getUUID(), p.getGameProfile().getName());
        if (request.action.equals("phoneApps")) {
            CompoundTag reply = message("phoneApps");
            // The storage app is offered when the player has a phone controller and owns at least
            // one storage device, whether enabled or not.
            reply.putBoolean("storage", MobileNetworkBridge.hasController(p)
                && store.owned(p.getUUID()).stream().anyMatch(candidate -> candidate.type.equals("storage")));
            send(p, reply); return;
        }
        if (request.action.equals("storageOpen")) {
            if (!MobileNetworkBridge.hasController(p)) { error(p, "iot.error.phone"); return; }
            if (!MobileNetworkBridge.phoneOnline(p)) { error(p, "iot.error.signal"); return; }
            // Chooses the nearest enabled storage hub in the player's dimension. Hubs in other
            // dimensions sort last, and ties are broken by id. After the sort, the stream checks
            // hubs one at a time and stops at the first installed, connected one, so hubs after it
            // are not woken.
            DeviceRecord hub = store.owned(p.getUUID()).stream()
                .filter(candidate -> candidate.type.equals("storage") && candidate.enabled)
                .sorted(Comparator.<DeviceRecord>comparingDouble(candidate -> candidate.dimension.equals(
                        p.serverLevel().dimension().location().toString())
                    ? candidate.position.distToCenterSqr(p.position()) : Double.MAX_VALUE)
                    .thenComparing(candidate -> candidate.id))
                .filter(candidate -> {
                    DeviceChunkLoader.wake(level(p, candidate), candidate);
                    return installed(level(p, candidate), candidate);
                })
                .filter(candidate -> MobileNetworkBridge.signal(p, level(p, candidate), candidate.position,
                    MobileNetworkBridge.inheritedNetwork(p)).connected())
                .findFirst().orElse(null);
            if (hub == null) { error(p, "iot.storage.unavailable"); return; }
            CompoundTag data = new CompoundTag(); data.putBoolean("storageApp", true);
            // Opening goes through `minerReply` without local rights, so the phone and signal
            // checks still apply before `openStorage` runs.
            minerReply(p, hub, data, false, true, true);
            return;
        }
        if (request.action.equals("list")) {
            if (!MobileNetworkBridge.hasController(p)) { error(p, "iot.error.phone"); return; }
            CompoundTag t = message("list");
                ListTag list = new ListTag();
            // The query is lowercased and cut to 64 characters for matching, while the reply
            // echoes the raw query so the client can match it to its own input.
            String query = request.data.getString("query").strip().toLowerCase(Locale.ROOT);
            if (query.length() > 64) query = query.substring(0, 64);
            String search = query;
            DevicePaging.Filter filter = DevicePaging.Filter.fromId(request.data.getInt("filter"));
            // Output devices, TVs and storage terminals are left out of the app list, along with
            // anything `RackRuntime.visible` hides from this player.
            List<DeviceRecord> owned = store.owned(p.getUUID()).stream()
                .filter(candidate -> !Set.of("tv", "exporter", "importer", "storage_terminal").contains(candidate.type))
                .filter(candidate -> RackRuntime.visible(p, candidate))
                .filter(candidate -> candidate.name.toLowerCase(Locale.ROOT).contains(search) && filter.accepts(candidate))
                .toList();
            owned = DevicePaging.appOrder(owned, DevicePaging.Sort.fromId(request.data.getInt("sort")));
            DevicePaging.Page<DeviceRecord> page = DevicePaging.page(owned,
                    request.data.getInt("offset"), request.data.getInt("limit"));
            page.items().forEach(candidate -> list.add(describe(p, candidate)));
            t.put("devices", list); t.putString("query", request.data.getString("query")); t.putLong("requestId", request.data.getLong("requestId"));
            t.putInt("offset", page.offset()); t.putInt("total", page.total());
            // The revision hashes the ids of the whole filtered, sorted list, not only this page,
            // so a change in membership or order on any page changes it.
            t.putLong("revision", owned.stream().map(candidate -> candidate.id).toList().hashCode());
            t.putBoolean("phoneOnline", MobileNetworkBridge.phoneOnline(p));
            send(p, t);
            return;
        }
        DeviceRecord d = store.find(request.device);
        // Every action below needs an existing device owned by the requester.
        if (d == null || !d.owner.equals(p.getUUID())) { error(p, "iot.error.owner"); return; }
        // Any listed device, local-only ones included, can be marked; the list screen waits for favoriteSaved.
        if (request.action.equals("favorite")) {
            d.favorite = request.data.getBoolean("favorite"); store.setDirty();
            CompoundTag saved = message("favoriteSaved"); saved.putUUID("id", d.id); send(p, saved); return;
        }
        // TVs and racks are only handled through their own screens, so view and configure requests
        // for them are refused.
        if (d.type.equals("tv") || d.type.equals("rack")) { error(p, "iot.error.screwdriver"); return; }
        if (request.action.equals("view")) {
            DeviceChunkLoader.wake(level(p, d), d);
            // Non-cameras open as a poll so no command runs; cameras start a view session at the
            // requested distance instead.
            if (!d.type.equals("camera")) minerReply(p, d, request.data, false, true, true);
            else CameraSessions.open(p, d, request.data.getInt("viewDistance"));
            return;
        }
        if (d.type.equals("camera")) {
            if (request.action.equals("configure")) {
                ConfigGrant grant = GRANTS.get(p.getUUID());
                ServerLevel level = level(p, d);
                // Configuring needs an unexpired grant for this same device with a matching token,
                // checked against the same level clock used when the grant was issued.
                // `canConfigure` must also hold, which needs a nearby player holding a screwdriver
                // or wearing glasses.
                if (grant == null || !grant.device.equals(d.id) || !request.data.hasUUID("token")
                        || !grant.token.equals(request.data.getUUID("token")) || grant.expires < now
                        || !canConfigure(p, d, level)) { error(p, "iot.error.screwdriver"); return; }
                try {
                    // Name cleaning can throw `IllegalArgumentException`; its message is sent back
                    // as the error key by the catch below.
                    String name = DeviceNames.clean(request.data.getString("name"));
                    // Names must be unique per owner, with the device's own current name excluded.
                    if (!store.available(d.owner, name, d.id)) { error(p, "iot.error.duplicate"); return; }
                    String network = MobileNetworkBridge.inheritedNetwork(p);
                    float pitch = request.data.getFloat("pitch"), yaw = request.data.getFloat("yaw");
                    // Angles are validated before any field changes, so a rejected request leaves
                    // the record untouched.
                    if (!CameraAngles.validPitch(pitch) || !CameraAngles.valid(yaw)) { error(p, "iot.error.settings"); return; }
                    d.name = name; d.network = network; d.enabled = request.data.getBoolean("enabled");
                    d.pitch = pitch; d.yaw = yaw;
                    // The block state's yaw is derived from the integer part of the yaw. Example:
                    // yaw 100.5 becomes 100, then 100 / 45 = 2, plus 1 gives state 3.
                    level.setBlock(d.position, level.getBlockState(d.position).setValue(CameraBlock.PITCH, CameraAngles.pitchState(pitch))
                        .setValue(CameraBlock.YAW, (int) yaw / 45 + 1), Block.UPDATE_ALL);
                    // Removing the grant makes the token single-use for configuration.
                    store.setDirty(); GRANTS.remove(p.getUUID()); send(p, message("configured"));
                } catch (IllegalArgumentException ex) { error(p, ex.getMessage()); }
                return;
            }
            return;
        }
        // After cameras, only `miner` and `minerPoll` remain. A command wakes the device's chunk,
        // while a poll does not.
        if (!request.action.equals("miner") && !request.action.equals("minerPoll")) return;
        if (request.action.equals("miner")) DeviceChunkLoader.wake(level(p, d), d);
        ConfigGrant grant = GRANTS.get(p.getUUID());
        // Local control needs the same grant and distance checks as camera configuration; when it
        // holds, `minerReply` skips the signal gate and renews the grant.
        boolean local = grant != null && grant.device.equals(d.id) && request.data.hasUUID("token")
            && grant.token.equals(request.data.getUUID("token"))
            && grant.expires >= now && canConfigure(p, d, level(p, d));
        minerReply(p, d, request.data, local, request.action.equals("minerPoll"), false);
    }

    public static boolean canConfigure(ServerPlayer p, DeviceRecord d, ServerLevel level) {
        // The player must be in the device's level and within 6 blocks of the block's centre (36
        // squared). They also need a screwdriver in either hand or glasses acting as a local
        // controller.
        return level == p.serverLevel() && installed(level, d)
            && d.position.distToCenterSqr(p.position()) <= 36.0
            && (p.getMainHandItem().is(MobileNetworks.SCREWDRIVER.get())
                || SmartGlassesRuntime.localController(p) || p.getOffhandItem().is(MobileNetworks.SCREWDRIVER.get()));
    }

    public static boolean terminalValid(ServerPlayer player, UUID terminalId, UUID hubId) {
        DeviceRecord terminal = DeviceStore.get(player.getServer()).find(terminalId);
        // The terminal must be an enabled storage terminal owned by the player, in the same level,
        // within 8 blocks (64 squared), and installed.
        if (terminal == null || !terminal.type.equals("storage_terminal") || !terminal.enabled
            || !terminal.owner.equals(player.getUUID()) || level(player, terminal) != player.serverLevel()
            || terminal.position.distToCenterSqr(player.position()) > 64
            || !installed(player.serverLevel(), terminal)) return false;
        ItemPortRuntime.Connection connection = ItemPortRuntime.connection(player.serverLevel(), terminal);
        // The terminal's item connection must lead to the expected hub, which must be installed.
        // Its gateway must either be the storage itself or be accepted as a remote gateway.
        return connection != null && connection.hub().id.equals(hubId)
            && installed(level(player, connection.hub()), connection.hub())
            && (connection.gateway().type.equals("storage")
                || AutomationRuntime.remoteGateway(player, connection.hub(), connection.gateway()));
    }

    public static void openTerminal(ServerPlayer player, UUID terminalId) {
        DeviceRecord terminal = DeviceStore.get(player.getServer()).find(terminalId);
        if (terminal == null) return;
        ItemPortRuntime.Connection connection = ItemPortRuntime.connection(player.serverLevel(), terminal);
        // The connection is resolved once to learn the hub, then `terminalValid` checks the whole
        // chain before the menu opens.
        if (connection == null || !terminalValid(player, terminalId, connection.hub().id)) {
            error(player, "iot.storage.unavailable"); return;
        }
        CompoundTag data = new CompoundTag();
        data.putUUID("terminal", terminalId);
        openStorage(player, connection.hub(), data, false);
    }

    public static void openSettings(ServerPlayer p, UUID id) {
        DeviceRecord d = DeviceStore.get(p.getServer()).find(id);
        if (d == null || !d.owner.equals(p.getUUID())) { error(p, "iot.error.owner"); return; }
        // TV and rack screens open without the screwdriver and distance checks below.
        if (d.type.equals("tv")) { TelevisionRuntime.settings(p, id, 0); return; }
        if (d.type.equals("rack")) { if (level(p, d) != null && level(p, d).getBlockEntity(d.position) instanceof RackBlockEntity rack) RackRuntime.open(p, rack); return; }
        if (!canConfigure(p, d, level(p, d))) return;
        // The crafter opens its pattern menu directly and gets no grant; pattern changes are later
        // checked against this open menu.
        if (d.type.equals("crafter")) {
            CompoundTag initial = new CompoundTag(); initial.putUUID("id", d.id);
            p.openMenu(new SimpleMenuProvider((menuId, inv, player) -> new CrafterMenu(menuId, inv, initial),
                Component.literal(d.name)), buf -> buf.writeNbt(initial)); return;
        }
        UUID token = UUID.randomUUID();
        // Grants last 20 × 60 = 1200 ticks, one minute at the normal 20 ticks per second, and
        // replace any earlier grant.
        GRANTS.put(p.getUUID(), new ConfigGrant(id, token, p.serverLevel().getGameTime() + 20 * 60));
        if (ItemPortRuntime.isPort(d)) {
            CompoundTag data = new CompoundTag(); data.putUUID("token", token);
            openPort(p, d, data, true); return;
        }
        if (d.type.equals("storage")) {
            CompoundTag data = new CompoundTag(); data.putUUID("token", token);
            openStorage(p, d, data, true); return;
        }
        if (!d.type.equals("camera")) {
                // Other machines get a describe reply marked `open`, carrying the token the client
                // must send back with later commands.
                CompoundTag reply = message(DeviceKinds.miner(d) ? "miner" : "automation");
                reply.put("device", describe(p, d));
                if (d.type.equals("builder") || d.type.equals("architect_table"))
                    BuilderRuntime.describe(level(p, d), d, reply, new CompoundTag());
                reply.putUUID("token", token); reply.putBoolean("open", true);
                if (d.type.equals("miner_central")) MinerCentral.describe(p, d, reply);
                if (d.type.equals("connector")) connectorList(p, d, reply);
                if (ItemPortRuntime.isPort(d)) ItemPortRuntime.describe(p, d, reply);
                send(p, reply); return;
        }
        // Cameras receive their settings view with the token that `configure` later checks.
        CompoundTag t = message("settings"); t.put("device", describe(p, d));
        t.putUUID("token", token); send(p, t);
    }

    private static void minerReply(ServerPlayer p, DeviceRecord d, CompoundTag data, boolean local, boolean poll, boolean open) {
        // Only real commands are logged: polls and opens both skip the command record and failure
        // records.
        if (!poll && !open) IoTDiagnostics.command(p, d, data, local);
        ServerLevel l = level(p, d);
        if (l == null) { error(p, "iot.error.dimension"); if (!poll && !open) IoTDiagnostics.failure(p.getServer(), d, "iot.error.dimension"); return; }
        d.network = MobileNetworkBridge.inheritedNetwork(p);
        // The owner can read a rescuer's status during an active rescue without phone or signal.
        boolean rescueStatus = d.type.equals("rescuer") && (poll || open)
            && d.owner.equals(p.getUUID()) && d.machine.contains("rescueTarget");
        // Unless the request is local, a rescue status read, or made during the player's emergency
        // for a rescuer, it fails when the device is disabled or has no signal. It also fails when
        // the player is not in a still-valid tablet or terminal storage menu for this hub and
        // lacks an online phone. So an open terminal menu on this hub keeps polling working
        // without a phone.
        if (!local && !rescueStatus && !(d.type.equals("rescuer") && DroneRuntime.emergency(p))
            && (!d.enabled || (!(p.containerMenu instanceof StorageMenu tabletMenu)
                || ((!tabletMenu.initial.getBoolean("tablet") && !tabletMenu.initial.hasUUID("terminal")) || !tabletMenu.hub.equals(d.id)
                    || !tabletMenu.stillValid(p))) && (!MobileNetworkBridge.hasController(p) || !MobileNetworkBridge.phoneOnline(p))
                || !MobileNetworkBridge.signal(p, l, d.position, d.network).connected())) { error(p, "iot.error.signal"); if (!poll && !open) IoTDiagnostics.failure(p.getServer(), d, "iot.error.signal"); return; }
        // Forces the chunk to load so `installed` can find the block or entity.
        l.getChunkAt(d.position);
        if (!installed(l, d)) { error(p, "iot.error.unloaded"); if (!poll && !open) IoTDiagnostics.failure(p.getServer(), d, "iot.error.unloaded"); return; }
        // `IllegalArgumentException` from any handler below becomes an error reply with its
        // message as the key, and is logged as a failure for commands only.
        try {
            // Opening a port or storage device shows a menu instead of sending a describe reply.
            if (ItemPortRuntime.isPort(d) && open) { openPort(p, d, data, local); return; }
            if (d.type.equals("storage") && open) { openStorage(p, d, data, local); return; }
            // Otherwise storage only answers polls from its own open storage menu; anything else
            // gets no reply.
            if (d.type.equals("storage") && !(poll && p.containerMenu instanceof StorageMenu menu
                && menu.hub.equals(d.id))) return;
            if (!poll) {
                // Port rules sent as a machine command are refused with `iot.error.filter`.
                if (ItemPortRuntime.isPort(d) && data.getString("command").equals("portRules"))
                    throw new IllegalArgumentException("iot.error.filter");
                if (DroneRuntime.type(d.type)) DroneRuntime.command(p, d, data, local);
                else if (DeviceKinds.miner(d)) MinerRuntime.command(p, d, data, local);
                else AutomationRuntime.command(p, d, data, local);
            }
            // `select` sends no reply. `collect` ends the settings session, so the grant is
            // dropped and the client is told the device was collected.
            if (!poll && data.getString("command").equals("select")) return;
            if (!poll && data.getString("command").equals("collect")) {
                GRANTS.remove(p.getUUID()); CompoundTag collected = message("collected");
                collected.putUUID("id", d.id); send(p, collected); return;
            }
            CompoundTag reply = message(DeviceKinds.miner(d) ? "miner" : "automation"); reply.put("device", describe(p, d));
            reply.putBoolean("open", open);
            if (d.type.equals("builder") || d.type.equals("architect_table"))
                BuilderRuntime.describe(l, d, reply, data);
            if (d.type.equals("miner_central")) MinerCentral.describe(p, d, reply);
            if (d.type.equals("connector")) connectorList(p, d, reply);
            if (ItemPortRuntime.isPort(d)) ItemPortRuntime.describe(p, d, reply);
            if (d.type.equals("storage")) AutomationRuntime.stock(p, d, reply, data);
            // Renews the grant for another 1200 ticks with the same token; `g` is non-null here
            // because `local` required a grant.
            if (local) {ConfigGrant g=GRANTS.get(p.getUUID()); GRANTS.put(p.getUUID(), new ConfigGrant(d.id, g.token, p.serverLevel().getGameTime()+20*60)); reply.putUUID("token", g.token); }
            send(p, reply);
        } catch (IllegalArgumentException ex) { if (!poll && !open) IoTDiagnostics.failure(p.getServer(), d, ex.getMessage()); error(p, ex.getMessage()); }
    }

    /**
     * Lists every storage hub the player owns, in all dimensions, and marks the one this
     * connector's `hub` field points to as linked.
     */
    private static void connectorList(ServerPlayer p, DeviceRecord connector, CompoundTag reply) {
        ListTag hubs = new ListTag();
        for (DeviceRecord d : DeviceStore.get(p.getServer()).owned(p.getUUID())) {
            if (!d.type.equals("storage")) continue;
            CompoundTag t = new CompoundTag(); t.putUUID("id", d.id); t.putString("name", d.name);
            t.putString("dimension", d.dimension); t.putLong("pos", d.position.asLong());
            t.putBoolean("linked", connector.machine.hasUUID("hub") && connector.machine.getUUID("hub").equals(d.id));
            hubs.add(t);
        }
        reply.put("hubs", hubs);
    }

    private static void openPort(ServerPlayer p, DeviceRecord d, CompoundTag request, boolean local) {
        // The same tag builds the server menu and is written to the open-menu buffer, so both
        // sides start from identical data.
        CompoundTag initial = message("automation");
        initial.put("device", describe(p, d)); ItemPortRuntime.describe(p, d, initial);
        if (local) initial.putUUID("token", request.getUUID("token"));
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> new ItemPortMenu(id, inv, initial), Component.literal(d.name)),
            buf -> buf.writeNbt(initial));
    }
    public static void openTablet(ServerPlayer p) {
        // Uses the same nearest-hub order as `storageOpen`, but keeps the minimum without waking
        // chunks, checks no phone, and marks the menu as a tablet.
        DeviceRecord hub = DeviceStore.get(p.getServer()).owned(p.getUUID()).stream()
            .filter(d -> d.type.equals("storage") && d.enabled && installed(level(p,d),d))
            .filter(d -> MobileNetworkBridge.signal(p, level(p,d), d.position, MobileNetworkBridge.inheritedNetwork(p)).connected())
            .min(Comparator.<DeviceRecord>comparingDouble(d -> d.dimension.equals(p.serverLevel().dimension().location().toString())
            ? d.position.distToCenterSqr(p.position()) : Double.MAX_VALUE).thenComparing(d -> d.id)).orElse(null);
        if (hub == null) { error(p, "iot.storage.unavailable"); return; }
        CompoundTag data = new CompoundTag(); data.putBoolean("tablet", true);
        openStorage(p, hub, data, false);
    }

    private static void openStorage(ServerPlayer p, DeviceRecord d, CompoundTag request, boolean local) {
        // Opening resets the hub's machine to the `work` job and clears `input` and `outputs`,
        // then marks the store dirty so that reset is saved.
        d.machine.putString("job", "work"); d.machine.remove("input"); d.machine.remove("outputs"); DeviceStore.get(p.getServer()).setDirty();
        CompoundTag initial = message("automation"); initial.putBoolean("storageApp", request.getBoolean("storageApp"));
        // The player's last storage sort is read from their persistent data so the menu opens with
        // it.
        initial.putString("storageSort", p.getPersistentData().getString("iotStorageSort"));
        initial.putBoolean("tablet", request.getBoolean("tablet"));
        if (request.hasUUID("terminal")) initial.putUUID("terminal", request.getUUID("terminal"));
        // The client gets only the hub's id, type and name rather than a full describe.
        CompoundTag device = new CompoundTag(); device.putUUID("id", d.id); device.putString("type", "storage"); device.putString("name", d.name); initial.put("device", device);
        if (local) initial.putUUID("token", request.getUUID("token"));
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> new StorageMenu(id, inv, initial), Component.literal(d.name)), buf -> buf.writeNbt(initial));
    }

    /**
     * Removes every grant and throttle entry for one player, including the TV watch counter.
     */
    public static void forget(UUID player) { GRANTS.remove(player); REQUEST_TIMES.keySet().removeIf(key -> key.player.equals(player)); }
    /**
     * Empties both maps for all players.
     */
    public static void clear() { GRANTS.clear(); REQUEST_TIMES.clear(); }
    @DiagnosticsInstrumented
    private record ConfigGrant(UUID device, UUID token, long expires) {}
    @DiagnosticsInstrumented
    private record RequestKey(UUID player, String action) {}
    @DiagnosticsInstrumented
    public record Request(String action, UUID device, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "request"));
        /**
         * The action is limited to 24 characters on both write and read. Decoding refuses buffers
         * with more than 32,768 readable bytes before reading any field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b,v) -> {
            b.writeUtf(v.action, 24); b.writeUUID(v.device); b.writeNbt(v.data);
        }, b -> { if (b.readableBytes() > 32_768) throw new IllegalArgumentException("IoT request too large"); return new Request(b.readUtf(24), b.readUUID(), b.readNbt()); });
        @Override public Type<Request> type() { return TYPE; }
    }
    @DiagnosticsInstrumented
    public record Reply(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of((b,v) -> b.writeNbt(v.data),
            b -> new Reply(b.readNbt()));
        @Override public Type<Reply> type() { return TYPE; }
    }
}
