/*
 * Skips KubeJS's level-render event handler completely while IoTClient.renderingRemote is set, so
 * nothing it draws during world rendering appears in remote views. Throwables are reported to
 * IoTDiagnostics and rethrown unchanged.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.client.KubeJSClientEventHandler", remap = false)
@DiagnosticsInstrumented
public abstract class KubeJsRemoteHighlightsMixin {
    /**
     * Because require = 0, startup does not fail when KubeJS or this method is absent.
     */
    @Inject(method = "worldRender", at = @At("HEAD"), cancellable = true, require = 0)
    private static void iot$playerHighlights(RenderLevelStageEvent event, CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.KubeJsRemoteHighlightsMixin#iot$playerHighlights(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
            // The event's stage is never checked, so every stage is skipped while the flag is set,
            // not just one.
            if (IoTClient.renderingRemote) ci.cancel();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.KubeJsRemoteHighlightsMixin#iot$playerHighlights(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
                    e, null);
            throw e;
        }
    }
}
