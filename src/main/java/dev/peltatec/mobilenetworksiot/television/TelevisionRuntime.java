/*
 * Server-side logic for television devices. Each TV record keeps up to four source device ids in
 * its machine tag under the keys "camera0" to "camera3". select validates a source before storing
 * it, and settings sends those slots to the owner as a tvSettings message, together with a paged
 * list of candidate sources. request routes watch, unwatch and ack messages to CameraSessions;
 * settings, select and angle changes first pass an owner and configure check, are applied, and are
 * answered with a fresh settings message. connected allows viewing only near an installed, enabled
 * TV that has mobile-network signal.
 */
package dev.peltatec.mobilenetworksiot.television;

import dev.peltatec.mobilenetworksiot.camera.CameraAngles;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.DevicePaging;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
/** Server-side television logic: four source slots, inclination and the settings menu. */
public final class TelevisionRuntime {
    /**
     * Bounds the slot indices 0 to 3, both in select's check and in the loops that read slots.
     */
    public static final int SLOTS = 4;
    private TelevisionRuntime() {}

    /**
     * Whitelist of device types a TV may show; select uses it to reject a source, and settings
     * uses it to filter the owner's devices.
     */
    public static boolean sourceType(String type) {
        return Set.of("camera", "miner", "fast_miner", "forester", "farmer", "caretaker", "drone", "rescuer", "body_guard", "sentinel").contains(type);
    }

    /**
     * Returns null when the slot's key is absent; the slot number is not range-checked, so slot 7
     * simply reads "camera7".
     */
    public static UUID camera(DeviceRecord tv, int slot) {
        String key = "camera" + slot;
        return tv.machine.hasUUID(key) ? tv.machine.getUUID(key) : null;
    }

    /**
     * Errors are thrown as IllegalArgumentException carrying a translation key, which request
     * catches and sends to the player. A null camera clears the slot.
     */
    public static void select(DeviceStore store, DeviceRecord tv, int slot, UUID camera) {
        if (!tv.type.equals("tv") || slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("iot.error.settings");
        if (camera != null) {
            DeviceRecord found = store.find(camera);
            // The source must exist, be a whitelisted type and share the TV's owner.
            if (found == null || !sourceType(found.type) || !found.owner.equals(tv.owner)) throw new IllegalArgumentException("iot.error.owner");
            // The current slot is skipped, so putting the same source back into its own slot
            // passes, while a source already held in another slot is rejected.
            for (int index = 0; index < SLOTS; index++)
                if (index != slot && camera.equals(camera(tv, index))) throw new IllegalArgumentException("iot.tv.duplicate");
            tv.machine.putUUID("camera" + slot, camera);
        } else {
            tv.machine.remove("camera" + slot);
        }
        // The store is marked dirty even when an already empty slot is cleared.
        store.setDirty();
    }

    public static void settings(ServerPlayer player, UUID id, int offset) {
        DeviceStore store = DeviceStore.get(player.getServer());
        DeviceRecord tv = store.find(id);
        // Owner and configure failures get distinct error keys here, unlike request's single
        // screwdriver error.
        if (tv == null || !tv.type.equals("tv") || !tv.owner.equals(player.getUUID())) { IoTNetwork.error(player, "iot.error.owner"); return; }
        if (!IoTNetwork.canConfigure(player, tv, IoTNetwork.level(player, tv))) { IoTNetwork.error(player, "iot.error.screwdriver"); return; }
        CompoundTag reply = IoTNetwork.message("tvSettings"); reply.putUUID("tv", id);
        reply.putFloat("pitch", tv.pitch); reply.putFloat("yaw", tv.yaw);
        ListTag selected = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            // An empty slot still adds an empty row, so the list always has four rows whose
            // positions match the slot numbers. A source missing from the store gets an empty name
            // and type.
            CompoundTag row = new CompoundTag(); UUID camera = camera(tv, slot);
            if (camera != null) { row.putUUID("id", camera); DeviceRecord found = store.find(camera);
                row.putString("name", found == null ? "" : found.name); row.putString("type", found == null ? "" : found.type); }
            selected.add(row);
        }
        reply.put("selected", selected);
        List<DeviceRecord> cameras = store.owned(player.getUUID()).stream().filter(device -> sourceType(device.type)).toList();
        // Candidates are paged eight at a time; the reply carries the offset and total that the
        // pager returns.
        DevicePaging.Page<DeviceRecord> page = DevicePaging.page(cameras, offset, 8);
        ListTag list = new ListTag(); for (DeviceRecord d : page.items()) { CompoundTag entry = new CompoundTag(); entry.putUUID("id", d.id); entry.putString("name", d.name); entry.putString("type", d.type); list.add(entry); }
        reply.put("cameras", list); reply.putInt("offset", page.offset()); reply.putInt("total", page.total()); IoTNetwork.send(player, reply);
    }

    public static boolean nearby(ServerPlayer viewer, DeviceRecord tv) {
        // 1024 is 32 squared, so the viewer must be within 32 blocks of the TV centre, in the same
        // level, and the TV must be installed.
        return tv != null && tv.type.equals("tv") && viewer.serverLevel() == IoTNetwork.level(viewer, tv) && tv.position.distToCenterSqr(viewer.position()) <= 1024 && IoTNetwork.installed(viewer.serverLevel(), tv);
    }

    public static ServerPlayer owner(ServerPlayer viewer, DeviceRecord tv) {
        ServerPlayer online = viewer.getServer().getPlayerList().getPlayer(tv.owner);
        // Prefers the owner's online player; otherwise falls back to MinerRuntime.actor for the
        // viewer's level.
        return online != null ? online : MinerRuntime.actor(viewer.serverLevel(), tv);
    }

    /** Refreshes the TV's network from its owner and checks the signal at the TV position. */
    public static boolean connected(ServerPlayer viewer, DeviceRecord tv) {
        if (!nearby(viewer, tv) || !tv.enabled) return false;
        ServerPlayer pilot = owner(viewer, tv);
        // Overwrites tv.network on every call, so the signal check uses the owner's current
        // network; this does not mark the store dirty.
        tv.network = MobileNetworkBridge.inheritedNetwork(tv.owner, viewer.serverLevel());
        return MobileNetworkBridge.signal(pilot, viewer.serverLevel(), tv.position, tv.network).connected();
    }

    /** Server receiver for TV menu, source selection, inclination and viewing messages. */
    public static void request(ServerPlayer player, IoTNetwork.Request request) {
        CompoundTag data = request.data();
        switch (request.action()) {
            case "tvWatch" -> CameraSessions.watchTelevision(player, request.device(), data.getInt("viewDistance"), data.getBoolean("focused"));
            case "tvUnwatch" -> CameraSessions.unwatchTelevision(player, request.device());
            case "tvAck" -> CameraSessions.acknowledgeTelevision(player, request.device(), data.getInt("completed"));
            case "tvSettings", "tvSelect", "tvAngles" -> {
                DeviceRecord tv = DeviceStore.get(player.getServer()).find(request.device());
                // All three configuration actions share this single check, and any failure is
                // reported as the screwdriver error.
                if (tv == null || !tv.type.equals("tv") || !tv.owner.equals(player.getUUID()) || !IoTNetwork.canConfigure(player, tv, IoTNetwork.level(player, tv))) { IoTNetwork.error(player, "iot.error.screwdriver"); return; }
                try {
                    // The slot's viewing session is closed only after select succeeds, because a
                    // thrown error skips this call.
                    if (request.action().equals("tvSelect")) { select(DeviceStore.get(player.getServer()), tv, data.getInt("slot"), data.hasUUID("camera") ? data.getUUID("camera") : null); CameraSessions.closeTelevisionSlot(tv.id, data.getInt("slot")); }
                    if (request.action().equals("tvAngles")) incline(player, tv, data.getFloat("pitch"), data.getFloat("yaw"));
                }
                catch (IllegalArgumentException exception) { IoTNetwork.error(player, exception.getMessage()); return; }
                // Also reached for a plain tvSettings request; settings repeats the owner and
                // permission checks before replying.
                settings(player, tv.id, data.getInt("offset"));
            }
            default -> {}
        }
    }

    public static void incline(ServerPlayer player, DeviceRecord tv, float pitch, float yaw) {
        ServerLevel level = IoTNetwork.level(player, tv);
        // Repeats the checks that request already made, so they still apply when incline is called
        // directly.
        if (!tv.owner.equals(player.getUUID()) || !tv.type.equals("tv") || !IoTNetwork.canConfigure(player, tv, level)) throw new IllegalArgumentException("iot.error.screwdriver");
        if (!CameraAngles.valid(pitch) || !CameraAngles.valid(yaw)) throw new IllegalArgumentException("iot.error.settings");
        BlockState old = level.getBlockState(tv.position);
        // Block state values are 45-degree steps, offset by one.
        BlockState next = old
                .setValue(TelevisionBlock.PITCH, (int) pitch / 45 + 1).setValue(TelevisionBlock.YAW, (int) yaw / 45 + 1);
        // Fit is tested before anything changes; on failure, neither the world nor the record is
        // touched.
        if (!TelevisionBlock.fits(level, tv.position, next, true)) throw new IllegalArgumentException("iot.tv.obstructed");
        // The record's angles are stored only after the block is rebuilt, and then the store is
        // marked dirty.
        TelevisionBlock.rebuild(level, tv.position, old, next); tv.pitch = pitch; tv.yaw = yaw; DeviceStore.get(player.getServer()).setDirty();
    }
}
