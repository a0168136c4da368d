// Stand-in for Minecraft's PrioritizeChunkUpdates (net.minecraft.client): chunk rebuild priority option values.
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE, PLAYER_AFFECTED, NEARBY
}
