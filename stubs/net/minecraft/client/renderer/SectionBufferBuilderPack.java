// Stand-in for Minecraft's SectionBufferBuilderPack (net.minecraft.client.renderer): per-section build buffers; no native memory here.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }
}
