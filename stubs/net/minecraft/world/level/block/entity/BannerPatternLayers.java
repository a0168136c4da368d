// Stand-in for Minecraft's BannerPatternLayers: the ordered (pattern, colour) layers of a banner, with an NBT codec
// (a list of {pattern: id, color: name}; pattern ids resolve in BuiltInRegistries.BANNER_PATTERN).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
    public static final Codec<BannerPatternLayers> CODEC = Codec.ofTag(BannerPatternLayers::write, BannerPatternLayers::read);

    public BannerPatternLayers {
        layers = List.copyOf(layers);
    }

    private static Tag write(BannerPatternLayers value) {
        ListTag list = new ListTag();
        for (Layer layer : value.layers) {
            CompoundTag tag = new CompoundTag();
            // Only patterns with a registry key can be written: a holder without a key throws
            // here. Minecraft's codec can also encode a pattern inline.
            tag.putString("pattern", layer.pattern().unwrapKey().orElseThrow().location().toString());
            tag.putString("color", layer.color().getSerializedName());
            list.add(tag);
        }
        return list;
    }

    private static DataResult<BannerPatternLayers> read(Tag tag) {
        if (!(tag instanceof ListTag list)) return DataResult.error(() -> "Not a list: " + tag);
        List<Layer> layers = new ArrayList<>();
        for (Tag entry : list) {
            if (!(entry instanceof CompoundTag layer)) return DataResult.error(() -> "Not a layer: " + entry);
            ResourceLocation id = ResourceLocation.tryParse(layer.getString("pattern"));
            Optional<? extends Holder<BannerPattern>> pattern = id == null ? Optional.empty() : BuiltInRegistries.BANNER_PATTERN.getHolder(id);
            if (pattern.isEmpty()) return DataResult.error(() -> "Unknown banner pattern: " + layer.getString("pattern"));
            DyeColor color = DyeColor.byName(layer.getString("color"), null);
            if (color == null) return DataResult.error(() -> "Unknown color: " + layer.getString("color"));
            layers.add(new Layer(pattern.get(), color));
        }
        return DataResult.success(new BannerPatternLayers(layers));
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }
}
