package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.TelevisionClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The frame's level pass: television feeds render first, then IoTClient draws the level, or a remote view in its place. */
@Mixin(GameRenderer.class)
@DiagnosticsInstrumented
public abstract class GameRendererMixin {
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V"))
    private void iot$renderLevel(GameRenderer renderer, DeltaTracker delta) { TelevisionClient.render(renderer, delta); IoTClient.renderLevel(renderer, delta); }
}
