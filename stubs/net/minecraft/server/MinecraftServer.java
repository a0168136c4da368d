// Stand-in for Minecraft's MinecraftServer: owns the overworld/nether/end ServerLevels of a world folder, the player list,
// registries and recipes; tickServer advances every level by one tick; saveAllChunks writes each level's saved data.
// A test builds one with new MinecraftServer(worldFolder) and drives it with tickServer(() -> true).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements AutoCloseable {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameRules gameRules = new GameRules();
    private final Thread serverThread;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        // The data-driven dimension types of these levels, as the world's data pack load registers them (once per JVM).
        var dimensionTypes = (net.minecraft.core.WritableRegistry<net.minecraft.world.level.dimension.DimensionType>) registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DIMENSION_TYPE);
        for (ServerLevel level : levels.values()) if (dimensionTypes.get(level.dimensionTypeRegistration().unwrapKey().orElseThrow()) == null)
            dimensionTypes.register(level.dimensionTypeRegistration().unwrapKey().orElseThrow(), level.dimensionType(), net.minecraft.core.RegistrationInfo.BUILT_IN);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    public RegistryAccess.Frozen registryAccess() { return BuiltInRegistries.lookupProvider(); }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public GameRules getGameRules() { return gameRules; }

    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) { return false; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (pendingTasks) { pendingTasks.add(task); }
    }

    /** One server tick: queued tasks, then every level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        while (true) {
            Runnable task;
            synchronized (pendingTasks) { task = pendingTasks.poll(); }
            if (task == null) break;
            task.run();
        }
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }

    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        return true;
    }

    public void stopServer() {
        running = false;
        saveAllChunks(false, true, false);
        for (ServerLevel level : levels.values()) level.close();
    }

    @Override
    public void close() { stopServer(); }
}
