// Stand-in for Minecraft's PrimaryLevelData: the plain holder of a level's time, weather, rules and spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public class PrimaryLevelData implements WritableLevelData {
    long gameTime;
    long dayTime;
    boolean raining;
    boolean thundering;
    boolean hardcore;
    Difficulty difficulty = Difficulty.NORMAL;
    private final GameRules gameRules;
    private BlockPos spawn = BlockPos.ZERO;
    private float spawnAngle;

    public PrimaryLevelData(GameRules gameRules) { this.gameRules = gameRules; }

    @Override public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    @Override public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    @Override public boolean isThundering() { return thundering; }

    public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override public boolean isRaining() { return raining; }

    @Override public void setRaining(boolean raining) { this.raining = raining; }

    @Override public boolean isHardcore() { return hardcore; }

    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }

    @Override public GameRules getGameRules() { return gameRules; }

    @Override public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    @Override public boolean isDifficultyLocked() { return false; }

    @Override public void setSpawn(BlockPos pos, float angle) { spawn = pos.immutable(); spawnAngle = angle; }

    @Override public BlockPos getSpawnPos() { return spawn; }

    @Override public float getSpawnAngle() { return spawnAngle; }
}
