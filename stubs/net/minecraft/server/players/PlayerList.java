// Stand-in for Minecraft's PlayerList: the server's online players by UUID.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> playersByUuid = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Joins a player: lists it and adds it to its level (the network side of joining is the host's). */
    public void placeNewPlayer(ServerPlayer player) {
        playersByUuid.put(player.getUUID(), player);
        if (player.serverLevel() != null && player.serverLevel().getEntity(player.getUUID()) == null) player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        playersByUuid.remove(player.getUUID());
        if (!player.isRemoved()) player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public ServerPlayer getPlayer(UUID id) { return playersByUuid.get(id); }

    public int getPlayerCount() { return playersByUuid.size(); }
}
