/*
 * Client side of television viewing. It tracks which televisions were recently drawn, asks the
 * server to stream at most two of them, and keeps the resulting camera feeds and machine
 * dashboards for each television slot. tick runs the feeds, spends up to 4 ms per tick on terrain
 * work and reselects the watched televisions every 20 ticks. receive and chunk route server
 * messages into feeds, statuses and dashboards; render draws at most one ready feed or dashboard
 * per frame. All state is static and is wiped by clear.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.RemoteChunkPayload;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public final class TelevisionClient {
    /**
     * Last sighting of a television block, with the nanoTime at which it was drawn.
     */
    private record Seen(TelevisionBlockEntity block, long time) {}
    private static final Map<UUID, Seen> visible = new HashMap<>();
    /**
     * Televisions a tvWatch was sent for; messages for other televisions are ignored or refused.
     */
    private static final Set<UUID> watching = new HashSet<>();
    /**
     * Keyed by session id; insertion order gives the round-robin order for terrain work and
     * rendering.
     */
    private static final Map<UUID, TelevisionFeed> feeds = new LinkedHashMap<>();
    /**
     * For each television, one status tag per slot, in slot order.
     */
    private static final Map<UUID, List<CompoundTag>> statuses = new HashMap<>();
    private record Panel(UUID tv, int slot) {}
    /**
     * One dashboard per television slot, created on a machine-live status and closed on any other
     * status.
     */
    private static final Map<Panel, TelevisionDashboard> dashboards = new LinkedHashMap<>();
    /**
     * Level seen on the last tick; a mismatch triggers clear.
     */
    private static ClientLevel level;
    /**
     * ticks drives the 20-tick reselection; cursor and terrainCursor persist so each round-robin
     * resumes where it stopped.
     */
    private static int ticks, cursor, terrainCursor;
    public static boolean rendering;
    /**
     * Skipped while a remote view is rendering, so televisions seen through a camera do not count
     * as visible.
     */
    public static void seen(TelevisionBlockEntity block) { if (!IoTClient.renderingRemote && block.deviceId != null) visible.put(block.deviceId, new Seen(block, System.nanoTime())); }
    public static TelevisionFeed feed(UUID tv, int slot) { return feeds.values().stream().filter(f -> f.television.equals(tv) && f.slot == slot).findFirst().orElse(null); }
    /**
     * An unknown television or an out-of-range slot gives an empty tag rather than null.
     */
    public static CompoundTag status(UUID tv, int slot) { var values = statuses.get(tv); return values != null && slot < values.size() ? values.get(slot) : new CompoundTag(); }
    public static TelevisionDashboard dashboard(UUID tv, int slot) { return dashboards.get(new Panel(tv, slot)); }
    /**
     * True within 2 blocks of the panel's centre. Otherwise it is true when the direction to the
     * centre lies within min(85, 0.75 × FOV) degrees of the look vector. At FOV 70 the limit is
     * 52.5°, so the dot product must exceed about 0.61.
     */
    public static boolean lookingAt(UUID tv) { var seen = visible.get(tv); if (seen == null) return false; var minecraft = Minecraft.getInstance(); var camera = minecraft.gameRenderer.getMainCamera(); var to = TelevisionGeometry.bounds(seen.block.getBlockState(), seen.block.getBlockPos()).getCenter().subtract(camera.getPosition()); if (to.lengthSqr() < 4.0) return true; var look = camera.getLookVector(); return to.normalize().dot(new Vec3(look.x(), look.y(), look.z())) > Math.cos(Math.toRadians(Math.min(85, minecraft.options.fov().get() * 0.75))); }

    /**
     * Resets all state when the level changes or the player is missing or dead. Terrain work
     * rotates through the feeds until the shared 4 ms deadline passes. Every 20 ticks it drops
     * sightings that were removed, are in another level, or are over 32 blocks away (1024
     * squared). The best two stay watched: looked-at first, then already watched, then nearest.
     * The others get tvUnwatch and lose their feeds. The chosen ones get tvWatch again each time,
     * with the current view distance and focus.
     */
    public static void tick() { var minecraft = Minecraft.getInstance(); if (minecraft.level != level || minecraft.player == null || !minecraft.player.isAlive()) { clear(); level = minecraft.level; } if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()) return; feeds.values().forEach(TelevisionFeed::tick); var terrainFeeds = new ArrayList<>(feeds.values()); long terrainUntil = System.nanoTime() + 4_000_000L; for (int i = 0; i < terrainFeeds.size() && System.nanoTime() < terrainUntil; i++) terrainFeeds.get(Math.floorMod(terrainCursor++, terrainFeeds.size())).terrain(terrainUntil); if (++ticks % 20 != 0) return; visible.entrySet().removeIf(e -> e.getValue().block.isRemoved() || e.getValue().block.getLevel() != minecraft.level || e.getValue().block.getBlockPos().distToCenterSqr(minecraft.player.position()) > 1024); var desired = visible.entrySet().stream().filter(e -> e.getValue().block.getBlockPos().distToCenterSqr(minecraft.player.position()) <= 1024).sorted(Comparator.<Map.Entry<UUID, Seen>>comparingInt(e -> lookingAt(e.getKey()) ? 0 : watching.contains(e.getKey()) ? 1 : 2).thenComparingDouble(e -> e.getValue().block.getBlockPos().distToCenterSqr(minecraft.player.position()))).limit(2).map(Map.Entry::getKey).collect(Collectors.toSet()); for (var television : new HashSet<>(watching)) if (!desired.contains(television)) { IoTNetwork.request("tvUnwatch", television, new CompoundTag()); discard(television); watching.remove(television); statuses.remove(television); } for (var television : desired) { watching.add(television); var request = new CompoundTag(); request.putInt("viewDistance", minecraft.options.renderDistance().get()); request.putBoolean("focused", lookingAt(television)); IoTNetwork.request("tvWatch", television, request); } }
    /**
     * A view that arrives after its television stopped being watched is refused back to the
     * server. A new view replaces and closes any feed on the same television and slot. A slot
     * keeps a dashboard only while it is machine-live and a feed only while it is camera-live.
     * Returns false when no branch handles the message.
     */
    public static boolean receive(CompoundTag data) { var kind = data.getString("kind"); if (kind.equals("tvSettings")) { var minecraft = Minecraft.getInstance(); IoTClient.error = ""; if (minecraft.screen instanceof TelevisionScreen screen && screen.deviceId().equals(data.getUUID("tv"))) screen.update(data); else minecraft.setScreen(new TelevisionScreen(data)); return true; } if (kind.equals("tvView")) { if (watching.contains(data.getUUID("tv"))) { var old = feed(data.getUUID("tv"), data.getInt("slot")); if (old != null) { feeds.remove(old.sessionId); old.close(); } var feed = new TelevisionFeed(data); feeds.put(feed.sessionId, feed); } else IoTNetwork.request("tvUnwatch", data.getUUID("tv"), new CompoundTag()); return true; } if (kind.equals("tvStatus")) { if (watching.contains(data.getUUID("tv"))) { var values = data.getList("slots", Tag.TAG_COMPOUND).stream().map(t -> ((CompoundTag) t).copy()).toList(); statuses.put(data.getUUID("tv"), values); for (int i = 0; i < values.size(); i++) { var key = new Panel(data.getUUID("tv"), i); if (values.get(i).getString("status").equals("iot.tv.machine.live")) dashboards.computeIfAbsent(key, k -> new TelevisionDashboard(k.tv, k.slot)).update(values.get(i)); else { var removed = dashboards.remove(key); if (removed != null) removed.close(); } if (!values.get(i).getString("status").equals("iot.camera.live")) { var removed = feed(data.getUUID("tv"), i); if (removed != null) { feeds.remove(removed.sessionId); removed.close(); } } } } return true; } if (data.hasUUID("session")) { var feed = feeds.get(data.getUUID("session")); if (kind.equals("tvClosed")) { if (feed != null) { feeds.remove(feed.sessionId); feed.close(); } return true; } if (feed != null && (kind.equals("frame") || kind.equals("entities"))) { feed.receive(data); return true; } } return false; }
    /**
     * Routes terrain chunk data by session; returns false when no feed has that session.
     */
    public static boolean chunk(RemoteChunkPayload chunk) { var feed = feeds.get(chunk.session()); if (feed == null) return false; feed.receiveChunk(chunk); return true; }

    /**
     * Retired buffers and terrain uploads are serviced every frame, even when nothing is drawn.
     * Then one camera is drawn per frame: the cursor walks feeds and dashboards from where it
     * stopped and takes the first that is ready, so several televisions take turns. A render
     * failure is logged, and for a feed its television is unwatched.
     */
    public static void render(GameRenderer renderer, DeltaTracker delta) { CameraTerrainBuffers.serviceRetired(); for (var feed : feeds.values()) feed.serviceTerrain(); if ((feeds.isEmpty() && dashboards.isEmpty()) || IoTClient.viewing() || Minecraft.getInstance().player == null) return; var cameras = new ArrayList<Object>(feeds.values()); cameras.addAll(dashboards.values()); Object camera = null; long now = System.nanoTime(); for (int i = 0; i < cameras.size(); i++) { var candidate = cameras.get(Math.floorMod(cursor++, cameras.size())); if (candidate instanceof TelevisionFeed feed ? feed.ready(now, lookingAt(feed.television)) : ((TelevisionDashboard) candidate).ready(now, lookingAt(((TelevisionDashboard) candidate).television))) { camera = candidate; break; } } if (camera == null) return; try { if (camera instanceof TelevisionFeed feed) feed.render(renderer, delta, lookingAt(feed.television)); else { var dashboard = (TelevisionDashboard) camera; dashboard.render(lookingAt(dashboard.television)); } } catch (RuntimeException exception) { LogUtils.getLogger().error("Cannot render TV camera", exception); if (camera instanceof TelevisionFeed feed) failed(feed); } finally { failedPanels.forEach(TelevisionClient::discard); failedPanels.clear(); } }
    /**
     * Televisions queued by failed. They are discarded in render's finally block, after the draw
     * has returned, not while a feed is rendering.
     */
    private static final Set<UUID> failedPanels = new HashSet<>();
    /**
     * Tells the server at once but only queues the local teardown.
     */
    public static void failed(TelevisionFeed feed) { IoTNetwork.request("tvUnwatch", feed.television, new CompoundTag()); failedPanels.add(feed.television); }
    /**
     * Iterates over copies so entries can be removed and closed inside the loop.
     */
    private static void discard(UUID television) { for (var key : new ArrayList<>(dashboards.keySet())) if (key.tv.equals(television)) dashboards.remove(key).close(); for (var feed : new ArrayList<>(feeds.values())) if (feed.television.equals(television)) { feeds.remove(feed.sessionId); feed.close(); } }
    /**
     * Unwatch requests are sent only while a connection exists; every map is emptied and level is
     * set back to null.
     */
    public static void clear() { if (Minecraft.getInstance().getConnection() != null) for (UUID id : watching) IoTNetwork.request("tvUnwatch", id, new CompoundTag()); feeds.values().forEach(TelevisionFeed::close); feeds.clear(); visible.clear(); watching.clear(); statuses.clear(); dashboards.values().forEach(TelevisionDashboard::close); dashboards.clear(); level = null; }
}
