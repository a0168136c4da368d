// Stand-in for Minecraft's NbtAccounter (net.minecraft.nbt): limits the bytes and depth read from NBT input.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        // Usage rises before the check and stays raised after a throw, unlike Minecraft, which
        // checks the sum first and leaves usage as it was.
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    public void popDepth() {
        depth--;
    }

    public int getDepth() {
        return depth;
    }
}
