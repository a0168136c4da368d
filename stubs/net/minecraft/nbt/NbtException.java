// Stand-in for Minecraft's NbtException (net.minecraft.nbt): thrown when NBT input breaks the accounter's limits.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
