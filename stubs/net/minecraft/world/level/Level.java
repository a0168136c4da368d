// Stand-in for Minecraft's Level: a tiny world holding chunks of block states, block entities, entities,
// scheduled ticks, time, weather and a world border. Chunks count as loaded unless marked otherwise (setChunkLoaded).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    static {
        // The vanilla content a world stands on: blocks (with fluids) and block entity types get registered.
        Blocks.AIR.getClass();
        net.minecraft.world.level.block.entity.BlockEntityType.CHEST.getClass();
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final PrimaryLevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(pos -> chunkAt(pos).blockTicks(), () -> chunkTicks(true));
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>(pos -> chunkAt(pos).fluidTicks(), () -> chunkTicks(false));
    private final LevelLightEngine lightEngine;
    private final ChunkSource basicChunkSource;
    private final DamageSources damageSources = new DamageSources();
    private long subTickCount;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this(dimension, isClientSide, new GameRules()); }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, GameRules gameRules) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = DimensionType.forDimension(dimension);
        this.levelData = new PrimaryLevelData(gameRules);
        this.lightEngine = new LevelLightEngine(this);
        this.basicChunkSource = new ChunkSource(this);
    }

    // ---- identity, registries, data -------------------------------------------------------------

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public DimensionType dimensionType() { return dimensionType; }

    public Holder<DimensionType> dimensionTypeRegistration() {
        ResourceLocation id = dimension == NETHER ? ResourceLocation.withDefaultNamespace("the_nether")
                : dimension == END ? ResourceLocation.withDefaultNamespace("the_end") : ResourceLocation.withDefaultNamespace("overworld");
        return Holder.Reference.of(ResourceKey.create(Registries.DIMENSION_TYPE, id), dimensionType);
    }

    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : BuiltInRegistries.lookupProvider();
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public LevelData getLevelData() { return levelData; }

    public GameRules getGameRules() { return levelData.getGameRules(); }

    public Difficulty getDifficulty() { return levelData.getDifficulty(); }

    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        // Without a server, every level gets one shared static manager; Minecraft's Level leaves
        // this method abstract.
        return server != null ? server.getRecipeManager() : CLIENT_RECIPES;
    }

    private static final RecipeManager CLIENT_RECIPES = new RecipeManager();

    public DamageSources damageSources() { return damageSources; }

    public FeatureFlagSet enabledFeatures() { return FeatureFlags.DEFAULT_FLAGS; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public boolean isDebug() { return false; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    @Override
    public WorldBorder getWorldBorder() { return worldBorder; }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gets one fixed biome per dimension, plains in the overworld, not a biome
        // read from chunk biome data as in Minecraft.
        ResourceKey<Biome> key = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        return Holder.Reference.of(key, BIOME);
    }

    private static final Biome BIOME = new Biome(0.8F);

    public static boolean isInSpawnableBounds(BlockPos pos) {
        // Uses absolute values, so a coordinate of exactly -30000000 fails here, while Minecraft's
        // horizontal check accepts it.
        return !isOutsideSpawnableHeight(pos.getY()) && Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE;
    }

    private static boolean isOutsideSpawnableHeight(int y) { return y < -20000000 || y >= 20000000; }

    // ---- time and weather ----------------------------------------------------------------------

    public long getGameTime() { return levelData.getGameTime(); }

    public void setGameTime(long time) { levelData.setGameTime(time); }

    public long getDayTime() { return levelData.getDayTime(); }

    public void setDayTime(long time) { levelData.setDayTime(time); }

    @Override
    public long dayTime() { return getDayTime(); }

    @Override
    public long nextSubTickCount() { return subTickCount++; }

    /**
     * Ignores partialTick; Minecraft uses it to interpolate between the previous and current rain
     * level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public void setRainLevel(float level) { rainLevel = Math.max(0, Math.min(1, level)); }

    /**
     * Ignores partialTick, unlike Minecraft, which interpolates the thunder level from its
     * previous value.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel; }

    public void setThunderLevel(float level) { thunderLevel = Math.max(0, Math.min(1, level)); }

    /**
     * Empty here; Minecraft recomputes the sky darkening from time of day, rain and thunder.
     */
    public void updateSkyBrightness() {}

    // ---- chunks --------------------------------------------------------------------------------

    private LevelChunk chunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    private Iterable<LevelChunkTicks<?>> rawChunkTicks(boolean blocks) {
        List<LevelChunkTicks<?>> out = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            if (hasChunk(chunk.getPos().x, chunk.getPos().z)) out.add(blocks ? chunk.blockTicks() : chunk.fluidTicks());
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Iterable<LevelChunkTicks<T>> chunkTicks(boolean blocks) { return (Iterable) rawChunkTicks(blocks); }

    @Override
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Chunks that have been touched so far. */
    public Collection<LevelChunk> getChunks() { return chunks.values(); }

    @Override
    public boolean hasChunk(int x, int z) { return !unloadedChunks.contains(ChunkPos.asLong(x, z)) || isChunkHeld(x, z); }

    /** Whether something (a ticket or forced chunk) keeps this chunk loaded; the server level answers this. */
    protected boolean isChunkHeld(int x, int z) { return false; }

    /** Stand-in hook for tests and hosts: marks a chunk as loaded (default) or unloaded. */
    public void setChunkLoaded(ChunkPos pos, boolean loaded) {
        if (loaded) unloadedChunks.remove(pos.toLong());
        else unloadedChunks.add(pos.toLong());
    }

    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    public boolean areEntitiesLoaded(long chunkPos) { return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)); }

    public ChunkSource getChunkSource() { return basicChunkSource; }

    @Override
    public LevelLightEngine getLightEngine() { return lightEngine; }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) { return lightEngine.getLayerListener(layer).getLightValue(pos); }

    @Override
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    // ---- blocks --------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !isInSpawnableBounds(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        lightEngine.checkBlock(pos);
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
            // Unlike Minecraft, comparator neighbours (analog output signal) are not notified
            // after this neighbour update.
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                // Only the new state's direct neighbour shapes are updated; Minecraft also runs
                // the indirect shape updates of both old and new state, then onBlockStateChange.
                updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
            }
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Neighbours are visited in Direction.values() order; Minecraft's shape updates go west,
        // east, north, south, down, up.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
            if (updated == neighbor) continue;
            if (updated.isAir() && !neighbor.isAir()) destroyBlock(neighborPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            else setBlock(neighborPos, updated, flags, recursionLeft);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        // No break event (particles and sound) and no block-destroy game event are sent, unlike
        // Minecraft's destroyBlock.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are notified at once, recursively and in Direction.values() order; Minecraft
        // queues these updates through its neighbour updater in the order west, east, down, up,
        // north, south.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /**
     * Does nothing; Minecraft's server level sends the change to players watching the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        // No thread check here; Minecraft's server-side Level returns null when called off its own
        // thread.
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true);
    }

    /** Runs the tickers of every block entity in a loaded chunk. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (hasChunk(chunk.getPos().x, chunk.getPos().z)) all.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity entity : all) {
            if (entity.isRemoved() || getBlockEntity(entity.getBlockPos()) != entity) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            BlockEntityTicker ticker = state.getTicker(this, entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
    }

    // ---- scheduled ticks -----------------------------------------------------------------------

    @Override
    public LevelTickAccess<Block> getBlockTicks() { return blockTicks; }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() { return fluidTicks; }

    protected LevelTicks<Block> blockTicks() { return blockTicks; }

    protected LevelTicks<Fluid> fluidTicks() { return fluidTicks; }

    // ---- entities ------------------------------------------------------------------------------

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (entity.level() != this) entity.setLevel(this);
        entitiesByUuid.put(entity.getUUID(), entity);
        entitiesById.put(entity.getId(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {}

            @Override
            public void onRemove(Entity.RemovalReason reason) { forgetEntity(entity); }
        });
        entity.onAddedToLevel();
        return true;
    }

    protected void forgetEntity(Entity entity) {
        if (entitiesByUuid.get(entity.getUUID()) == entity) entitiesByUuid.remove(entity.getUUID());
        if (entitiesById.get(entity.getId()) == entity) entitiesById.remove(entity.getId());
        entity.setLevelCallback(EntityInLevelCallback.NULL);
        entity.onRemovedFromLevel();
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    public Entity getEntity(UUID id) { return entitiesByUuid.get(id); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entitiesByUuid.values()); }

    private boolean entityVisible(Entity entity) { return !entity.isRemoved() && hasChunkAt(entity.blockPosition()); }

    @Override
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        // Parts of multipart entities are not added; Minecraft also returns such parts, as with
        // the ender dragon.
        for (Entity entity : entitiesByUuid.values()) {
            if (entity != except && entityVisible(entity) && entity.getBoundingBox().intersects(area) && (predicate == null || predicate.test(entity))) out.add(entity);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            T cast = test.tryCast(entity);
            if (cast != null && entityVisible(entity) && entity.getBoundingBox().intersects(area) && (predicate == null || predicate.test(cast))) out.add(cast);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) if (entity instanceof Player player) out.add(player);
        return out;
    }

    /** Ticks every entity in a loaded chunk once. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entitiesByUuid.values())) {
            if (entity.isRemoved() || !hasChunkAt(entity.blockPosition())) continue;
            entity.setOldPosAndRot();
            entity.tickCount++;
            // Passengers are ticked here like any other entity; Minecraft's server level skips
            // them and ticks them through their vehicle.
            entity.tick();
        }
    }

    // ---- capabilities (NeoForge ILevelExtension) -----------------------------------------------

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, state.hasBlockEntity() ? getBlockEntity(pos) : null, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public void invalidateCapabilities(BlockPos pos) {}

    public void invalidateCapabilities(ChunkPos pos) {}

    // ---- effects (no audience in the stand-in) -------------------------------------------------

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /**
     * Every playSound overload is empty here; Minecraft sends the sound to nearby players.
     */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public void close() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
