// Stand-in for Productive Trees' TreeRegistrator (cy.jdkdigital.productivetrees.registry): NULL_FEATURE marks "no such feature".
package cy.jdkdigital.productivetrees.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeRegistrator {
    public static final ResourceKey<ConfiguredFeature<?, ?>> NULL_FEATURE =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, ResourceLocation.fromNamespaceAndPath("productivetrees", "null"));

    private TreeRegistrator() {}
}
