/*
 * Tracks the chunk-section buffer pools used to build terrain for television cameras: one shared
 * four-buffer pool, created on first use, and one single-buffer pool per television. select swaps
 * the pool the current build draws from and returns the previous one for restoring. A retired
 * television pool is kept with its dispatcher until its buffer comes back. serviceRetired, run by
 * TelevisionClient.render each frame, flushes pending uploads and frees those pools.
 */
package dev.peltatec.mobilenetworksiot.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public final class CameraTerrainBuffers {
    private static SectionBufferBuilderPool pool;
    private static SectionBufferBuilderPack fixed;
    private static SectionBufferBuilderPool selected;
    private static final Set<SectionBufferBuilderPool> televisionPools = ConcurrentHashMap.newKeySet();
    private static final Map<SectionBufferBuilderPool, SectionRenderDispatcher> retired = new ConcurrentHashMap<>();

    public static SectionBufferBuilderPool televisionPool() { var pool = SectionBufferBuilderPool.allocate(1); televisionPools.add(pool); return pool; }
    /**
     * Callers restore the returned value when done; null makes currentPool fall back to the shared
     * pool.
     */
    public static SectionBufferBuilderPool select(SectionBufferBuilderPool value) { var previous = selected; selected = value; return previous; }
    public static SectionBufferBuilderPool currentPool() { return selected == null ? pool() : selected; }
    public static void retire(SectionBufferBuilderPool value, SectionRenderDispatcher dispatcher) { retired.put(value, dispatcher); returned(value); }
    /**
     * Locks on the pool so two frees cannot race. Only a retired pool whose single buffer is free
     * is released: it acquires that buffer, closes it, then removes the pool from both
     * collections.
     */
    public static void returned(SectionBufferBuilderPool value) { synchronized (value) { if (!retired.containsKey(value) || value.getFreeBufferCount() != 1) return; value.acquire().close(); retired.remove(value); televisionPools.remove(value); } }
    public static void serviceRetired() { for (var entry : retired.entrySet()) { entry.getValue().uploadAllPendingUploads(); returned(entry.getKey()); } }

    public static SectionBufferBuilderPool pool() { if (pool == null) pool = SectionBufferBuilderPool.allocate(4); return pool; }
    public static SectionBufferBuilderPack fixed() { if (fixed == null) fixed = new SectionBufferBuilderPack(); return fixed; }
    /**
     * True for the shared pool and for live television pools; the fixed pack is not counted.
     */
    public static boolean owns(Object value) { return value == pool || televisionPools.contains(value); }
}
