// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a network packet handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    default void handle(T listener) {
    }
}
