// Stand-in for Minecraft's NbtFormatException (net.minecraft.nbt): malformed NBT input.
package net.minecraft.nbt;

public class NbtFormatException extends RuntimeException {
    public NbtFormatException(String message) {
        super(message);
    }
}
