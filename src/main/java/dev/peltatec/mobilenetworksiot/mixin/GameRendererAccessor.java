/*
 * Generates setters for two GameRenderer fields; @Mutable allows writing them even if they are
 * declared final.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the game renderer's light texture and main camera be replaced. */
@Mixin(GameRenderer.class) @DiagnosticsInstrumented public interface GameRendererAccessor {
    /**
     * Callers cast a GameRenderer to this interface to reach these setters.
     */
    @Mutable @Accessor("lightTexture") void iot$setLightTexture(LightTexture value);
    @Mutable @Accessor("mainCamera") void iot$setCamera(Camera value);
}
