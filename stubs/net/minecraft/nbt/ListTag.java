// Stand-in for Minecraft's ListTag (net.minecraft.nbt): a list of tags of one element type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override public void write(DataOutput output) throws IOException {
        byte elementType = list.isEmpty() ? TAG_END : type;
        output.writeByte(elementType);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override public byte getId() {
        return TAG_LIST;
    }

    @Override public byte getElementType() {
        return type;
    }

    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override public int size() {
        return list.size();
    }

    @Override public Tag get(int index) {
        return list.get(index);
    }

    @Override public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    @Override public void add(int index, Tag tag) {
        if (!addTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override public void clear() {
        list.clear();
        type = TAG_END;
    }

    @Override public boolean isEmpty() {
        return list.isEmpty();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public short getShort(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ShortTag t ? t.getAsShort() : 0;
    }

    public long getLong(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongTag t ? t.getAsLong() : 0L;
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag t ? t.getAsFloat() : 0.0F;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag t ? t.getAsArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    @Override public boolean equals(Object other) {
        return other instanceof ListTag l && l.list.equals(list);
    }

    @Override public int hashCode() {
        return list.hashCode();
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(',');
            // Each element goes in by its own toString, so nested array tags show as plain lists
            // like [1, 2] and not in Minecraft's typed SNBT form.
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }
}
