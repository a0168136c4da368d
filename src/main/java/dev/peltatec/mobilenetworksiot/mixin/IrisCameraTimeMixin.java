/*
 * Replaces the frame time that Iris's timer reports to shader uniforms with the value from
 * IrisCameraPipelines whenever that value is positive, and otherwise leaves Iris to compute its
 * own. Each call is counted through IoTDiagnostics.hit, and any throwable is reported through
 * IoTDiagnostics.unexpected before being rethrown unchanged.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IrisCameraPipelines;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.SystemTimeUniforms$Timer", remap = false)
@DiagnosticsInstrumented
public abstract class IrisCameraTimeMixin {
    /**
     * The handler runs at the head of getLastFrameTime, and require = 1 makes Mixin report a
     * failure if this injection cannot be applied.
     */
    @Inject(method = "getLastFrameTime", at = @At("HEAD"), cancellable = true, require = 1)
    private void iot$viewFrameTime(CallbackInfoReturnable<Float> cir) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.IrisCameraTimeMixin#iot$viewFrameTime(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V");
        try {
            float frameTime = IrisCameraPipelines.frameTime();
            // A value of zero or below leaves the callback untouched, so Iris's own method body
            // runs and returns its value. Setting a return value on this cancellable callback
            // skips that body.
            if (frameTime > 0f) cir.setReturnValue(frameTime);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.IrisCameraTimeMixin#iot$viewFrameTime(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V",
                    e, null);
            throw e;
        }
    }
}
