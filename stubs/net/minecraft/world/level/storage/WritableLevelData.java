// Stand-in for Minecraft's WritableLevelData: level data with writable spawn point (kept as plain fields).
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
}
