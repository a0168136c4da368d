// Stand-in for Minecraft's LongArrayTag (net.minecraft.nbt): an array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<Long> values) {
        data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public long[] getAsArray() {
        return data;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) output.writeLong(v);
    }

    @Override public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override public byte getElementType() {
        return TAG_LONG;
    }

    @Override public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override public int size() {
        return data.length;
    }

    @Override public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override public LongTag set(int index, LongTag tag) {
        LongTag old = get(index);
        data[index] = tag.getAsLong();
        return old;
    }

    @Override public void add(int index, LongTag tag) {
        long[] next = new long[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = tag.getAsLong();
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override public LongTag remove(int index) {
        LongTag old = get(index);
        long[] next = new long[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return old;
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsLong();
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, LongTag.valueOf(n.getAsLong()));
        return true;
    }

    @Override public void clear() {
        data = new long[0];
    }

    @Override public boolean equals(Object other) {
        return other instanceof LongArrayTag a && Arrays.equals(a.data, data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Prints a plain list such as [1, 2], unlike Minecraft, whose text form for a long array tag
     * is the typed SNBT form such as [L;1L,2L].
     */
    @Override public String toString() {
        return Arrays.toString(data);
    }
}
