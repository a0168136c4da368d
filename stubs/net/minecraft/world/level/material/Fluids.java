// Stand-in for Minecraft's Fluids: the vanilla fluids, registered into BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    /**
     * One FlowingFluid class serves both water and lava here, while Minecraft uses separate water
     * and lava fluid subclasses.
     */
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(false, 5, () -> Fluids.WATER, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(true, 5, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(false, 30, () -> Fluids.LAVA, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(true, 30, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));

    private static <T extends Fluid> T register(String name, T fluid) { return Registry.register(BuiltInRegistries.FLUID, name, fluid); }
}
