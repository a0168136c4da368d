/*
 * Stops JourneyMap from drawing its minimap while a remote view is being rendered or while the
 * camera view screen is open. Any throwable is reported to IoTDiagnostics and then rethrown.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.CameraViewScreen;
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
@Mixin(targets = "journeymap.client.ui.minimap.MiniMap", remap = false)
@DiagnosticsInstrumented
public abstract class JourneyMapCameraMixin {
    /**
     * Because require = 0, the mod loads without error when JourneyMap or this drawMap signature
     * is missing. In that case the handler never runs.
     */
    @Inject(method = "drawMap(Lnet/minecraft/client/gui/GuiGraphics;Z)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void iot$localMap(CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.JourneyMapCameraMixin#iot$localMap(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
            // If either condition holds, the call is cancelled at its head and no part of drawMap
            // runs for that frame.
            if (IoTClient.renderingRemote || Minecraft.getInstance().screen instanceof CameraViewScreen)
                ci.cancel();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.JourneyMapCameraMixin#iot$localMap(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
                    e, null);
            throw e;
        }
    }
}
