// Stand-in for Minecraft's ClientGamePacketListener (net.minecraft.network.protocol.game): the client's play-phase packet listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
