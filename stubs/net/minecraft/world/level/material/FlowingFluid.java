// Stand-in for Minecraft's FlowingFluid: a source/flowing fluid pair (water, lava); spreading is the host's.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final int tickDelay;
    private final Supplier<FlowingFluid> partner;
    private final Supplier<Block> block;
    private final Supplier<Item> bucket;

    protected FlowingFluid(boolean source, int tickDelay, Supplier<FlowingFluid> partner, Supplier<Block> block, Supplier<Item> bucket) {
        this.source = source;
        this.tickDelay = tickDelay;
        this.partner = partner;
        this.block = block;
        this.bucket = bucket;
    }

    public FlowingFluid getFlowing() { return source ? partner.get() : this; }

    public FlowingFluid getSource() { return source ? this : partner.get(); }

    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }

    @Override
    public boolean isSource(FluidState state) { return source; }

    @Override
    public int getAmount(FluidState state) { return source ? 8 : state == null ? 0 : state.getAmountValue(); }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : (8 - Math.min(state.getAmount(), 8)) + (state.isFalling() ? 8 : 0);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(level, 15));
    }

    /**
     * The level is ignored and the delay is fixed per fluid, so lava gets 30 even in an ultra-warm
     * dimension, where Minecraft's lava uses 10.
     */
    @Override
    public int getTickDelay(LevelReader level) { return tickDelay; }

    @Override
    public Item getBucket() { return bucket.get(); }

    @Override
    public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }
}
