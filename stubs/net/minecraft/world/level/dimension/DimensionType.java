// Stand-in for Minecraft's DimensionType: the vertical range and basic traits of a dimension, plus its storage folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Holds only some of the fields of Minecraft's DimensionType, which also records bed and respawn
 * anchor behaviour, the infiniburn tag and monster spawning settings.
 */
public record DimensionType(OptionalLong fixedTime, int minY, int height, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, int logicalHeight, float ambientLight) {
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(OptionalLong.empty(), -64, 384, true, false, false, true, 1.0, 384, 0);
    public static final DimensionType DEFAULT_NETHER = new DimensionType(OptionalLong.of(18000L), 0, 256, false, true, true, false, 8.0, 128, 0.1F);
    public static final DimensionType DEFAULT_END = new DimensionType(OptionalLong.of(6000L), 0, 256, false, false, false, false, 1.0, 256, 0);

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        if (dimension == Level.END) return root.resolve("DIM1");
        if (dimension == Level.NETHER) return root.resolve("DIM-1");
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    public static DimensionType forDimension(ResourceKey<Level> dimension) {
        if (dimension == Level.NETHER) return DEFAULT_NETHER;
        if (dimension == Level.END) return DEFAULT_END;
        return DEFAULT_OVERWORLD;
    }
}
