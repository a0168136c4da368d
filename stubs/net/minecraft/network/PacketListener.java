// Stand-in for Minecraft's PacketListener (net.minecraft.network): handles received packets.
package net.minecraft.network;

public interface PacketListener {
}
