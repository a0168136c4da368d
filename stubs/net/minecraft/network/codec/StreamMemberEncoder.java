// Stand-in for Minecraft's StreamMemberEncoder (net.minecraft.network.codec): a value's own write method (value first).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
