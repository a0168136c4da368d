// Stand-in for Minecraft's PrimaryLevelData: the plain holder of a level's time, weather, rules and spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public class PrimaryLevelData implements WritableLevelData {
    long gameTime;
    long dayTime;
    boolean hardcore;
    Difficulty difficulty = Difficulty.NORMAL;
    private final GameRules gameRules;
    /**
     * Spawn has no accessor here; Minecraft's writable level data lets callers set and read it.
     */
    private BlockPos spawn = BlockPos.ZERO;

    public PrimaryLevelData(GameRules gameRules) { this.gameRules = gameRules; }

    @Override public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    @Override public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    @Override public boolean isHardcore() { return hardcore; }

    @Override public GameRules getGameRules() { return gameRules; }

    @Override public Difficulty getDifficulty() { return difficulty; }
}
