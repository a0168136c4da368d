// Stand-in for Minecraft's FluidState: a fluid with its amount (1..8) and falling flag.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return fluid; }

    int getAmountValue() { return amount; }

    public int getAmount() { return fluid.getAmount(this); }

    public boolean isSource() { return fluid.isSource(this); }

    public boolean isFalling() { return falling; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean is(Fluid type) { return fluid == type; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType().isSame(fluid) ? 1.0F : getOwnHeight();
    }

    public float getOwnHeight() { return fluid.getOwnHeight(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        float height = getHeight(level, pos);
        return height >= 1.0F ? Shapes.block() : Shapes.box(0, 0, 0, 1, height, 1);
    }

    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }

    public void tick(Level level, BlockPos pos) { fluid.tick(level, pos, this); }

    /**
     * Compares by value here, while Minecraft keeps one shared object per fluid state and compares
     * those by identity, so equal stub states may be distinct objects.
     */
    @Override
    public boolean equals(Object o) { return this == o || o instanceof FluidState f && f.fluid == fluid && f.getAmount() == getAmount() && f.falling == falling; }

    @Override
    public int hashCode() { return java.util.Objects.hash(fluid, getAmount(), falling); }

    @Override
    public String toString() { return "FluidState{" + fluid + ", amount=" + getAmount() + (falling ? ", falling" : "") + "}"; }
}
