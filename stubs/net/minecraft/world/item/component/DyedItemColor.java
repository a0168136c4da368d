// Stand-in for Minecraft's DyedItemColor (net.minecraft.world.item.component): an RGB color of a dyed item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final Codec<DyedItemColor> CODEC = Codec.ofTag(value -> {
        CompoundTag tag = new CompoundTag();
        tag.putInt("rgb", value.rgb);
        if (!value.showInTooltip) {
            tag.putBoolean("show_in_tooltip", false);
        }
        return tag;
    }, tag -> {
        if (tag instanceof NumericTag number) {
            return DataResult.success(new DyedItemColor(number.getAsInt(), true));
        }
        if (tag instanceof CompoundTag compound && compound.contains("rgb", 99)) {
            return DataResult.success(new DyedItemColor(compound.getInt("rgb"),
                    !compound.contains("show_in_tooltip") || compound.getBoolean("show_in_tooltip")));
        }
        return DataResult.error(() -> "Not a dyed color: " + tag);
    });
}
