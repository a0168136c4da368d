// Stand-in for Minecraft's NumericTag (net.minecraft.nbt): common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override public String toString() {
        return getAsString();
    }

    @Override public boolean equals(Object other) {
        return other instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() {
        return getAsNumber().hashCode();
    }
}
