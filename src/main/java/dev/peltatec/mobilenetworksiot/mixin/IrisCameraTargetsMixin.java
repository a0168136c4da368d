/*
 * Runs at the head of Iris RenderTargets.resizeIfNeeded to catch a change of depth texture that
 * the version number alone would miss.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
@DiagnosticsInstrumented
public abstract class IrisCameraTargetsMixin {
    @Shadow private int cachedDepthBufferVersion;
    @Shadow private int currentDepthTexture;

    @Inject(method = "resizeIfNeeded(IIIILnet/irisshaders/iris/gl/texture/DepthBufferFormat;Lnet/irisshaders/iris/shaderpack/properties/PackDirectives;)Z",
            require = 1, at = @At("HEAD"))
    private void iot$trackDepthIdentity(int version, int textureId, int width, int height, @Coerce Object depthFormat,
            @Coerce Object packDirectives, CallbackInfoReturnable<Boolean> callback) {
        // If the incoming depth texture id differs from the current one, the cached version is set
        // one below the incoming version so that the two no longer match. For example, with
        // version 5 the cached value becomes 4, and even Integer.MIN_VALUE wraps to a different
        // value. When the texture is unchanged, the cached version is left alone.
        if (currentDepthTexture != textureId) cachedDepthBufferVersion = version - 1;
    }
}
