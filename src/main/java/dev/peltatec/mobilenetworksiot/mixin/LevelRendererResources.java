/*
 * Exposes LevelRenderer's star, sky, dark and cloud vertex buffers through a cast to this
 * interface.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Only getters are generated, so the buffers cannot be replaced through this interface.
 */
@Mixin(LevelRenderer.class) @DiagnosticsInstrumented public interface LevelRendererResources {
    @Accessor("starBuffer") VertexBuffer iot$stars();
    @Accessor("skyBuffer") VertexBuffer iot$sky();
    @Accessor("darkBuffer") VertexBuffer iot$dark();
    @Accessor("cloudBuffer") VertexBuffer iot$clouds();
}
