// Stand-in for Minecraft's TickContainerAccess: a per-chunk tick container.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> extends TickAccess<T> {
}
