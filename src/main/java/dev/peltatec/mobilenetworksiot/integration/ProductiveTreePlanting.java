/*
 * Works out how wide a square of Productive Trees saplings must be for the tree to grow in the
 * given level. Items that are not such saplings get 1. A sapling whose normal feature is set gets
 * 1 or 0. One without a normal feature falls back to its mega configuration and mega feature.
 */
package dev.peltatec.mobilenetworksiot.integration;

import cy.jdkdigital.productivetrees.common.block.ProductiveSaplingBlock;
import cy.jdkdigital.productivetrees.registry.TreeObject;
import cy.jdkdigital.productivetrees.registry.TreeRegistrator;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

@DiagnosticsInstrumented
final class ProductiveTreePlanting {
    ProductiveTreePlanting() {}

    /** Side length of the planting square: 1 for ordinary saplings, 0 when the tree cannot grow. */
    static int side(ServerLevel level, Item seed) {
        if (seed instanceof BlockItem item && item.getBlock() instanceof ProductiveSaplingBlock sapling) {
            TreeObject tree = sapling.getTree();
            Registry<ConfiguredFeature<?, ?>> features = level.registryAccess()
                    .registryOrThrow(Registries.CONFIGURED_FEATURE);
            // When the normal feature is set, the result depends only on whether the level's
            // configured-feature registry holds that feature.
            if (!tree.getFeature().equals(TreeRegistrator.NULL_FEATURE)) {
                return features.containsKey(tree.getFeature().location()) ? 1 : 0;
            }
            int side = tree.getMegaConfiguration();
            boolean mega = !tree.getMegaFeature().equals(TreeRegistrator.NULL_FEATURE)
                    && features.containsKey(tree.getMegaFeature().location());
            // Only sizes 2 and odd 3 to 9 pass, and only with a registered mega feature. For
            // example, 2 gives 2, 5 gives 5, 4 gives 0, 1 gives 0 and 11 gives 0.
            return mega && (side == 2 || side >= 3 && side <= 9 && side % 2 != 0) ? side : 0;
        }
        // TreePlantingRules treats 1 as "no override", so its id-based size stays in force.
        return 1;
    }
}
