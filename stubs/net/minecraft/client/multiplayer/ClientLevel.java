// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client-side level; chunk packets fill its chunk cache, dirty sections go to its LevelRenderer.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Supplier;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientLevelData clientLevelData;
    private final ClientChunkCache chunkSource;
    private final LevelRenderer levelRenderer;
    private final Queue<Runnable> lightUpdateQueue = new ArrayDeque<>();

    /**
     * Only the connection, level data, renderer and view distance are kept; Minecraft's
     * ClientLevel also passes the dimension type, profiler, debug flag and biome seed to Level.
     */
    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
            Holder<DimensionType> dimensionType, int viewDistance, int serverSimulationDistance,
            Supplier<ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean isDebug, long biomeZoomSeed) {
        super(dimension, true);
        this.connection = connection;
        this.clientLevelData = levelData;
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    /** Stand-in convenience constructor: a level of the given dimension with no connection and no renderer. */
    public ClientLevel(ResourceKey<Level> dimension) {
        this(null, new ClientLevelData(Difficulty.NORMAL, false, false), dimension, null, 8, 8, null, null, false, 0L);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public RegistryAccess registryAccess() {
        return connection != null ? connection.registryAccess() : super.registryAccess();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void addEntity(Entity entity) {
        Entity old = getEntity(entity.getId());
        if (old != null) {
            old.discard();
        }
        addFreshEntity(entity);
    }

    /**
     * Skips the call when no renderer was given, as with the one-argument constructor.
     */
    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
        if (levelRenderer != null) {
            levelRenderer.setSectionDirtyWithNeighbors(x, y, z);
        }
    }

    /**
     * Nothing in this stub adds to the queue, so this runs no tasks; Minecraft's ClientLevel
     * queues light updates from chunk packets.
     */
    public void pollLightUpdates() {
        Runnable task;
        while ((task = lightUpdateQueue.poll()) != null) {
            task.run();
        }
    }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final GameRules gameRules = new GameRules();
        private final boolean isFlat;
        private long gameTime;
        private long dayTime;
        private Difficulty difficulty;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        @Override
        public long getGameTime() {
            return gameTime;
        }

        public void setGameTime(long time) {
            gameTime = time;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        public void setDayTime(long time) {
            dayTime = time;
        }

        @Override
        public boolean isHardcore() {
            return hardcore;
        }

        @Override
        public GameRules getGameRules() {
            return gameRules;
        }

        @Override
        public Difficulty getDifficulty() {
            return difficulty;
        }

        public boolean isFlat() {
            return isFlat;
        }
    }
}
