// Stand-in for Minecraft's BannerPattern: a banner pattern's asset id and translation key (entries live in BuiltInRegistries.BANNER_PATTERN).
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
