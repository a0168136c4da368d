package dev.peltatec.mobilenetworksiot.network;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Which chunks a remote camera feed streams, and in what order. */
@DiagnosticsInstrumented
public final class CameraTerrainPlan {
    /** The client clamps a feed's view distance to the same range, which is also Minecraft's render distance range. */
    private static final int MIN_RADIUS = 2, MAX_RADIUS = 32;

    private CameraTerrainPlan() {}

    public static int radius(int requested) { return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, requested)); }

    /**
     * Every chunk of the square within radius of center (the Session.inside test), nearest by
     * straight-line distance first; the centre comes first and ties keep row order.
     */
    public static List<ChunkPos> chunks(ChunkPos center, int radius) {
        List<ChunkPos> chunks = new ArrayList<>((2 * radius + 1) * (2 * radius + 1));
        for (int z = -radius; z <= radius; z++) for (int x = -radius; x <= radius; x++) chunks.add(new ChunkPos(center.x + x, center.z + z));
        chunks.sort(Comparator.comparingInt(c -> (c.x - center.x) * (c.x - center.x) + (c.z - center.z) * (c.z - center.z)));
        return List.copyOf(chunks);
    }
}
