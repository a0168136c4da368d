// Stand-in for Minecraft's CustomData (net.minecraft.world.item.component): an immutable wrapper of a CompoundTag.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Decoding fails on any tag that is not a compound, whereas the game's codec also accepts a
     * string in tag text form and parses it.
     */
    public static final Codec<CustomData> CODEC = Codec.ofTag(data -> data.tag.copy(),
            tag -> tag instanceof CompoundTag compound ? DataResult.success(CustomData.of(compound))
                    : DataResult.error(() -> "Not a compound: " + tag));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    /** Loads this data into a block entity (as a placed block item does); false when nothing changes. */
    public boolean loadInto(BlockEntity entity, HolderLookup.Provider registries) {
        CompoundTag before = entity.saveCustomOnly(registries);
        CompoundTag merged = before.copy().merge(tag);
        if (merged.equals(before)) {
            return false;
        }
        entity.loadCustomOnly(merged, registries);
        entity.setChanged();
        return true;
    }

    public int size() {
        return tag.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
