// Stand-in for Productive Trees' ProductiveSaplingBlock (cy.jdkdigital.productivetrees.common.block): the sapling of one TreeObject.
package cy.jdkdigital.productivetrees.common.block;

import cy.jdkdigital.productivetrees.registry.TreeObject;
import cy.jdkdigital.productivetrees.registry.TreeRegistrator;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class ProductiveSaplingBlock extends SaplingBlock {
    private final TreeObject tree;

    public ProductiveSaplingBlock(Properties properties, TreeObject tree) {
        super(new TreeGrower(tree.getId().toString(), present(tree.getMegaFeature()), present(tree.getFeature()), Optional.empty()),
                properties);
        this.tree = tree;
    }

    private static Optional<ResourceKey<ConfiguredFeature<?, ?>>> present(ResourceKey<ConfiguredFeature<?, ?>> feature) {
        return feature.equals(TreeRegistrator.NULL_FEATURE) ? Optional.empty() : Optional.of(feature);
    }

    public TreeObject getTree() {
        return tree;
    }
}
