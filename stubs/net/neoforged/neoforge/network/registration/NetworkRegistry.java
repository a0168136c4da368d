// Stand-in for NeoForge's NetworkRegistry (net.neoforged.neoforge.network.registration): the registered payload types
// and the in-JVM delivery used by PacketDistributor. Client and server share this JVM: the host/test names the
// ServerPlayer the local client plays as with setLocalPlayer; payloads to the server come from that player, and
// payloads to players reach the client handlers only when addressed to that player (others have no client here).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction {
        TO_SERVER,
        TO_CLIENT
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version, boolean optional) {
    }

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static volatile ServerPlayer localPlayer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {
        Map<ResourceLocation, Entry<?>> map = direction == Direction.TO_SERVER ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Entry<>(codec, handler, version, optional)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered " + direction);
        }
    }

    // The server-side player the local client plays as (null: no client in this JVM).
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    public static ServerPlayer getLocalPlayer() {
        return localPlayer;
    }

    // Forgets all payload registrations (before a host posts RegisterPayloadHandlersEvent again).
    public static void clear() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = localPlayer;
        if (sender == null) throw new IllegalStateException("No local client player to send " + payload.type().id() + " from");
        deliver(TO_SERVER, payload, sender, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayer local = localPlayer;
        if (local == null || !(local == player || local.getUUID().equals(player.getUUID()))) {
            lookup(TO_CLIENT, payload);
            return;
        }
        deliver(TO_CLIENT, payload, player, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> lookup(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload payload) {
        Entry<?> entry = map.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered "
                    + (map == TO_SERVER ? "to the server" : "to the client"));
        }
        return (Entry<T>) entry;
    }

    // Encodes the payload through its codec, decodes a fresh copy and hands it to the receiving side's handler.
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload payload,
            ServerPlayer connection, Player contextPlayer) {
        Entry<T> entry = lookup(map, payload);
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, connection.registryAccess());
        try {
            entry.codec().encode(buf, (T) payload);
            T received = entry.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            boolean toServer = map == TO_SERVER;
            entry.handler().handle(received, new IPayloadContext() {
                public Player player() {
                    return contextPlayer;
                }

                public void reply(CustomPacketPayload answer) {
                    if (toServer) sendToPlayer(connection, answer);
                    else sendToServer(answer);
                }
            });
        } finally {
            raw.release();
        }
    }
}
