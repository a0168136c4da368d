// Stand-in for Minecraft's DefaultedRegistry (net.minecraft.core): a registry whose lookups of unknown ids give the default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
