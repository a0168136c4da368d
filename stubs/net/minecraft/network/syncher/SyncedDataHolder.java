// Stand-in for Minecraft's SyncedDataHolder (net.minecraft.network.syncher): told when a synced value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
