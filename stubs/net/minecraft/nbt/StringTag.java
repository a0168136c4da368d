// Stand-in for Minecraft's StringTag (net.minecraft.nbt): a string NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override public byte getId() {
        return TAG_STRING;
    }

    @Override public StringTag copy() {
        return this;
    }

    @Override public String getAsString() {
        return data;
    }

    @Override public String toString() {
        return quoteAndEscape(data);
    }

    public static String quoteAndEscape(String text) {
        // Always quotes with double quotes; Minecraft's version picks single quotes when the first
        // quote character in the text is a double quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override public boolean equals(Object other) {
        return other instanceof StringTag s && s.data.equals(data);
    }

    @Override public int hashCode() {
        return data.hashCode();
    }
}
