// Stand-in for Minecraft's ServerLevel: a server-side Level of a MinecraftServer with players, saved data,
// chunk tickets/forced chunks and a tick that advances time and runs scheduled ticks, block entity tickers and entities.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getGameRules());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(
                net.minecraft.world.level.dimension.DimensionType.getStorageFolder(dimension, server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)).resolve("data"),
                server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /**
     * Fixed false in this stub. Minecraft answers from the world's generation settings and gives
     * true for a superflat world.
     */
    public boolean isFlat() { return false; }

    @Override
    protected boolean isChunkHeld(int x, int z) {
        if (chunkSource.isHeldByTicket(x, z)) return true;
        for (long forced : forcedChunks) {
            if (Math.max(Math.abs(ChunkPos.getX(forced) - x), Math.abs(ChunkPos.getZ(forced) - z)) <= 2) return true;
        }
        return false;
    }

    // ---- players ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player && !player.isRemoved()) out.add(player);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) { return addFreshEntity(entity); }

    /**
     * Sends nothing and returns 0 in this stub. Minecraft sends the particles to each player in
     * range and returns how many it reached.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) { return 0; }

    /**
     * Fixed false in this stub. Minecraft sends to that player when in range and returns whether
     * it did.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                              int count, double dx, double dy, double dz, double speed) { return false; }

    // ---- ticking ----

    /** One game tick: time, tickets, due block/fluid ticks, block entity tickers, then entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        levelData.setGameTime(getGameTime() + 1);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) levelData.setDayTime(getDayTime() + 1);
        chunkSource.tick();
        blockTicks().tick(getGameTime(), 65536, this::tickBlock);
        fluidTicks().tick(getGameTime(), 65536, this::tickFluid);
        tickRandomBlocks(getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        tickBlockEntities();
        tickEntities();
    }

    /** Picks randomTickSpeed random positions in every non-empty section of each loaded chunk and random-ticks them. */
    private void tickRandomBlocks(int perSection) {
        if (perSection <= 0) return;
        for (LevelChunk chunk : new ArrayList<>(getChunks())) {
            ChunkPos pos = chunk.getPos();
            if (!hasChunk(pos.x, pos.z)) continue;
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].hasOnlyAir()) continue;
                int baseY = getSectionYFromSectionIndex(i) << 4;
                for (int n = 0; n < perSection; n++) {
                    BlockPos at = new BlockPos(pos.getMinBlockX() + random.nextInt(16), baseY + random.nextInt(16), pos.getMinBlockZ() + random.nextInt(16));
                    BlockState state = getBlockState(at);
                    // Only block states are random-ticked here. Minecraft also random-ticks the
                    // fluid state at each picked position.
                    if (state.isRandomlyTicking()) state.randomTick(this, at, random);
                }
            }
        }
    }

    private void tickBlock(BlockPos pos, net.minecraft.world.level.block.Block block) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.tick(this, pos, random);
    }

    private void tickFluid(BlockPos pos, net.minecraft.world.level.material.Fluid fluid) {
        FluidState state = getFluidState(pos);
        if (state.is(fluid)) state.tick(this, pos);
    }

    /**
     * Fixed false in this stub. Minecraft returns the level's no-save flag, which /save-off sets.
     */
    public boolean noSave() { return false; }
}
