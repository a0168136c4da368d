/*
 * Takes over buffer handling for section buffer pools that CameraTerrainBuffers claims, and leaves
 * other pools to the vanilla code. For an owned pool, acquire, release and isEmpty work directly
 * on the shadowed free queue and keep the free count equal to its size. release also reports back
 * to CameraTerrainBuffers.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.CameraTerrainBuffers;

import java.util.Queue;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SectionBufferBuilderPool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionBufferBuilderPool.class)
public abstract class CameraBufferPoolMixin {
    @Shadow @Final private Queue<SectionBufferBuilderPack> freeBuffers;
    @Shadow private volatile int freeBufferCount;

    @Inject(method = "acquire", at = @At("HEAD"), cancellable = true)
    private void iot$acquire(CallbackInfoReturnable<SectionBufferBuilderPack> ci) {
        if (!CameraTerrainBuffers.owns(this)) return;
        // Locking the pool keeps the queue change and the count update together against a
        // concurrent release. Setting the return value also cancels the vanilla method, and an
        // empty queue yields null.
        synchronized (this) {
            SectionBufferBuilderPack buffer = freeBuffers.poll();
            freeBufferCount = freeBuffers.size();
            ci.setReturnValue(buffer);
        }
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true)
    private void iot$release(SectionBufferBuilderPack buffer, CallbackInfo ci) {
        if (!CameraTerrainBuffers.owns(this)) return;
        synchronized (this) {
            freeBuffers.add(buffer);
            freeBufferCount = freeBuffers.size();
            CameraTerrainBuffers.returned((SectionBufferBuilderPool) (Object) this);
        }
        // Cancelling skips the vanilla release, so only this handling runs for owned pools.
        ci.cancel();
    }

    @Inject(method = "isEmpty", at = @At("HEAD"), cancellable = true)
    private void iot$empty(CallbackInfoReturnable<Boolean> ci) {
        if (CameraTerrainBuffers.owns(this)) ci.setReturnValue(freeBufferCount == 0);
    }
}
