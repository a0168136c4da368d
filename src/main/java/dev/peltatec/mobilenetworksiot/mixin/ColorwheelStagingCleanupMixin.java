/*
 * Deletes the manager's staging buffer at the end of the manager's own delete. This happens at
 * most once per manager, only when the installed colorwheel mod reports one of the two exact
 * version strings checked, and only while the stored GL name still refers to a buffer object.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.engine_room.flywheel.backend.engine.indirect.StagingBuffer;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.neoforged.fml.ModList;

import org.lwjgl.opengl.GL15C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.indirect.ClrwlIndirectDrawManager", remap = false)
@DiagnosticsInstrumented
public abstract class ColorwheelStagingCleanupMixin {
    @Shadow @Final private StagingBuffer stagingBuffer;
    @Unique private boolean iot$stagingClosed;

    @Inject(method = "delete", at = @At("TAIL"), remap = false)
    private void iot$closeOwnedStaging(CallbackInfo callback) {
        // The flag is set before the GL check, so a repeated delete returns here even if the first
        // call found no live buffer.
        if (iot$stagingClosed) return;
        // orElseThrow throws NoSuchElementException when no mod with this id is loaded.
        var version = ModList.get().getModContainerById("colorwheel").orElseThrow()
                .getModInfo().getVersion().toString();
        if (!version.equals("1.3.0+mc1.21.1") && !version.equals("1.3.0")) return;
        iot$stagingClosed = true;
        try {
            var vbo = StagingBuffer.class.getDeclaredField("vbo");
            vbo.setAccessible(true);
            // glIsBuffer is false for zero or for a name that has already been deleted, so in
            // those cases the buffer's delete is skipped.
            if (GL15C.glIsBuffer(vbo.getInt(stagingBuffer))) stagingBuffer.delete();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot release the owned Colorwheel staging buffer", exception);
        }
    }
}
