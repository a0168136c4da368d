// Stand-in for Minecraft's TextColor (net.minecraft.network.chat): an RGB text colour, optionally named after a ChatFormatting.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.getColor() == null ? null : new TextColor(format.getColor(), format.getName());
    }

    /**
     * Returns a TextColor or null and throws NumberFormatException on bad hex, where Minecraft
     * returns a DataResult that carries the error.
     */
    public static TextColor parseColor(String text) {
        if (text.startsWith("#")) return fromRgb(Integer.parseInt(text.substring(1), 16));
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override public boolean equals(Object other) {
        return other instanceof TextColor c && c.value == value && java.util.Objects.equals(c.name, name);
    }

    @Override public int hashCode() {
        return 31 * value + java.util.Objects.hashCode(name);
    }

    @Override public String toString() {
        return serialize();
    }
}
