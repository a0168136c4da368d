/*
 * While a remote view renders, VertexBuffer construction receives 0 instead of new GL buffer and
 * vertex-array names, and the buffer is flagged lazy when all three ids are 0. The first bind,
 * upload or uploadIndexBuffer on a lazy buffer generates the real names; closing a lazy buffer
 * that was never used skips the close body entirely. The per-instance flag iot$lazy connects
 * construction, first use and close, and both the first-use and close paths clear it, so at most
 * one of them acts.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.neoforged.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Defers OpenGL buffer creation during remote rendering until a buffer is first used. */
@Mixin(VertexBuffer.class)
@DiagnosticsInstrumented
public abstract class CameraVertexBufferMixin {
    /**
     * iot$lazy is true only between a deferred construction and either first use or close.
     */
    @Shadow private int vertexBufferId, indexBufferId, arrayObjectId; @Unique private boolean iot$lazy;
    /**
     * Deferral needs a remote render in progress; in production it then always applies, while
     * outside production it is off when the system property iot.eagerCameraBuffers is "true"
     * (case-insensitive, per Boolean.getBoolean).
     */
    @Unique private static boolean iot$defer() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$defer()Z"); try { return IoTClient.renderingRemote && (FMLEnvironment.production || !Boolean.getBoolean("iot.eagerCameraBuffers")); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$defer()Z", t, null); throw t; } }
    /**
     * Without an ordinal this redirect covers every _glGenBuffers call in the constructor, so the
     * vertex and index ids both become 0 when deferring.
     */
    @Redirect(method="<init>", at=@At(value="INVOKE", target="Lcom/mojang/blaze3d/platform/GlStateManager;_glGenBuffers()I")) private int iot$deferBuffer() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$deferBuffer()I"); try { return iot$defer()?0:GlStateManager._glGenBuffers(); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$deferBuffer()I", t, null); throw t; } }
    @Redirect(method="<init>", at=@At(value="INVOKE", target="Lcom/mojang/blaze3d/platform/GlStateManager;_glGenVertexArrays()I")) private int iot$deferArray() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$deferArray()I"); try { return iot$defer()?0:GlStateManager._glGenVertexArrays(); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$deferArray()I", t, null); throw t; } }
    /**
     * Lazy only if all three ids are 0; GL never generates name 0, so that holds only when every
     * generation call was deferred.
     */
    @Inject(method="<init>",at=@At("RETURN")) private void iot$markLazy(VertexBuffer.Usage usage, CallbackInfo ci) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$markLazy(Lcom/mojang/blaze3d/vertex/VertexBuffer$Usage;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V"); try { iot$lazy=vertexBufferId==0&&indexBufferId==0&&arrayObjectId==0; } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$markLazy(Lcom/mojang/blaze3d/vertex/VertexBuffer$Usage;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V", t, null); throw t; } }
    /**
     * Runs at the head of each listed method, before the method touches the ids. Off the render
     * thread the assertion throws, leaving the ids at 0 and the flag set. Clearing the flag makes
     * later calls no-ops, so each name is generated once.
     */
    @Inject(method={"bind","upload","uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V"},at=@At("HEAD")) private void iot$allocateWhenUsed(CallbackInfo ci) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$allocateWhenUsed(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V"); try { if(!iot$lazy)return; RenderSystem.assertOnRenderThread(); vertexBufferId=GlStateManager._glGenBuffers(); indexBufferId=GlStateManager._glGenBuffers(); arrayObjectId=GlStateManager._glGenVertexArrays(); iot$lazy=false; } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$allocateWhenUsed(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V", t, null); throw t; } }
    /**
     * Cancelling the close means no GL delete is issued for names that were never generated; the
     * ids are set to -1 and the flag cleared.
     */
    @Inject(method="close",at=@At("HEAD"),cancellable=true) private void iot$closeUnused(CallbackInfo ci) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$closeUnused(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V"); try { if(!iot$lazy)return; vertexBufferId=indexBufferId=arrayObjectId=-1; iot$lazy=false; ci.cancel(); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.CameraVertexBufferMixin#iot$closeUnused(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V", t, null); throw t; } }
}
