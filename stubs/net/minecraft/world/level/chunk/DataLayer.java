// Stand-in for Minecraft's DataLayer: 16x16x16 nibbles (light levels) of one section.
package net.minecraft.world.level.chunk;

public class DataLayer {
    public static final int SIZE = 2048;
    private byte[] data;

    public DataLayer() {}

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        if (data == null) data = new byte[SIZE];
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) data = new byte[SIZE];
        return data;
    }

    public DataLayer copy() { return data == null ? new DataLayer() : new DataLayer(data.clone()); }

    public boolean isEmpty() { return data == null; }
}
