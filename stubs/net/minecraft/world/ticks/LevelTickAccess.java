// Stand-in for Minecraft's LevelTickAccess: the level-wide view of scheduled ticks.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> extends TickAccess<T> {
}
