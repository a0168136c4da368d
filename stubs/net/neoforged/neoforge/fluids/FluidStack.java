// Stand-in for NeoForge's FluidStack (net.neoforged.neoforge.fluids): an amount (mB) of a fluid plus its component
// patch, saved as {id, amount[, components]}.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, DataComponentPatch.EMPTY);
    public static final Codec<FluidStack> CODEC = Codec.ofTag(FluidStack::saveTag, FluidStack::parseTag);

    private final Fluid fluid;
    private int amount;
    /**
     * Kept as an immutable DataComponentPatch, whereas NeoForge's FluidStack holds a mutable
     * PatchedDataComponentMap, so copies here share one patch object.
     */
    private final DataComponentPatch components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Fluid fluid, int amount, DataComponentPatch components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (!isSameFluid(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        if (a == b) return true;
        return a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    // Writes {id, amount[, components]}; the empty stack cannot be saved, like NeoForge's codec.
    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is ignored here, because components are encoded with plain
        // NbtOps.INSTANCE. NeoForge instead encodes through a serialization context built from
        // this provider.
        return saveTag(this);
    }

    private static Tag saveTag(FluidStack stack) {
        if (stack.isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(stack.fluid).toString());
        tag.putInt("amount", stack.amount);
        if (!stack.components.isEmpty()) tag.put("components", DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, stack.components).getOrThrow());
        return tag;
    }

    private static DataResult<FluidStack> parseTag(Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING) || !compound.contains("amount", Tag.TAG_INT)) {
            return DataResult.error(() -> "Not a fluid stack: " + tag);
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Fluid fluid = id == null ? null : BuiltInRegistries.FLUID.get(id);
        int amount = compound.getInt("amount");
        if (fluid == null || fluid == Fluids.EMPTY || !BuiltInRegistries.FLUID.getKey(fluid).equals(id)) {
            return DataResult.error(() -> "Unknown fluid: " + compound.getString("id"));
        }
        if (amount <= 0) return DataResult.error(() -> "Fluid amount must be positive: " + amount);
        if (compound.contains("components") && !compound.contains("components", Tag.TAG_COMPOUND)) {
            return DataResult.error(() -> "Components must be a compound");
        }
        if (!compound.contains("components")) return DataResult.success(new FluidStack(fluid, amount));
        return DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, (Tag) compound.getCompound("components"))
                .map(patch -> new FluidStack(fluid, amount, patch));
    }

    @Override
    public String toString() {
        return getAmount() + " " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }
}
