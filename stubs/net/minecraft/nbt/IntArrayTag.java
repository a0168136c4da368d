// Stand-in for Minecraft's IntArrayTag (net.minecraft.nbt): an array of int values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public int[] getAsArray() {
        return data;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }

    @Override public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override public byte getElementType() {
        return TAG_INT;
    }

    @Override public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override public int size() {
        return data.length;
    }

    @Override public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override public IntTag set(int index, IntTag tag) {
        IntTag old = get(index);
        data[index] = tag.getAsInt();
        return old;
    }

    @Override public void add(int index, IntTag tag) {
        int[] next = new int[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = tag.getAsInt();
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override public IntTag remove(int index) {
        IntTag old = get(index);
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return old;
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsInt();
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, IntTag.valueOf(n.getAsInt()));
        return true;
    }

    @Override public void clear() {
        data = new int[0];
    }

    @Override public boolean equals(Object other) {
        return other instanceof IntArrayTag a && Arrays.equals(a.data, data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Prints a plain list such as [1, 2], unlike Minecraft, whose text form for an int array tag
     * is the typed SNBT form such as [I;1,2].
     */
    @Override public String toString() {
        return Arrays.toString(data);
    }
}
