// Stand-in for Sodium's ChunkTrackerHolder (net.caffeinemc.mods.sodium.client.render.chunk.map): each client level's chunk tracker
// (Sodium mixes the holder into ClientLevel; here a weak map per level).
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.multiplayer.ClientLevel;

public interface ChunkTrackerHolder {
    static ChunkTracker get(ClientLevel level) {
        synchronized (Trackers.BY_LEVEL) {
            return Trackers.BY_LEVEL.computeIfAbsent(level, ignored -> new ChunkTracker());
        }
    }

    final class Trackers {
        private static final Map<ClientLevel, ChunkTracker> BY_LEVEL = new WeakHashMap<>();

        private Trackers() {}
    }
}
