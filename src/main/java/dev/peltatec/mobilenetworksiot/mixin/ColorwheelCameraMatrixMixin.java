/*
 * Rebinds the Colorwheel manager's camera matrix storage buffer right before each culling group's
 * dispatchTransform call inside prepareFrame. The matrix buffer and its bind method are looked up
 * by reflection on the first call and cached in the fields below. When the system property
 * iot.graphicsAcceptance is true, the hook also reads the storage buffer bound at index 9 before
 * and after the bind and logs a limited number of samples. Separately, renderTranslucent logs up
 * to three non-shadow passes, and any reflection failure ends the frame with an
 * IllegalStateException.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.indirect.ClrwlIndirectDrawManager", remap = false)
@DiagnosticsInstrumented
public abstract class ColorwheelCameraMatrixMixin {
    /**
     * Null until the first transform hook runs, which is what triggers the reflective lookup.
     */
    @Unique
    private Object iot$matrixBuffer;
    @Unique
    private Method iot$matrixBind;
    @Unique
    private Object iot$matrixStorage;
    @Unique
    private Method iot$matrixHandle;
    @Unique
    private Method iot$matrixBytes;
    /**
     * Together with the mismatch counter, this caps logging at the first matching sample and the
     * first eight mismatching ones.
     */
    @Unique
    private int iot$matrixMatches;
    @Unique
    private int iot$matrixMismatches;
    @Unique
    private int iot$translucentSamples;

    @Inject(method = "renderTranslucent(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Z)V", at = @At("HEAD"), remap = false)
    private void iot$observeTranslucent(@Coerce Object pipeline, boolean shadow, CallbackInfo callback) {
        // The counter is only incremented when the property is set and the pass is not a shadow
        // pass, so counter values 0, 1 and 2 log and value 3 returns.
        if (!Boolean.getBoolean("iot.graphicsAcceptance") || shadow || iot$translucentSamples++ >= 3) {
            return;
        }
        var target = Minecraft.getInstance().getMainRenderTarget();
        LogUtils.getLogger().info(
            "IOT_COLORWHEEL_TRANSLUCENT manager={} pipeline={} remote={} targetTexture={} targetSize={}x{}",
            System.identityHashCode(this), System.identityHashCode(pipeline), IoTClient.renderingRemote,
            target.getColorTextureId(), target.width, target.height);
    }

    @Inject(method = "prepareFrame(Ldev/engine_room/flywheel/backend/engine/LightStorage;Ldev/djefrey/colorwheel/engine/embed/EnvironmentStorage;)V",
            at = @At(value = "INVOKE", target = "Ldev/djefrey/colorwheel/indirect/ClrwlIndirectCullingGroup;dispatchTransform()V", shift = At.Shift.BEFORE, remap = false), remap = false)
    private void iot$bindMatrixForTransform(CallbackInfo callback) {
        try {
            if (iot$matrixBuffer == null) {
                // getClass() returns the target class at runtime, and getDeclaredField only finds
                // the field if that class declares it itself, not if a superclass does.
                var field = getClass().getDeclaredField("matrixBuffer");
                field.setAccessible(true);
                iot$matrixBuffer = field.get(this);
                iot$matrixBind = iot$matrixBuffer.getClass().getMethod("bind");
            }
            // The bind happens on both paths, so turning diagnostics off still keeps the rebind.
            if (!Boolean.getBoolean("iot.graphicsAcceptance")) {
                iot$matrixBind.invoke(iot$matrixBuffer);
                return;
            }
            if (iot$matrixStorage == null) {
                var storageField = iot$matrixBuffer.getClass().getDeclaredField("matrices");
                storageField.setAccessible(true);
                iot$matrixStorage = storageField.get(iot$matrixBuffer);
                iot$matrixHandle = iot$matrixStorage.getClass().getMethod("handle");
                iot$matrixBytes = iot$matrixStorage.getClass().getMethod("byteCapacity");
            }
            int expected = ((Number) iot$matrixHandle.invoke(iot$matrixStorage)).intValue();
            // Reading index 9 before and after the bind shows whether the bind changed anything,
            // and the logged "corrected" value compares the after value with the handle the
            // storage reports.
            int actual = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 9);
            iot$matrixBind.invoke(iot$matrixBuffer);
            int after = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 9);
            boolean mismatch = expected != actual;
            // A mismatch is only counted against the mismatch budget, so for example a first
            // matching frame logs once and later matching frames stay silent while mismatches keep
            // logging until eight.
            if (mismatch ? iot$matrixMismatches++ < 8 : iot$matrixMatches++ < 1) {
                LogUtils.getLogger().info(
                    "IOT_COLORWHEEL_TRANSFORM_BINDING manager={} remote={} expected={} actual={} after={} expectedBytes={} boundStart={} boundBytes={} corrected={}",
                    System.identityHashCode(this), IoTClient.renderingRemote,
                    expected, actual, after, iot$matrixBytes.invoke(iot$matrixStorage),
                    org.lwjgl.opengl.GL32.glGetInteger64i(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER_START, 9),
                    org.lwjgl.opengl.GL32.glGetInteger64i(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER_SIZE, 9),
                    after == expected
                );
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot bind native Colorwheel camera matrices", exception);
        }
    }
}
