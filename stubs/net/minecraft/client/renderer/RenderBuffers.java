// Stand-in for Minecraft's RenderBuffers (net.minecraft.client.renderer): the shared buffer sources and section build pool.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final SectionBufferBuilderPack fixedBufferPack = new SectionBufferBuilderPack();
    /**
     * Fixed at four packs here; Minecraft sizes it from a count the client passes.
     */
    private final SectionBufferBuilderPool sectionBufferPool = SectionBufferBuilderPool.allocate(4);
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public SectionBufferBuilderPack fixedBufferPack() {
        return fixedBufferPack;
    }

    public SectionBufferBuilderPool sectionBufferPool() {
        return sectionBufferPool;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }
}
