// Stand-in for Productive Trees' TreeObject (cy.jdkdigital.productivetrees.registry): one tree's id, growth features and mega size.
package cy.jdkdigital.productivetrees.registry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class TreeObject {
    private final ResourceLocation id;
    private final ResourceKey<ConfiguredFeature<?, ?>> feature;
    private final ResourceKey<ConfiguredFeature<?, ?>> megaFeature;
    private final int megaConfiguration;

    public TreeObject(ResourceLocation id, ResourceKey<ConfiguredFeature<?, ?>> feature,
            ResourceKey<ConfiguredFeature<?, ?>> megaFeature, int megaConfiguration) {
        this.id = id;
        this.feature = feature;
        this.megaFeature = megaFeature;
        this.megaConfiguration = megaConfiguration;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceKey<ConfiguredFeature<?, ?>> getFeature() {
        return feature;
    }

    public ResourceKey<ConfiguredFeature<?, ?>> getMegaFeature() {
        return megaFeature;
    }

    public int getMegaConfiguration() {
        return megaConfiguration;
    }
}
