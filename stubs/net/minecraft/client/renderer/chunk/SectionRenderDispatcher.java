// Stand-in for Minecraft's SectionRenderDispatcher (net.minecraft.client.renderer.chunk): queues section uploads; with no GL an upload just completes.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.renderer.SectionBufferBuilderPool;

public class SectionRenderDispatcher {
    private final Queue<Runnable> toUpload = new ArrayDeque<>();
    private final SectionBufferBuilderPool bufferPool;

    public SectionRenderDispatcher(SectionBufferBuilderPool bufferPool) {
        this.bufferPool = bufferPool;
    }

    /** Stand-in hook: queues one upload (as a finished section build would). */
    public void schedule(Runnable upload) {
        toUpload.add(upload);
    }

    public void uploadAllPendingUploads() {
        Runnable upload;
        while ((upload = toUpload.poll()) != null) {
            upload.run();
        }
    }

    public int getToUpload() {
        return toUpload.size();
    }

    public int getFreeBufferCount() {
        return bufferPool.getFreeBufferCount();
    }

    public void dispose() {
        toUpload.clear();
    }
}
