/*
 * Runs after GlStateManager deletes a texture and resets any of the first twelve RenderSystem
 * shader texture slots that still hold that texture's id to zero, so later draws do not use a
 * deleted id. It acts only on the render thread, and only when the loaded Iris mod reports one
 * exact version string. In every other case it returns without touching any state. When the system
 * property iot.graphicsNativeResources is true, it logs the slot contents before and after any
 * slot is released.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.Arrays;
import java.util.Optional;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlStateManager.class)
@DiagnosticsInstrumented
public abstract class IrisDeletedTextureCacheMixin {
    /**
     * TAIL places this after the deletion itself. The injection is not cancellable, so the
     * deletion always goes through.
     */
    @Inject(method = "_deleteTexture", at = @At("TAIL"))
    private static void iot$forgetDeletedShaderTexture(int texture, CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.IrisDeletedTextureCacheMixin#iot$forgetDeletedShaderTexture(ILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
            // Zero is the value a released slot is reset to, so it is never matched. Calls made
            // off the render thread return before any RenderSystem shader state is read.
            if (texture <= 0 || !RenderSystem.isOnRenderThread()) return;
            ModList mods = ModList.get();
            // A null ModList ends the call with no changes.
            if (mods == null) return;
            Optional<? extends ModContainer> iris = mods.getModContainerById("iris");
            if (iris.isEmpty() || !"1.8.14-beta.1+mc1.21.1".equals(iris.get().getModInfo().getVersion().toString()))
                return;

            // The array is allocated only when logging is enabled, so a null array also means
            // logging is off.
            int[] before = Boolean.getBoolean("iot.graphicsNativeResources") ? new int[12] : null;
            boolean released = false;
            // For example, if texture 7 is bound in units 0 and 3, both slots are set to 0 and
            // released becomes true. The other units keep their ids.
            for (int unit = 0; unit < 12; unit++) {
                int bound = RenderSystem.getShaderTexture(unit);
                if (before != null) before[unit] = bound;
                if (bound == texture) {
                    // Drop the cached shader texture binding that still points at the deleted texture.
                    RenderSystem.setShaderTexture(unit, 0);
                    released = true;
                }
            }
            // A log line is written only when at least one slot was cleared. All twelve slots are
            // read again so the log shows the state after the release.
            if (released && before != null) {
                int[] after = new int[12];
                for (int unit = 0; unit < after.length; unit++) after[unit] = RenderSystem.getShaderTexture(unit);
                LogUtils.getLogger().info("[IoT Iris texture release] id={} before={} after={}",
                        texture, Arrays.toString(before), Arrays.toString(after));
            }
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.IrisDeletedTextureCacheMixin#iot$forgetDeletedShaderTexture(ILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
                    e, null);
            throw e;
        }
    }
}
