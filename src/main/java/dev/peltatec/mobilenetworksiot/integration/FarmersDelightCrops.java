package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.RiceBlock;
import vectorwing.farmersdelight.common.block.RicePaniclesBlock;

/**
 * Farmer's Delight rice support: where to harvest and how rice blocks match a selection.
 */
@DiagnosticsInstrumented
public final class FarmersDelightCrops {
    private FarmersDelightCrops() {}

    /**
     * The position worth harvesting: the mature panicles above a rice block,
     * otherwise the given position.
     */
    public static BlockPos harvestPosition(ServerLevel level, BlockPos pos, BlockState state) {
        // The mature panicles above a rice block are harvested instead of the rice block itself;
        // immature or missing panicles leave the position unchanged.
        if (state.getBlock() instanceof RiceBlock) {
            BlockState head = level.getBlockState(pos.above());
            if (head.getBlock() instanceof RicePaniclesBlock crop && crop.isMaxAge(head)) {
                return pos.above();
            }
        }
        return pos;
    }

    /** True for the rice panicles block. */
    public static boolean keepsRoot(BlockState crop) {
        return crop.getBlock() instanceof RicePaniclesBlock;
    }

    /** Rice and rice panicles each match the other's selection. */
    public static boolean matchesSelection(Block block, String selected) {
        // A block matching its own selected id returns false here; only the cross pairing is
        // covered.
        return (block instanceof RicePaniclesBlock && selected.equals("farmersdelight:rice"))
                || (block instanceof RiceBlock && selected.equals("farmersdelight:rice_panicles"));
    }
}
