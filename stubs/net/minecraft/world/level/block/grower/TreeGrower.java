// Stand-in for Minecraft's TreeGrower (net.minecraft.world.level.block.grower): which features a sapling grows into.
package net.minecraft.world.level.block.grower;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeGrower {
    private final String name;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers;

    public TreeGrower(String name, Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree,
            Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree, Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers) {
        // Keys are only stored here; Minecraft's growTree reads them to place the tree.
        this.name = name;
        this.megaTree = megaTree;
        this.tree = tree;
        this.flowers = flowers;
    }
}
