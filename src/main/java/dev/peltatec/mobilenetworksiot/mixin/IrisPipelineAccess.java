/*
 * Exposes two private members of Iris's PipelineManager to this mod: its per-dimension map of
 * world rendering pipelines and its resetTextureState method. @Pseudo lets the mod load even when
 * that class is absent.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.Map;

import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.PipelineManager", remap = false)
@DiagnosticsInstrumented
public interface IrisPipelineAccess {
    @Accessor("pipelinesPerDimension")
    Map<NamespacedId, WorldRenderingPipeline> iot$pipelines();

    @Invoker("resetTextureState")
    void iot$resetTextureState();
}
