/*
 * Wraps another mod's MobileNetworkData save and load so LargeJsonStorage can transform its NBT:
 * the tag that save returns is packed, and the tag passed to load is unpacked before load reads
 * it. remap=false makes the mixin use the target's method names as written, without Minecraft
 * mapping. Failures are reported, then rethrown, so they still fail the save or load.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.nathan.mobilenetworks.MobileNetworkData;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.LargeJsonStorage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MobileNetworkData.class, remap = false) @DiagnosticsInstrumented public abstract class MobileNetworkDataMixin {
    /**
     * Packs the tag that save returned rather than the tag argument; the return value is never
     * replaced, so pack takes effect only through changes it makes to that object.
     */
    @Inject(method = "save", at = @At("RETURN")) private void iot$saveLargeJson(CompoundTag tag, HolderLookup.Provider provider, CallbackInfoReturnable<CompoundTag> callback) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.MobileNetworkDataMixin#iot$saveLargeJson(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V"); try { LargeJsonStorage.pack(callback.getReturnValue()); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.MobileNetworkDataMixin#iot$saveLargeJson(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V", t, null); throw t; } }
    /**
     * Static to match the static load; at HEAD, unpacking happens before load reads any key from
     * the tag.
     */
    @Inject(method = "load", at = @At("HEAD")) private static void iot$loadLargeJson(CompoundTag tag, HolderLookup.Provider provider, CallbackInfoReturnable<MobileNetworkData> callback) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.mixin.MobileNetworkDataMixin#iot$loadLargeJson(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V"); try { LargeJsonStorage.unpack(tag); } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.mixin.MobileNetworkDataMixin#iot$loadLargeJson(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V", t, null); throw t; } }
}
