// Stand-in for Iris' VanillaRenderingPipeline (net.irisshaders.iris.pipeline): the pipeline used when no shader pack is active.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.SodiumPrograms;

public class VanillaRenderingPipeline implements WorldRenderingPipeline {
    @Override
    public SodiumPrograms getSodiumPrograms() {
        return null;
    }

    @Override
    public void destroy() {
    }
}
