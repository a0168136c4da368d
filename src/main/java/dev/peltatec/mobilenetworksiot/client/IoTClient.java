/*
 * Runs the client side of remote device viewing and routes incoming device messages to screens,
 * HUDs and shared static state. receive dispatches each message by its "kind" string. A "view"
 * message runs startView, which builds a separate ClientLevel, LevelRenderer, Camera and marker
 * entity and keeps them in static fields. Terrain arrives through receiveChunk as fragmented
 * compressed chunk packets. These are queued and decoded a few per frame in renderLevel, which
 * swaps the remote level, renderer and camera into Minecraft through inRemoteContext and restores
 * them afterwards. clientTick acknowledges decoded transfers and advances remote time, and
 * stopView releases the session and nulls its fields.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.mixin.GameRendererAccessor;
import dev.peltatec.mobilenetworksiot.mixin.LevelRendererResources;
import dev.peltatec.mobilenetworksiot.mixin.MinecraftAccessor;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.RemoteChunkPayload;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client-side handling of IoT device messages and remote camera views. */
public final class IoTClient {
    /**
     * Current page of the device list, stored as copies of each compound from a "list" message;
     * empty until one arrives and reset to empty by openList.
     */
    public static List<CompoundTag> devices = List.of();
    /**
     * Last error key for display; openList and several message kinds clear it, and "error",
     * "closed" and terrain decode failures set it.
     */
    public static String error = "";
    public static boolean phoneOnline;
    public static boolean renderingRemote;
    /**
     * Clamped to 2..32 when a view starts; later frames assign their value directly and push it to
     * the chunk source only when it differs.
     */
    public static int viewDistance;
    /**
     * Counts chunks accepted by the remote chunk source since the current view started.
     */
    public static int receivedChunks;
    /**
     * One past the highest transfer number decoded so far; clientTick sends it whenever it differs
     * from sentAcknowledgement.
     */
    private static int completedTransfers;
    private static int sentAcknowledgement;
    public static int totalDevices;
    public static int listOffset;
    public static long listRevision;
    public static boolean pendingList;
    /**
     * A non-null value is what marks a view as active; viewing() tests only this field.
     */
    private static ClientLevel viewLevel;
    /**
     * The player's level when the view started; clientTick ends the view as soon as Minecraft's
     * level is a different object.
     */
    private static ClientLevel playerLevel;
    private static LevelRenderer viewRenderer;
    private static Camera viewCamera;
    private static Entity eye;
    /**
     * Saved in startView and written back by stopView.
     */
    private static boolean originalHideGui;
    private static int originalFpsLimit;
    /**
     * Interpolation state per source entity id, kept in step with replicas: both get entries in
     * updateEntities and lose them together.
     */
    private static final Map<Integer, RemoteMotion> motions = new HashMap<>();
    /**
     * Taken from the last environment update; decides whether clientTick also advances the remote
     * day time.
     */
    private static boolean daylightCycle;
    /**
     * Local copies of remote entities keyed by the sender's sourceId, each added to the remote
     * level with a negative id.
     */
    private static final Map<Integer, Entity> replicas = new HashMap<>();
    /**
     * A fully assembled transfer: its number and all fragments in part order.
     */
    private record TerrainTransfer(int transfer, byte[][] parts) {}
    private static final ArrayDeque<TerrainTransfer> terrainQueue = new ArrayDeque<>();
    /**
     * Partially received transfers keyed by transfer number; each array is sized by the count of
     * its first payload, and at most 16 transfers are held at once.
     */
    private static final Map<Integer, byte[][]> fragments = new HashMap<>();

    /** The device currently being viewed. */
    public static UUID viewingId;
    /** Correlates terrain packets with entity and frame packets for one viewing session. */
    public static UUID sessionId;
    /**
     * Device compound from the view message, replaced by every frame that matches the session.
     */
    public static CompoundTag current = new CompoundTag();
    /**
     * Eye position and angles used to place the marker camera; set at view start and by frames
     * that carry eye coordinates.
     */
    public static Vec3 lensPosition;
    public static float lensYaw, lensPitch;

    public static boolean viewing() { return viewLevel != null; }
    public static ClientLevel remoteLevel() { return viewLevel; }
    /**
     * Zero when no view is open, otherwise the distance the remote renderer last used.
     */
    public static double remoteRenderDistance() { return viewRenderer == null ? 0 : viewRenderer.getLastViewDistance(); }
    public static int compiledSections() { return viewRenderer == null ? 0 : viewRenderer.countRenderedSections(); }
    public static Camera remoteCamera() { return viewCamera; }

    /**
     * Keeps the remote renderer's buffers sized to the window; does nothing while no view is open.
     */
    public static void resize() {
        if (viewRenderer != null) {
            var window = Minecraft.getInstance().getWindow();
            viewRenderer.resize(window.getWidth(), window.getHeight());
        }
    }

    /**
     * Marks a list request as pending until a "list" message clears pendingList, and starts paging
     * again from offset zero.
     */
    public static void openList() {
        error = ""; devices = List.of(); listOffset = 0; totalDevices = 0; pendingList = true;
        Minecraft.getInstance().setScreen(new DeviceListScreen());
    }

    /**
     * Carries the player's own render distance setting; the value later found in a view message is
     * what startView clamps.
     */
    public static CompoundTag viewRequest() {
        CompoundTag data = new CompoundTag();
        data.putInt("viewDistance", Minecraft.getInstance().options.renderDistance().get());
        return data;
    }
    /**
     * Unknown kinds fall through to the empty default. Most device branches update the open screen
     * in place only when it is the matching type and reports the same device id; otherwise a new
     * screen opens only when the message sets "open".
     */
    public static void receive(CompoundTag message) {
        if (message == null) {
            return;
        }
        // Television packets are intercepted independently of the currently open screen.
        if (TelevisionClient.receive(message)) {
            return;
        }
        // Rack status only refreshes an already open rack screen.
        if (message.getString("kind").equals("rackStatus")) {
            if (Minecraft.getInstance().screen instanceof RackScreen rack) {
                rack.update(message);
            }
            return;
        }
        var minecraft = Minecraft.getInstance();
        switch (message.getString("kind")) {
            case "multitool" -> minecraft.setScreen(new MultitoolScreen(ItemStack.parseOptional(
                    minecraft.level.registryAccess(), message.getCompound("tool"))));
            case "phoneApps" -> StoragePhoneApp.update(message);
            case "craftResult" -> { if (minecraft.screen instanceof StorageHubScreen hub) hub.craftResult(message); }
            case "list" -> {
                // Each entry is copied, so the stored list does not share tag objects with the
                // message.
                devices = message.getList("devices", Tag.TAG_COMPOUND).stream().map(tag -> ((CompoundTag) tag).copy()).toList();
                totalDevices = message.getInt("total");
                listOffset = message.getInt("offset");
                listRevision = message.getLong("revision");
                pendingList = false;
                phoneOnline = message.getBoolean("phoneOnline");
                // Only a list that is already open is refreshed.
                if (minecraft.screen instanceof DeviceListScreen list) {
                    // The open list's accepts check decides whether this message is applied to it;
                    // the static fields above are updated either way.
                    if (list.accepts(message)) list.update(message);
                }
            }
            case "selection" -> {
                MinerSelection.clientActive = message.getBoolean("active");
                // Corners arrive packed as longs; a missing key clears that corner to null.
                MinerSelection.clientA = message.contains("a") ? BlockPos.of(message.getLong("a")) : null;
                MinerSelection.clientB = message.contains("b") ? BlockPos.of(message.getLong("b")) : null;
                // An active selection closes any open screen.
                if (message.getBoolean("active")) {
                    error = "";
                    minecraft.setScreen(null);
                }
            }
            case "analyzer" -> NetworkAnalyzerHud.map = message.copy();
            case "builderPreviewDone" -> BuilderGhost.completed(message.getUUID("id"));
            case "glasses" -> SmartGlassesClient.accept(message);
            case "automation" -> {
                error = "";
                // Types are tested in this order: miner_central, storage, exporter or importer,
                // connector, project kinds, drone types, then any other type. A type that
                // DeviceKinds.project accepts therefore never reaches the drone check below.
                if (message.getCompound("device").getString("type").equals("miner_central")) {
                    // Update an open screen for the same device in place instead of replacing it.
                    if (minecraft.screen instanceof MinerCentralScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    } else if (message.getBoolean("open")) {
                        minecraft.setScreen(new MinerCentralScreen(message));
                    }
                } else if (message.getCompound("device").getString("type").equals("storage")) {
                    // Storage updates only refresh an already open hub screen.
                    if (minecraft.screen instanceof StorageHubScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    }
                } else if (Set.of("exporter", "importer")
                        .contains(message.getCompound("device").getString("type"))) {
                    if (minecraft.screen instanceof ItemPortScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    }
                } else if (message.getCompound("device").getString("type").equals("connector")) {
                    if (minecraft.screen instanceof ConnectorScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    } else if (message.getBoolean("open")) {
                        minecraft.setScreen(new ConnectorScreen(message));
                    }
                } else if (DeviceKinds.project(message.getCompound("device").getString("type"))) {
                    if (minecraft.screen instanceof ProjectScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    } else if (message.getBoolean("open")) {
                        minecraft.setScreen(new ProjectScreen(message));
                    }
                } else if (Set.of("drone", "rescuer", "body_guard").contains(message.getCompound("device").getString("type"))) {
                    // Sentinels, also DroneRuntime types, take the project branch above for their area selection.
                    if (minecraft.screen instanceof DroneDeviceScreen open
                            && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                        open.update(message);
                    } else if (message.getBoolean("open")) {
                        minecraft.setScreen(new DroneDeviceScreen(message));
                    }
                } else if (minecraft.screen instanceof StorageRuleScreen open
                        && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                    open.update(message);
                } else if (minecraft.screen instanceof AutomationScreen open
                        && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                    // Reuse the already open control screen for the same device.
                    open.update(message);
                } else if (message.getBoolean("open")) {
                    minecraft.setScreen(new AutomationScreen(message));
                }
            }
            case "miner" -> {
                error = "";
                if (minecraft.screen instanceof MinerScreen open
                        && open.deviceId().equals(message.getCompound("device").getUUID("id"))) {
                    open.update(message);
                } else if (message.getBoolean("open")) {
                    minecraft.setScreen(new MinerScreen(message));
                }
            }
            case "favoriteSaved" -> {
                if (minecraft.screen instanceof DeviceListScreen list) list.favoriteSaved(message.getUUID("id"));
            }
            case "settings" -> {
                error = "";
                minecraft.setScreen(new DeviceSettingsScreen(message));
            }
            case "configured" -> {
                error = "";
                if (minecraft.screen instanceof DeviceSettingsScreen) {
                    minecraft.setScreen(null);
                }
            }
            // The error is stored and forwarded to the phone app in all cases; screens are closed
            // only for the three reachability errors, while a camera view is ended for any error.
            case "error" -> {
                error = message.getString("error");
                StoragePhoneApp.error(error);
                if (minecraft.screen instanceof CameraViewScreen) {
                    // openList resets error to an empty string, so the message's error is read
                    // again after it.
                    stopView();
                    openList();
                    error = message.getString("error");
                } else if (minecraft.screen instanceof StorageHubScreen hub) {
                    if (Set.of("iot.error.signal", "iot.error.unloaded", "iot.error.owner")
                            .contains(error)) {
                        hub.onClose();
                    }
                } else if (minecraft.screen instanceof ConnectorScreen connector) {
                    if (Set.of("iot.error.signal", "iot.error.unloaded", "iot.error.owner")
                            .contains(error)) {
                        connector.onClose();
                    }
                } else if (Set.of("iot.error.signal", "iot.error.unloaded", "iot.error.owner")
                        .contains(error) && (minecraft.screen instanceof AutomationScreen
                        || minecraft.screen instanceof MinerScreen
                        || minecraft.screen instanceof StorageRuleScreen)) {
                    // Leave a device screen whose device can no longer be reached.
                    boolean local = minecraft.screen instanceof AutomationScreen automation
                            ? automation.local() : minecraft.screen instanceof MinerScreen miner
                            ? miner.local() : ((StorageRuleScreen) minecraft.screen).local();
                    minecraft.setScreen(local ? null : new DeviceListScreen());
                }
            }
            case "view" -> {
                // A view is started only while the device list or a drone device screen is open.
                if (minecraft.screen instanceof DeviceListScreen || minecraft.screen instanceof DroneDeviceScreen) {
                    startView(message);
                } else {
                    // The list is no longer open, so decline the view.
                    IoTNetwork.request(
                            "close", new UUID(0, 0), new CompoundTag());
                }
            }
            case "frame" -> {
                // Frames from a different or missing session are dropped, so a late frame from an
                // earlier view cannot change the current one.
                if (viewing() && message.hasUUID("session")
                        && message.getUUID("session").equals(sessionId)) {
                    current = message.getCompound("device");
                    environment(message);
                    int distance = message.getInt("viewDistance");
                    if (distance != viewDistance) {
                        viewDistance = distance;
                        viewLevel.getChunkSource().updateViewRadius(distance);
                    }
                    // Drone frames carry the eye, which follows the flying drone.
                    if (message.contains("eyeX")) {
                        lensPosition = new Vec3(message.getDouble("eyeX"), message.getDouble("eyeY"), message.getDouble("eyeZ"));
                        lensYaw = message.getFloat("yaw"); lensPitch = message.getFloat("pitch");
                        // Setting the old pose to the new one right after moving keeps the
                        // renderer from interpolating between the previous and the new eye
                        // position.
                        eye.moveTo(lensPosition.x, lensPosition.y, lensPosition.z, lensYaw, lensPitch);
                        eye.setOldPosAndRot();
                    }
                }
            }
            case "rescueStatus" -> {
                RescueStatusHud.update(message.getUUID("id"), message.getCompound("rescue"));
                if (minecraft.screen instanceof DroneDeviceScreen open && open.deviceId().equals(message.getUUID("id"))) open.rescueStatus(message.getCompound("rescue"));
            }
            case "entities" -> {
                if (viewing() && message.hasUUID("session")
                        && message.getUUID("session").equals(sessionId)) {
                    updateEntities(message.getList("entities", Tag.TAG_COMPOUND));
                }
            }
            case "closed" -> {
                // A close for another session is ignored.
                if (message.hasUUID("session") && !message.getUUID("session").equals(sessionId)) {
                    return;
                }
                stopView();
                if (minecraft.screen instanceof CameraViewScreen) {
                    openList();
                }
                // A blank error keeps the error already stored.
                if (!message.getString("error").isBlank()) error = message.getString("error");
            }
            default -> {
            }
        }
    }

    /**
     * Returns without effect if the player has no level or entity. Calling stopView first releases
     * any earlier session before its fields are overwritten. The frame limit is raised to at least
     * 30 for the view, and the previous limit and GUI setting are saved for stopView.
     */
    private static void startView(CompoundTag message) {
        long openingStart = System.nanoTime();
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        stopView();
        current = message.getCompound("device");
        viewingId = current.getUUID("id");
        sessionId = message.getUUID("session");
        playerLevel = minecraft.level;
        originalHideGui = minecraft.options.hideGui;
        originalFpsLimit = minecraft.options.framerateLimit().get();
        // Example: a limit of 10 becomes 30 here, and stopView puts back 10 only if the setting
        // still reads 30.
        if (originalFpsLimit < 30) {
            minecraft.options.framerateLimit().set(30);
        }
        // Example: 40 becomes 32, 0 becomes 2 and 12 stays 12.
        viewDistance = Math.max(2, Math.min(32, message.getInt("viewDistance")));
        sentAcknowledgement = 0;
        completedTransfers = 0;
        receivedChunks = 0;
        viewCamera = new Camera();
        viewRenderer = new LevelRenderer(minecraft, minecraft.getEntityRenderDispatcher(),
                minecraft.getBlockEntityRenderDispatcher(), minecraft.renderBuffers());
        // Unknown difficulty names fall back to NORMAL; the dimension and its type are parsed from
        // strings, and registryOrThrow and getHolderOrThrow throw when the dimension type is not
        // registered.
        viewLevel = new ClientLevel(minecraft.getConnection(),
                new ClientLevel.ClientLevelData(Objects.requireNonNullElse(Difficulty.byName(message.getString("difficulty")), Difficulty.NORMAL),
                        message.getBoolean("hardcore"), message.getBoolean("flat")),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(current.getString("dimension"))),
                minecraft.getConnection().registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.parse(message.getString("dimensionType")))),
                viewDistance, 0, minecraft::getProfiler, viewRenderer, message.getBoolean("debug"), 0);
        // Time, weather and the daylight flag are copied from the view message before any chunk
        // arrives.
        environment(message);
        var origin = BlockPos.of(current.getLong("position"));
        // Shifting block coordinates right by 4 gives chunk coordinates, rounding toward negative
        // infinity: x 35 gives chunk 2 and x -1 gives chunk -1.
        viewLevel.getChunkSource().updateViewCenter(origin.getX() >> 4, origin.getZ() >> 4);

        lensPosition = new Vec3(message.getDouble("eyeX"), message.getDouble("eyeY"), message.getDouble("eyeZ"));
        lensYaw = message.getFloat("yaw");
        lensPitch = message.getFloat("pitch");
        // An invisible, non-physical marker serves as the camera entity.
        var marker = new Marker(EntityType.MARKER, viewLevel);
        marker.setInvisible(true);
        marker.setNoGravity(true);
        marker.noPhysics = true;
        marker.moveTo(lensPosition.x, lensPosition.y, lensPosition.z, lensYaw, lensPitch);
        marker.setYHeadRot(lensYaw);
        marker.setOldPosAndRot();
        eye = marker;
        // Attach the remote level to its renderer inside the remote context.
        inRemoteContext(() -> {
            viewRenderer.setLevel(viewLevel);
            viewRenderer.initOutline();
        });
        minecraft.options.hideGui = true;
        // Drone devices open DroneControlScreen; every other type opens CameraViewScreen.
        minecraft.setScreen(current.getString("type").equals("drone") ? new DroneControlScreen() : new CameraViewScreen());
        // Outside production, logs the view distance and the setup time in milliseconds measured
        // from openingStart.
        if (!FMLEnvironment.production) {
            LogUtils.getLogger().info(
                    "IOT_CAMERA_OPEN rd={} setupMs={} eager={}",
                    viewDistance, (System.nanoTime() - openingStart) / 1e6,
                    Boolean.getBoolean("iot.eagerCameraBuffers"));
        }
    }

    /**
     * Draws the player's own level unless a view is open and the current screen is a
     * CameraViewScreen. Inside the remote context the order is terrain decoding, entity
     * interpolation, light updates, then the draw, so each frame shows the newest decoded chunks
     * and light.
     */
    public static void renderLevel(GameRenderer renderer, DeltaTracker delta) {
        if (!viewing() || !(Minecraft.getInstance().screen instanceof CameraViewScreen)) {
            renderer.renderLevel(delta);
            return;
        }
        inRemoteContext(() -> {
            applyTerrainBudget();
            presentEntities(System.nanoTime());
            // Apply pending light updates in the remote context immediately before drawing.
            viewLevel.updateSkyBrightness();
            viewLevel.pollLightUpdates();
            viewLevel.getChunkSource().getLightEngine().runLightUpdates();
            renderer.renderLevel(delta);
        });
    }

    /**
     * Saves each piece of Minecraft state it replaces, installs the remote level, renderer,
     * camera, marker entity and first-person perspective, runs the given action, and restores
     * everything in finally so the player's state returns even when the action throws.
     * renderingRemote is true only while the action runs.
     */
    private static void inRemoteContext(Runnable render) {
        var minecraft = Minecraft.getInstance();
        var oldLevel = minecraft.level;
        var oldRenderer = minecraft.levelRenderer;
        var oldCamera = minecraft.getCameraEntity();
        var oldPerspective = minecraft.options.getCameraType();
        var oldPriority = minecraft.options.prioritizeChunkUpdates().get();
        renderingRemote = true;
        var oldMinecraftCamera = minecraft.gameRenderer.getMainCamera();
        var oldHit = minecraft.hitResult;
        var oldCrosshair = minecraft.crosshairPickEntity;
        try {
            minecraft.level = viewLevel;
            ((MinecraftAccessor) minecraft).iot$setLevelRenderer(viewRenderer);
            ((MinecraftAccessor) minecraft).iot$setCameraEntity(eye);
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            // Chunk update prioritisation is set to NONE for the remote pass and put back
            // afterwards.
            minecraft.options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.NONE);
            ((GameRendererAccessor) minecraft.gameRenderer).iot$setCamera(viewCamera);
            minecraft.getEntityRenderDispatcher().setLevel(viewLevel);
            minecraft.getBlockEntityRenderDispatcher().setLevel(viewLevel);
            render.run();
        } finally {
            minecraft.level = oldLevel;
            ((MinecraftAccessor) minecraft).iot$setLevelRenderer(oldRenderer);
            ((MinecraftAccessor) minecraft).iot$setCameraEntity(oldCamera);
            minecraft.options.setCameraType(oldPerspective);
            minecraft.options.prioritizeChunkUpdates().set(oldPriority);
            ((GameRendererAccessor) minecraft.gameRenderer).iot$setCamera(oldMinecraftCamera);
            minecraft.hitResult = oldHit;
            minecraft.crosshairPickEntity = oldCrosshair;
            minecraft.getEntityRenderDispatcher().setLevel(oldLevel);
            minecraft.getBlockEntityRenderDispatcher().setLevel(oldLevel);
            renderingRemote = false;
            // Sets up the player's camera again from the restored level and entity with the
            // current partial tick, so it matches the player's view after the swap; skipped when
            // either is null.
            if (oldLevel != null && oldCamera != null) {
                oldMinecraftCamera.setup(oldLevel, oldCamera, !oldPerspective.isFirstPerson(),
                        oldPerspective.isMirrored(),
                        minecraft.getTimer().getGameTimeDeltaPartialTick(false));
            }
        }
    }

    /**
     * Television payloads are handled first; others count only for the open session. At most 16
     * transfers may be incomplete at once, and payloads for a new transfer beyond that are
     * dropped. A payload whose count disagrees with the array made by that transfer's first
     * payload is dropped, and a repeated part overwrites its slot. Example: with count 3 and parts
     * 0 and 2 received, slot 1 is null so nothing happens; when part 1 arrives, the transfer is
     * removed from fragments and queued.
     */
    public static void receiveChunk(RemoteChunkPayload payload) {
        if (TelevisionClient.chunk(payload)) {
            return;
        }
        if (!viewing() || !payload.session().equals(sessionId)) {
            return;
        }
        if (fragments.size() >= 16 && !fragments.containsKey(payload.transfer())) {
            return;
        }
        var parts = fragments.computeIfAbsent(payload.transfer(), ignored -> new byte[payload.count()][]);
        if (parts.length != payload.count()) {
            return;
        }
        parts[payload.part()] = payload.bytes();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
        }
        fragments.remove(payload.transfer());
        // Completed transfers are queued and applied oldest first under a per-frame budget.
        terrainQueue.addLast(new TerrainTransfer(payload.transfer(), parts));
    }

    /**
     * Decodes at most two transfers per frame and starts none after 2 ms have passed; the time is
     * checked before each decode, so one slow decode can exceed the budget. viewing() is rechecked
     * because a failed decode calls stopView.
     */
    private static void applyTerrainBudget() {
        long deadline = System.nanoTime() + 2_000_000L;
        for (int applied = 0; viewing() && !terrainQueue.isEmpty() && applied++ < 2
                && System.nanoTime() < deadline;) {
            decodeTerrain(terrainQueue.removeFirst());
        }
    }

    /**
     * Joins the parts in order, inflates them, reads at most MAX_BYTES + 1 bytes so oversize data
     * is detected without reading it all, and decodes a vanilla chunk-with-light packet against
     * the remote level's registries. Any IO or runtime failure ends the session: a close request
     * is sent, the view stops, the list opens, and the error is set last because openList clears
     * it.
     */
    private static void decodeTerrain(TerrainTransfer transfer) {
        try {
                var compressed = new ByteArrayOutputStream();
                for (byte[] part : transfer.parts()) {
                    compressed.write(part);
                }
                byte[] raw;
                try (var zip = new InflaterInputStream(
                        new ByteArrayInputStream(compressed.toByteArray()))) {
                    // Bound the decompressed size of a single chunk packet.
                    raw = zip.readNBytes(RemoteChunkPayload.MAX_BYTES + 1);
                    if (raw.length > RemoteChunkPayload.MAX_BYTES) {
                        throw new IOException("Camera chunk too large");
                    }
                }
                var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(raw),
                        viewLevel.registryAccess());
                try {
                    applyChunk(ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(buffer));
                    // Math.max keeps the counter from falling when a lower-numbered transfer
                    // completes after a higher one.
                    completedTransfers = Math.max(completedTransfers, transfer.transfer() + 1);
                } finally {
                    // The wrapping buffer is released whether decoding succeeds or fails.
                    buffer.release();
                }
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger()
                    .error("Cannot decode IoT camera terrain", exception);
            IoTNetwork.request("close", new UUID(0, 0), new CompoundTag());
            stopView();
            openList();
            error = "iot.error.ended";
        }
    }

    /**
     * Loads block data, heightmaps and block entities into the remote chunk source, then queues
     * sky and block light, updates each section's light status and marks sections and neighbours
     * for rebuild. When the chunk source returns null, nothing is counted or lit.
     */
    private static void applyChunk(ClientboundLevelChunkWithLightPacket packet) {
        int x = packet.getX();
        int z = packet.getZ();
        var data = packet.getChunkData();
        var chunk = viewLevel.getChunkSource().replaceWithPacketData(x, z, data.getReadBuffer(),
                data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(x, z));
        if (chunk == null) {
            return;
        }
        receivedChunks++;
        var engine = viewLevel.getChunkSource().getLightEngine();
        var light = packet.getLightData();
        // Sky layers are queued before block layers; each call consumes its own iterator.
        lightSections(x, z, LightLayer.SKY, light.getSkyYMask(),
                light.getEmptySkyYMask(), light.getSkyUpdates().iterator());
        lightSections(x, z, LightLayer.BLOCK, light.getBlockYMask(),
                light.getEmptyBlockYMask(), light.getBlockUpdates().iterator());
        // Update the light status of every section and mark it and its neighbours dirty.
        for (int i = 0; i < chunk.getSections().length; i++) {
            int sectionY = viewLevel.getSectionYFromSectionIndex(i);
            engine.updateSectionStatus(SectionPos.of(x, sectionY, z), chunk.getSections()[i].hasOnlyAir());
            viewLevel.setSectionDirtyWithNeighbors(x, sectionY, z);
        }
        // Light is enabled for the column only after all of its sections have been queued.
        engine.setLightEnabled(new ChunkPos(x, z), true);
    }

    /**
     * For light section index i, a mask bit means the next array from the iterator holds its data,
     * and an empty bit means an all-dark layer; the iterator advances only on mask bits, so arrays
     * must be in ascending section order. Example: mask {1,3} and empty {2} give section min+1 the
     * first array, min+2 an empty layer and min+3 the second array.
     */
    private static void lightSections(int x, int z, LightLayer layer,
            BitSet mask, BitSet empty, Iterator<byte[]> nibbles) {
        var engine = viewLevel.getChunkSource().getLightEngine();
        for (int i = 0; i < engine.getLightSectionCount(); i++) {
            if (mask.get(i) || empty.get(i)) {
                int sectionY = engine.getMinLightSection() + i;
                engine.queueSectionData(layer, SectionPos.of(x, sectionY, z),
                        mask.get(i) ? new DataLayer(nibbles.next().clone()) : new DataLayer());
                viewLevel.setSectionDirtyWithNeighbors(x, sectionY, z);
            }
        }
    }

    /**
     * Does nothing when no view is open. Clears replicas, interpolation, partial and queued
     * terrain, closes the renderer and its extra buffers, points the render dispatchers back at
     * the player's level, and restores the GUI setting. The remote level is announced as unloaded
     * on the event bus before the fields are nulled, after which viewing() is false.
     */
    public static void stopView() {
        if (!viewing()) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        replicas.clear();
        motions.clear();
        fragments.clear();
        terrainQueue.clear();
        // Besides closing the renderer, also release its star, sky, dark and cloud buffers.
        viewRenderer.setLevel(null);
        viewRenderer.close();
        var renderer = (LevelRendererResources) viewRenderer;
        for (VertexBuffer buffer : new VertexBuffer[] {
                renderer.iot$stars(), renderer.iot$sky(), renderer.iot$dark(), renderer.iot$clouds()
        }) {
            if (buffer != null) {
                buffer.close();
            }
        }
        minecraft.getEntityRenderDispatcher().setLevel(minecraft.level);
        minecraft.getBlockEntityRenderDispatcher().setLevel(minecraft.level);
        minecraft.options.hideGui = originalHideGui;
        // The old frame limit is put back only if the setting still reads 30, so a limit the
        // player chose during the view is kept.
        if (originalFpsLimit < 30 && minecraft.options.framerateLimit().get() == 30) {
            minecraft.options.framerateLimit().set(originalFpsLimit);
        }
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(viewLevel));
        viewLevel = null;
        playerLevel = null;
        viewRenderer = null;
        viewCamera = null;
        eye = null;
        viewingId = null;
        sessionId = null;
        lensPosition = null;
    }

    /**
     * Ends the view when the player has changed level, has no entity or is dead; a close request
     * is sent only while a connection exists. Otherwise it acknowledges newly decoded transfers
     * once per change, advances remote time by one tick and ticks the remote renderer.
     */
    public static void clientTick() {
        if (!viewing()) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.level != playerLevel || minecraft.player == null || !minecraft.player.isAlive()) {
            if (minecraft.getConnection() != null) {
                IoTNetwork.request("close", new UUID(0, 0), new CompoundTag());
            }
            stopView();
            return;
        }
        if (completedTransfers != sentAcknowledgement) {
            var acknowledgement = new CompoundTag();
            acknowledgement.putInt("completed", completedTransfers);
            IoTNetwork.request("chunkAck", sessionId, acknowledgement);
            sentAcknowledgement = completedTransfers;
        }
        // Local time advancing keeps the remote sky moving between frames; each frame overwrites
        // it through environment.
        viewLevel.setGameTime(viewLevel.getGameTime() + 1);
        if (daylightCycle) {
            viewLevel.setDayTime(viewLevel.getDayTime() + 1);
        }
        viewRenderer.tick();
    }

    /**
     * Copies game time, day time, rain, thunder and the daylight flag from a message into the
     * remote level.
     */
    private static void environment(CompoundTag data) {
        viewLevel.setGameTime(data.getLong("gameTime"));
        viewLevel.setDayTime(data.getLong("dayTime"));
        viewLevel.setRainLevel(data.getFloat("rain"));
        viewLevel.setThunderLevel(data.getFloat("thunder"));
        daylightCycle = data.getBoolean("daylightCycle");
    }

    /**
     * Samples each replica's motion at the render timestamp; replicas without a motion entry keep
     * their pose.
     */
    private static void presentEntities(long now) {
        for (var replicaEntry : replicas.entrySet()) {
            var motion = motions.get(replicaEntry.getKey());
            if (motion != null) {
                applyPose(replicaEntry.getValue(), motion.sample(now));
            }
        }
    }

    /**
     * Both current and previous head and body rotations are set, so living replicas do not
     * interpolate away from the sampled pose.
     */
    private static void applyPose(Entity replica, RemoteMotion.Pose pose) {
        var position = pose.position();
        replica.moveTo(position.x, position.y, position.z, pose.yaw(), pose.pitch());
        if (replica instanceof LivingEntity living) {
            living.yHeadRot = living.yHeadRotO = pose.headYaw();
            living.yBodyRot = living.yBodyRotO = pose.bodyYaw();
        }
        replica.setOldPosAndRot();
    }

    /**
     * The list holds every entity the remote view currently contains. Each sourceId is marked
     * present even past the 64-update cap, so replicas above the cap are kept but not moved.
     * Players become RemotePlayer instances built from the UUID and name; other entries are loaded
     * from their NBT, and entries that fail to load are skipped. Replicas whose sourceId is
     * missing from the list are discarded with their motion.
     */
    private static void updateEntities(ListTag updates) {
        var present = new HashSet<Integer>();
        int appliedUpdates = 0;
        for (Tag value : updates) {
            var data = (CompoundTag) value;
            int sourceId = data.getInt("sourceId");
            present.add(sourceId);
            if (appliedUpdates >= 64) {
                continue;
            }
            var replica = replicas.get(sourceId);
            if (replica == null) {
                if (data.getString("id").equals("minecraft:player")) {
                    replica = new RemotePlayer(viewLevel,
                            new GameProfile(data.getUUID("UUID"),
                                    data.getString("playerName")));
                } else {
                    replica = EntityType.loadEntityRecursive(data, viewLevel, entity -> entity);
                }
                if (replica == null) {
                    continue;
                }
                // Example: sourceId 5 gets entity id -1000005.
                replica.setId(-1_000_000 - sourceId);
                replica.setNoGravity(true);
                replica.noPhysics = true;
                replicas.put(sourceId, replica);
                viewLevel.addEntity(replica);
            }
            if (replica instanceof AutomationEntity automation && data.contains("kind", Tag.TAG_STRING)) {
                automation.kind(data.getString("kind"));
            }
            var pos = data.getList("Pos", Tag.TAG_DOUBLE);
            var rot = data.getList("Rotation", Tag.TAG_FLOAT);
            long now = System.nanoTime();
            var pose = new RemoteMotion.Pose(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                    rot.getFloat(0), rot.getFloat(1), data.getFloat("headYaw"), data.getFloat("bodyYaw"));
            var motion = motions.get(sourceId);
            if (motion == null) {
                // The first pose of a new entity is applied at once; later poses only feed the
                // interpolation sampled in presentEntities.
                motions.put(sourceId, new RemoteMotion(pose, now));
                applyPose(replica, pose);
            } else {
                motion.update(pose, now);
            }
            // At most 64 entries that produced a replica are processed per message. Entries that
            // failed to load do not count toward the limit. Later entries are only marked present.
            appliedUpdates++;
        }
        // Iterating over a copy of the keys allows entries to be removed from replicas inside the
        // loop.
        for (int sourceId : new ArrayList<>(replicas.keySet())) {
            if (!present.contains(sourceId)) {
                replicas.remove(sourceId).discard();
                motions.remove(sourceId);
            }
        }
    }
}
