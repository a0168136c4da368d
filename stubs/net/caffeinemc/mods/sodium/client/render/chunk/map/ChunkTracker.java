// Stand-in for Sodium's ChunkTracker (net.caffeinemc.mods.sodium.client.render.chunk.map): status flags per loaded chunk.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.world.level.ChunkPos;

public class ChunkTracker {
    private final Long2IntOpenHashMap chunkStatus = new Long2IntOpenHashMap();

    public void onChunkStatusAdded(int x, int z, int flags) {
        long key = ChunkPos.asLong(x, z);
        // This stub only ORs the flags into the map, which gives 0 for an absent key; Sodium's
        // tracker also marks the affected chunks dirty here.
        chunkStatus.put(key, chunkStatus.get(key) | flags);
    }
}
