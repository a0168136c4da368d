// Stand-in for Minecraft's HolderOwner (net.minecraft.core): what owns holders (a registry or lookup).
package net.minecraft.core;

public interface HolderOwner<T> {
}
