// Stand-in for Minecraft's Unbreakable (net.minecraft.world.item.component): marks a stack as never taking damage.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.CompoundTag;

public record Unbreakable(boolean showInTooltip) {
    public static final Codec<Unbreakable> CODEC = Codec.ofTag(value -> {
        CompoundTag tag = new CompoundTag();
        if (!value.showInTooltip) {
            tag.putBoolean("show_in_tooltip", false);
        }
        return tag;
    }, tag -> tag instanceof CompoundTag compound
            ? DataResult.success(new Unbreakable(!compound.contains("show_in_tooltip") || compound.getBoolean("show_in_tooltip")))
            : DataResult.error(() -> "Not a compound: " + tag));
}
