/*
 * Passes every key used by Iris PipelineManager.preparePipeline for its map containsKey, get and
 * put calls through IrisCameraPipelines.key. This keys the pipeline cache by whatever that method
 * returns. destroyPipeline is bracketed by destroying() at its head and destroyed() at its tail.
 * Each hook uses require = 1, so mixin application fails if its injection point is not found.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IrisCameraPipelines;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.PipelineManager", remap = false)
@DiagnosticsInstrumented
public abstract class IrisCameraPipelinesMixin {
    @ModifyArg(method = "preparePipeline", require = 1,
               at = @At(value = "INVOKE", target = "Ljava/util/Map;containsKey(Ljava/lang/Object;)Z"), index = 0)
    private Object iot$contains(Object key) {
        // begin() runs each time the containsKey call is reached, before that key is transformed.
        IrisCameraPipelines.begin();
        return IrisCameraPipelines.key(key);
    }

    @ModifyArg(method = "preparePipeline", require = 1,
               at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), index = 0)
    private Object iot$get(Object key) {
        // The same transform has to be applied to get and put as to containsKey. Otherwise a
        // pipeline stored under one key would be looked up under a different one.
        return IrisCameraPipelines.key(key);
    }

    @ModifyArg(method = "preparePipeline", require = 1,
               at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), index = 0)
    private Object iot$put(Object key) {
        return IrisCameraPipelines.key(key);
    }

    @Inject(method = "destroyPipeline", at = @At("HEAD"), require = 1)
    private void iot$destroying(CallbackInfo callback) {
        IrisCameraPipelines.destroying();
    }

    @Inject(method = "destroyPipeline", at = @At("TAIL"), require = 1)
    private void iot$destroyed(CallbackInfo callback) {
        IrisCameraPipelines.destroyed();
    }
}
