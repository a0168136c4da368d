// Stand-in for Minecraft's LevelData: time, weather and flags of a level.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isHardcore();

    GameRules getGameRules();

    Difficulty getDifficulty();
}
