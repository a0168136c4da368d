// Stand-in for Minecraft's NbtOps (net.minecraft.nbt): NBT as a DataFixerUpper data format.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

/**
 * convertTo throws for any non-NBT target; Minecraft's NbtOps converts tags into any format.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        DynamicOps<?> target = outOps instanceof RegistryOps<?> r ? r.delegate() : outOps;
        if (target instanceof NbtOps) return (U) input;
        throw new UnsupportedOperationException("The stand-in NbtOps converts only to NBT, not " + outOps);
    }

    @Override public String toString() {
        return "NBT";
    }
}
