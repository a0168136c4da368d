/*
 * Adds a default crop rule for every registered Pam's fruit block that has an item form, keyed by
 * the block itself.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.pam.pamhc2trees.blocks.BlockPamFruit;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

@DiagnosticsInstrumented
final class PamTreesCrops {
    private PamTreesCrops() {}

    static void defaults(Map<Block, CropRules.Rule> rules) {
        for (Block block : BuiltInRegistries.BLOCK) {
            // A block whose asItem is AIR has no item form and is skipped. Each rule names the
            // "age" property and the fruit's own max age. put replaces any rule already stored for
            // the block.
            if (block instanceof BlockPamFruit fruit && block.asItem() != Items.AIR) {
                rules.put(block, new CropRules.Rule(
                        block, block.asItem(), "age", fruit.getMaxAge(), 0, block, true, true));
            }
        }
    }
}
