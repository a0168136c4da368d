/*
 * Asks the FTB Chunks claim manager whether a player is stopped from using or editing a block at a
 * position, always posed as a main-hand action.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/** Asks FTB Chunks whether block interaction or block editing is prevented. */
@DiagnosticsInstrumented
public final class FtbChunkInteractions {
    private FtbChunkInteractions() {}

    /**
     * True means blocked. The check uses the INTERACT_BLOCK protection and passes null as the
     * final argument.
     */
    public static boolean denied(ServerPlayer player, BlockPos pos) {
        return FTBChunksAPI.api().getManager().shouldPreventInteraction(
                player, InteractionHand.MAIN_HAND, pos, Protection.INTERACT_BLOCK, null);
    }

    /**
     * Same query as denied, but with the EDIT_BLOCK protection.
     */
    public static boolean editDenied(ServerPlayer player, BlockPos pos) {
        return FTBChunksAPI.api().getManager().shouldPreventInteraction(
                player, InteractionHand.MAIN_HAND, pos, Protection.EDIT_BLOCK, null);
    }
}
