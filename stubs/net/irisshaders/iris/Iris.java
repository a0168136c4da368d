// Stand-in for Iris' main class (net.irisshaders.iris): owns the pipeline manager and whether a shader pack is in use.
// Pipelines are shader-pack pipelines while shaders are enabled, vanilla ones otherwise; toggling reloads (destroys) them.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.VanillaRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class Iris {
    private static PipelineManager pipelineManager;
    private static boolean shadersEnabled;

    public static synchronized PipelineManager getPipelineManager() {
        if (pipelineManager == null) {
            pipelineManager = new PipelineManager(Iris::createPipeline);
        }
        return pipelineManager;
    }

    public static boolean isPackInUseQuick() {
        return shadersEnabled;
    }

    public static synchronized void reload() {
        if (pipelineManager != null) {
            pipelineManager.destroyPipeline();
        }
    }

    private static WorldRenderingPipeline createPipeline(NamespacedId dimensionId) {
        return shadersEnabled ? new IrisRenderingPipeline() : new VanillaRenderingPipeline();
    }
}
