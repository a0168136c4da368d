// Stand-in for Minecraft's SignText: one side of a sign (four lines, colour, glow).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() { this(emptyMessages(), DyeColor.BLACK, false); }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages.clone();
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyMessages() {
        Component[] lines = new Component[4];
        Arrays.fill(lines, Component.empty());
        return lines;
    }

    public boolean hasGlowingText() { return hasGlowingText; }

    public DyeColor getColor() { return color; }

    public SignText setColor(DyeColor color) { return new SignText(messages, color, hasGlowingText); }

    /**
     * The filtered flag is ignored, unlike Minecraft, which returns the filtered line when it is
     * true.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy, color, hasGlowingText);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag lines = new ListTag();
        // Each line is saved as plain text, dropping styling, while Minecraft writes each line as
        // a JSON text component.
        for (Component line : messages) lines.add(StringTag.valueOf(line.getString()));
        tag.put("messages", lines);
        tag.putString("color", color.getSerializedName());
        tag.putBoolean("has_glowing_text", hasGlowingText);
        return tag;
    }

    static SignText load(CompoundTag tag) {
        Component[] lines = emptyMessages();
        ListTag list = tag.getList("messages", 8);
        for (int i = 0; i < Math.min(4, list.size()); i++) lines[i] = Component.literal(list.getString(i));
        return new SignText(lines, DyeColor.byName(tag.getString("color"), DyeColor.BLACK), tag.getBoolean("has_glowing_text"));
    }
}
