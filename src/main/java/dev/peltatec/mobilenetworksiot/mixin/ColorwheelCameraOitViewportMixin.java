/*
 * Forces the GL viewport to the size last recorded by the Colorwheel OIT framebuffers. This
 * happens after prepare and before the fullscreen composite quad is drawn, but only while
 * IoTClient.renderingRemote is set, and only for the program group whose string form is GBUFFERS.
 * When iot.graphicsAcceptance is true, the composite hook also logs up to three samples of the
 * viewport, the OIT size, the main target and the bound draw framebuffer.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.engine.ClrwlOitFramebuffers", remap = false)
@DiagnosticsInstrumented
public abstract class ColorwheelCameraOitViewportMixin {
    @Shadow private int lastWidth;
    @Shadow private int lastHeight;
    @Unique private int iot$oitSamples;
    /**
     * Tri-state cache: null means the program group has not been checked yet. After the first
     * check, the result is reused for the life of this instance.
     */
    @Unique private Boolean iot$gbuffers;

    @Unique
    private void iot$restoreOitViewport() throws ReflectiveOperationException {
        // Returning early here means the reflective lookup only happens once remote rendering is
        // active and a positive size has been recorded.
        if (!IoTClient.renderingRemote || lastWidth <= 0 || lastHeight <= 0) return;
        if (iot$gbuffers == null) {
            var group = getClass().getDeclaredField("programGroup");
            group.setAccessible(true);
            iot$gbuffers = group.get(this).toString().equals("GBUFFERS");
        }
        // While rendering remotely, reset the viewport to the OIT framebuffer size for the gbuffers group only.
        if (iot$gbuffers) RenderSystem.viewport(0, 0, lastWidth, lastHeight);
    }

    @Inject(method = "prepare()V", at = @At("RETURN"), remap = false)
    private void iot$prepareOitViewport(CallbackInfo callback) throws ReflectiveOperationException {
        iot$restoreOitViewport();
    }

    @Inject(method = "drawFullscreenQuad()V", at = @At("HEAD"), remap = false)
    private void iot$observeOitComposite(CallbackInfo callback) throws ReflectiveOperationException {
        iot$restoreOitViewport();
        // The viewport is restored before this check, so the correction applies even when no
        // sample is logged.
        if (!Boolean.getBoolean("iot.graphicsAcceptance") || iot$oitSamples++ >= 3) return;
        var pipelineField = getClass().getDeclaredField("irisPipeline");
        pipelineField.setAccessible(true);
        var groupField = getClass().getDeclaredField("programGroup");
        groupField.setAccessible(true);
        var viewport = new int[4];
        // The viewport is read after the restore, so the logged value is the one the quad is drawn
        // with.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        var target = Minecraft.getInstance().getMainRenderTarget();
        LogUtils.getLogger().info(
            "IOT_COLORWHEEL_OIT_COMPOSITE pipeline={} group={} remote={} oitSize={}x{} viewport={} targetSize={}x{} targetTexture={} drawFbo={}",
            System.identityHashCode(pipelineField.get(this)), groupField.get(this), IoTClient.renderingRemote,
            lastWidth, lastHeight, java.util.Arrays.toString(viewport), target.width, target.height,
            target.getColorTextureId(), GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
        );
    }
}
