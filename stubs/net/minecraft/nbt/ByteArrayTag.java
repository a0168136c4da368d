// Stand-in for Minecraft's ByteArrayTag (net.minecraft.nbt): an array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public byte[] getAsArray() {
        return data;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }

    @Override public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override public byte getElementType() {
        return TAG_BYTE;
    }

    @Override public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override public int size() {
        return data.length;
    }

    @Override public ByteTag get(int index) {
        return ByteTag.valueOf(data[index]);
    }

    @Override public ByteTag set(int index, ByteTag tag) {
        ByteTag old = get(index);
        data[index] = tag.getAsByte();
        return old;
    }

    @Override public void add(int index, ByteTag tag) {
        byte[] next = new byte[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = tag.getAsByte();
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override public ByteTag remove(int index) {
        ByteTag old = get(index);
        byte[] next = new byte[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return old;
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsByte();
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, ByteTag.valueOf(n.getAsByte()));
        return true;
    }

    @Override public void clear() {
        data = new byte[0];
    }

    @Override public boolean equals(Object other) {
        return other instanceof ByteArrayTag a && Arrays.equals(a.data, data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Prints a plain list such as [1, 2], unlike Minecraft, whose text form for a byte array tag
     * is the typed SNBT form such as [B;1B,2B].
     */
    @Override public String toString() {
        return Arrays.toString(data);
    }
}
