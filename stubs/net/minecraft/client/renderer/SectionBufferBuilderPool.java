// Stand-in for Minecraft's SectionBufferBuilderPool (net.minecraft.client.renderer): a queue of free build buffer packs.
package net.minecraft.client.renderer;

import java.util.ArrayDeque;
import java.util.Queue;

public class SectionBufferBuilderPool {
    private final Queue<SectionBufferBuilderPack> freeBuffers;
    private volatile int freeBufferCount;

    private SectionBufferBuilderPool(java.util.List<SectionBufferBuilderPack> buffers) {
        this.freeBuffers = new ArrayDeque<>(buffers);
        this.freeBufferCount = freeBuffers.size();
    }

    public static SectionBufferBuilderPool allocate(int count) {
        java.util.List<SectionBufferBuilderPack> buffers = new java.util.ArrayList<>();
        // Makes max(1, count) packs, unlike Minecraft, which also caps the count by a share of the
        // JVM's maximum memory.
        for (int i = 0; i < Math.max(1, count); i++) {
            buffers.add(new SectionBufferBuilderPack());
        }
        return new SectionBufferBuilderPool(buffers);
    }

    public SectionBufferBuilderPack acquire() {
        SectionBufferBuilderPack buffer = freeBuffers.poll();
        if (buffer != null) {
            freeBufferCount = freeBuffers.size();
        }
        return buffer;
    }

    public void release(SectionBufferBuilderPack buffer) {
        freeBuffers.add(buffer);
        freeBufferCount = freeBuffers.size();
    }

    public boolean isEmpty() {
        return freeBuffers.isEmpty();
    }

    public int getFreeBufferCount() {
        return freeBufferCount;
    }
}
