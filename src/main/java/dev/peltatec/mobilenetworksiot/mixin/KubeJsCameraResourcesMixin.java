/*
 * Prevents KubeJS from loading or resizing its client post-processing chains while
 * IoTClient.renderingRemote is set, so those chains keep the state they had for the player's own
 * view. Both handlers follow the same pattern: count the call, cancel it when the flag is set, and
 * report and rethrow any throwable.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.client.KubeJSClient", remap = false)
@DiagnosticsInstrumented
public abstract class KubeJsCameraResourcesMixin {
    /**
     * Cancelling at HEAD skips all of loadPostChains, while a clear flag lets the original method
     * run untouched. Because require = 0, a missing KubeJS or a missing method is tolerated.
     */
    @Inject(method = "loadPostChains", at = @At("HEAD"), cancellable = true, require = 0)
    private static void iot$keepPlayerTargets(Minecraft minecraft, CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.KubeJsCameraResourcesMixin#iot$keepPlayerTargets(Lnet/minecraft/client/Minecraft;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
            if (IoTClient.renderingRemote) ci.cancel();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.KubeJsCameraResourcesMixin#iot$keepPlayerTargets(Lnet/minecraft/client/Minecraft;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
                    e, null);
            throw e;
        }
    }

    /**
     * The width and height are ignored. A resize that arrives during remote rendering is dropped
     * rather than stored, so the chains keep their earlier size until a later call arrives with
     * the flag clear.
     */
    @Inject(method = "resizePostChains", at = @At("HEAD"), cancellable = true, require = 0)
    private static void iot$keepPlayerSize(int width, int height, CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.KubeJsCameraResourcesMixin#iot$keepPlayerSize(IILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
            if (IoTClient.renderingRemote) ci.cancel();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.KubeJsCameraResourcesMixin#iot$keepPlayerSize(IILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
                    e, null);
            throw e;
        }
    }
}
