// Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): sends payloads; delivery happens in this
// JVM through NetworkRegistry (codec round trip, then the receiving side's handler).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToPlayer(player, more);
    }
}
