// Stand-in for Iris' WorldRenderingPipeline (net.irisshaders.iris.pipeline): one dimension's world rendering pipeline.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.SodiumPrograms;

public interface WorldRenderingPipeline {
    SodiumPrograms getSodiumPrograms();

    void destroy();
}
