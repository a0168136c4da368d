// Stand-in for Minecraft's Fluid: a fluid kind with its default state, tick delay and legacy block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private FluidState defaultState;

    protected Fluid() {}

    public final FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isEmpty() ? 0 : 8, false);
        return defaultState;
    }

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    public abstract BlockState createLegacyBlock(FluidState state);

    public int getTickDelay(LevelReader level) { return 5; }

    public Item getBucket() { return Items.AIR; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(this); }

    /**
     * Does nothing here, and FlowingFluid does not override it, so ticking water or lava never
     * spreads it, unlike Minecraft's FlowingFluid.
     */
    protected void tick(Level level, BlockPos pos, FluidState state) {}

    protected boolean isEmpty() { return false; }

    public float getHeight(FluidState state) { return state.getAmount() / 9.0F; }

    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }
}
