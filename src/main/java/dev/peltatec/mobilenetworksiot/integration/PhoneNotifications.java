/*
 * Queues alert strings in each device's machine tag and drains them to the owner's phone from a
 * server tick hook. Each delivery removes one message and marks the store dirty.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.nathan.mobilenetworks.ModNetwork;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Delivers device alerts to the owner's phone as MobileNetworks client messages. */
@DiagnosticsInstrumented
public final class PhoneNotifications {
    public PhoneNotifications() {}

    public static void enqueue(DeviceRecord device, String message) {
        ListTag pending = device.machine.getList("notifications", Tag.TAG_STRING);
        // Once 64 messages are pending, new ones are dropped and the oldest are kept.
        if (pending.size() < 64) pending.add(StringTag.valueOf(message));
        // The list is written back because getList returns a detached empty list when the key is
        // absent.
        device.machine.put("notifications", pending);
    }

    public static void tick(MinecraftServer server) {
        // Runs once every 20 overworld game ticks, and each run sends at most one message per
        // device, so three pending alerts take three runs.
        if (server.overworld().getGameTime() % 20 != 0L) return;
        DeviceStore store = DeviceStore.get(server);
        for (DeviceRecord device : store.all()) {
            ListTag pending = device.machine.getList("notifications", Tag.TAG_STRING);
            if (pending.isEmpty()) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(device.owner);
            // Messages stay queued while the owner is offline or the phone is not online.
            if (player == null || !MobileNetworkBridge.phoneOnline(player)) continue;
            PacketDistributor.sendToPlayer(player, payload(device, pending.removeFirst().getAsString()));
            device.machine.put("notifications", pending); store.setDirty();
        }
    }

    public static ModNetwork.MessageClientPayload payload(DeviceRecord device, String text) {
        return new ModNetwork.MessageClientPayload("Sistema", device.name, text, true);
    }
}
