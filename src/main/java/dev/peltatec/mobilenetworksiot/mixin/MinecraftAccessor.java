/*
 * Generates setters for three Minecraft fields; the first two carry @Mutable so they can write
 * even fields declared final, while the cameraEntity setter writes without it.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Swaps the client's main render target, level renderer and camera entity. */
@Mixin(Minecraft.class) @DiagnosticsInstrumented public interface MinecraftAccessor {
    /**
     * Callers cast the Minecraft instance to this interface to swap these objects.
     */
    @Mutable @Accessor("mainRenderTarget") void iot$setMainRenderTarget(RenderTarget value);
    @Mutable @Accessor("levelRenderer") void iot$setLevelRenderer(LevelRenderer value);
    @Accessor("cameraEntity") void iot$setCameraEntity(Entity value);
}
