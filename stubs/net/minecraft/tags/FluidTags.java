// Stand-in for Minecraft's FluidTags (net.minecraft.tags): the vanilla tag keys the mod names (membership: see TagKey).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");

    static {
        TagKey.addValues(WATER, "minecraft:water", "minecraft:flowing_water");
        TagKey.addValues(LAVA, "minecraft:lava", "minecraft:flowing_lava");
    }

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name));
    }
}
