// Stand-in for Iris' IrisRenderingPipeline (net.irisshaders.iris.pipeline): a shader pack pipeline owning Sodium terrain programs.
// destroy() releases the pipeline itself; its Sodium programs are left to whoever still holds them.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.SodiumPrograms;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private final SodiumPrograms sodiumPrograms = new SodiumPrograms();
    private boolean destroyed;

    @Override
    public SodiumPrograms getSodiumPrograms() {
        return sodiumPrograms;
    }

    @Override
    public void destroy() {
        if (destroyed) {
            throw new IllegalStateException("Pipeline already destroyed");
        }
        destroyed = true;
    }
}
