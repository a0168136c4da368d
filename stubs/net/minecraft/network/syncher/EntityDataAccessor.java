// Stand-in for Minecraft's EntityDataAccessor (net.minecraft.network.syncher): id + serializer of one synced field.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() {
        return id;
    }
}
