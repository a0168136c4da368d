/*
 * Forwards every block update that the server level sends to CameraSessions, passing the level and
 * position. Camera sessions can then react to changed blocks.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)@DiagnosticsInstrumented
public abstract class ServerLevelMixin {
    /**
     * Injects at RETURN, so the update has already been sent before sessions are told.
     */
    @Inject(method = "sendBlockUpdated", at = @At("RETURN")) private void iot$changed(BlockPos pos, BlockState old, BlockState state, int flags, CallbackInfo info) { CameraSessions.blockChanged((ServerLevel) (Object) this, pos); }
}
