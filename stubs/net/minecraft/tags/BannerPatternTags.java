// Stand-in for Minecraft's BannerPatternTags (net.minecraft.tags): the vanilla tag keys the mod names (membership: see TagKey).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class BannerPatternTags {
    public static final TagKey<BannerPattern> NO_ITEM_REQUIRED = create("no_item_required");

    private BannerPatternTags() {
    }

    private static TagKey<BannerPattern> create(String name) {
        return TagKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(name));
    }
}
