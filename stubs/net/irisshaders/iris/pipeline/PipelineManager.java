// Stand-in for Iris' PipelineManager (net.irisshaders.iris.pipeline): builds and caches one pipeline per dimension id and
// remembers the active one; destroyPipeline() destroys every cached pipeline.
package net.irisshaders.iris.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class PipelineManager {
    private final Function<NamespacedId, WorldRenderingPipeline> pipelineFactory;
    private final Map<NamespacedId, WorldRenderingPipeline> pipelinesPerDimension = new HashMap<>();
    private WorldRenderingPipeline pipeline;

    public PipelineManager(Function<NamespacedId, WorldRenderingPipeline> pipelineFactory) {
        this.pipelineFactory = pipelineFactory;
    }

    public WorldRenderingPipeline preparePipeline(NamespacedId currentDimension) {
        if (!pipelinesPerDimension.containsKey(currentDimension)) {
            pipelinesPerDimension.put(currentDimension, pipelineFactory.apply(currentDimension));
        }
        pipeline = pipelinesPerDimension.get(currentDimension);
        return pipeline;
    }

    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    public void destroyPipeline() {
        for (WorldRenderingPipeline cached : pipelinesPerDimension.values()) {
            resetTextureState();
            cached.destroy();
        }
        pipelinesPerDimension.clear();
        pipeline = null;
    }

    // Iris unbinds GL texture units here; the stand-in has no GL state.
    private void resetTextureState() {
    }
}
