// Stand-in for Minecraft's ConfiguredFeature: a world generation feature with its configuration (generation is the host's).
package net.minecraft.world.level.levelgen.feature;

public record ConfiguredFeature<FC, F>(F feature, FC config) {
}
