// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (net.minecraft.network.protocol.game): sets one slot of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Typed on PacketListener rather than Minecraft's ClientGamePacketListener, and containerId and
 * stateId have no getters here.
 */
public class ClientboundContainerSetSlotPacket implements Packet<PacketListener> {

    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack.copy();
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }
}
