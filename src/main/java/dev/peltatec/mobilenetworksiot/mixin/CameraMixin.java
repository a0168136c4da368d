/*
 * Injected at the return of Camera.setup, it replaces the position and rotation just computed for
 * the player with the lens pose kept in IoTClient's static fields. It acts only while
 * IoTClient.renderingRemote is set and a lens position exists; otherwise the camera setup keeps
 * its own result.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the camera to the remote lens after Camera setup while a remote view renders. */
@Mixin(Camera.class)
@DiagnosticsInstrumented
public abstract class CameraMixin {
    /**
     * Shadows of Camera's own setters, so the calls below act on the real Camera instance.
     */
    @Shadow protected abstract void setPosition(double x, double y, double z);
    @Shadow protected abstract void setRotation(float yRot, float xRot, float roll);

    /**
     * Injecting at RETURN means setup's own positioning has already run and cannot overwrite the
     * lens pose afterwards.
     */
    @Inject(method="setup", at=@At("RETURN")) private void iot$fixedLens(BlockGetter blocks, Entity player, boolean thirdPerson, boolean mirror, float partial, CallbackInfo ci) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraMixin#iot$fixedLens(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZFLorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
        try {
        // A null lens position means no override, even during a remote render.
        if (!IoTClient.renderingRemote || IoTClient.lensPosition == null) return;
        // Yaw goes first and pitch second, matching setRotation's (yRot, xRot) order; roll is
        // fixed at 0.
        Vec3 p=IoTClient.lensPosition; setPosition(p.x,p.y,p.z); setRotation(IoTClient.lensYaw, IoTClient.lensPitch,0);
        } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraMixin#iot$fixedLens(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZFLorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V", t, null); throw t; }
    }
}
