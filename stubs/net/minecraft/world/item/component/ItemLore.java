// Stand-in for Minecraft's ItemLore (net.minecraft.world.item.component): extra tooltip lines of a stack.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final int MAX_LINES = 256;
    public static final ItemLore EMPTY = new ItemLore(List.of());
    /** Lines are kept as their plain text (the stand-in has no JSON text format). */
    public static final Codec<ItemLore> CODEC = Codec.ofTag(lore -> {
        ListTag list = new ListTag();
        for (Component line : lore.lines) {
            list.add(StringTag.valueOf(line.getString()));
        }
        return list;
    }, tag -> {
        if (!(tag instanceof ListTag list) || list.size() > MAX_LINES) {
            return DataResult.error(() -> "Not a lore list: " + tag);
        }
        List<Component> lines = new ArrayList<>();
        for (Tag entry : list) {
            lines.add(Component.literal(entry.getAsString()));
        }
        return DataResult.success(new ItemLore(lines));
    });

    /**
     * In this stub the styled lines are a plain copy of the lines, while Minecraft's constructor
     * gives each styled line the lore tooltip style.
     */
    public ItemLore(List<Component> lines) {
        this(List.copyOf(lines), List.copyOf(lines));
    }
}
