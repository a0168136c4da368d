// Stand-in for Mekanism's SerializerHelper (mekanism.api): item stacks whose count may exceed the normal stack size.
// Stored like a normal item stack ({id, count, components}) but with any positive count.
package mekanism.api;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class SerializerHelper {
    public static final Codec<ItemStack> OVERSIZED_ITEM_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            if (input.isEmpty()) {
                return DataResult.error(() -> "Empty stack");
            }
            return ItemStack.CODEC.encodeStart(ops, input.copyWithCount(1)).flatMap(encoded -> {
                Tag tag = ops.convertTo(NbtOps.INSTANCE, encoded);
                if (!(tag instanceof CompoundTag compound)) {
                    return DataResult.error(() -> "Item stack is not a compound");
                }
                compound.putInt("count", input.getCount());
                return DataResult.success(NbtOps.INSTANCE.convertTo(ops, compound));
            });
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            if (!(tag instanceof CompoundTag compound)) {
                return DataResult.error(() -> "Item stack is not a compound");
            }
            int count = compound.contains("count", Tag.TAG_INT) ? compound.getInt("count") : 1;
            if (count <= 0) {
                return DataResult.error(() -> "Count must be positive: " + count);
            }
            CompoundTag single = compound.copy();
            single.putInt("count", 1);
            return ItemStack.CODEC.decode(ops, NbtOps.INSTANCE.convertTo(ops, single))
                    .map(pair -> Pair.of(pair.getFirst().copyWithCount(count), pair.getSecond()));
        }
    };

    private SerializerHelper() {}

    public static Tag saveOversized(HolderLookup.Provider provider, ItemStack stack) {
        return OVERSIZED_ITEM_CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
    }

    public static ItemStack parseOversized(HolderLookup.Provider provider, Tag tag) {
        return OVERSIZED_ITEM_CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(ItemStack.EMPTY);
    }
}
