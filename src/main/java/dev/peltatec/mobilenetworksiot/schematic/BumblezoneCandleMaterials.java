/*
 * Recognizes a Bumblezone super candle wick and checks for its candle base directly beneath it.
 * Blocks are matched by registry id and by implementation class name given as strings, so the
 * mod's classes are never referenced directly.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
final class BumblezoneCandleMaterials {

    private BumblezoneCandleMaterials() {
    }

    /**
     * Both the registry id and the exact class name must match, so another class registered under
     * that id is not treated as a wick.
     */
    static boolean secondary(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals("the_bumblezone:super_candle_wick")
                && state.getBlock().getClass().getName().equals("com.telepathicgrunt.the_bumblezone.blocks.SuperCandleWick");
    }

    static boolean primaryPresent(Level level, BlockPos wick) {
        BlockPos pos = wick.below();
        // A base in an unloaded chunk counts as absent, and its block state is never read.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // The base must have no block entity, must have an item form, and must be exactly the
        // named base class.
        return !state.hasBlockEntity()
                && state.getBlock().asItem() != Items.AIR
                && state.getBlock().getClass().getName().equals("com.telepathicgrunt.the_bumblezone.blocks.SuperCandleBase");
    }
}
