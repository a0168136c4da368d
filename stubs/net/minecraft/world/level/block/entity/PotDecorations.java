// Stand-in for Minecraft's PotDecorations: the four sherd/brick items of a decorated pot, with an NBT codec (list of item ids).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public record PotDecorations(Optional<Item> back, Optional<Item> left, Optional<Item> right, Optional<Item> front) {
    public static final PotDecorations EMPTY = new PotDecorations(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    public static final Codec<PotDecorations> CODEC = Codec.ofTag(PotDecorations::write, PotDecorations::read);

    public PotDecorations(Item back, Item left, Item right, Item front) { this(of(back), of(left), of(right), of(front)); }

    private static Optional<Item> of(Item item) { return item == null || item == Items.BRICK ? Optional.empty() : Optional.of(item); }

    public List<Item> ordered() {
        return List.of(back.orElse(Items.BRICK), left.orElse(Items.BRICK), right.orElse(Items.BRICK), front.orElse(Items.BRICK));
    }

    private static Tag write(PotDecorations value) {
        ListTag list = new ListTag();
        for (Item item : value.ordered()) list.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(item).toString()));
        return list;
    }

    private static DataResult<PotDecorations> read(Tag tag) {
        if (!(tag instanceof ListTag list) || list.size() > 4) return DataResult.error(() -> "Not a list of up to 4 items: " + tag);
        List<Item> items = new ArrayList<>();
        for (Tag entry : list) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getAsString());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown item: " + entry.getAsString());
            items.add(BuiltInRegistries.ITEM.get(id));
        }
        while (items.size() < 4) items.add(Items.BRICK);
        return DataResult.success(new PotDecorations(items.get(0), items.get(1), items.get(2), items.get(3)));
    }
}
