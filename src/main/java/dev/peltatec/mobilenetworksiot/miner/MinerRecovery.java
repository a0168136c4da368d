/*
 * Recovers mining devices whose block is missing from the recorded position, working a little each
 * server tick. For each enabled miner record, tick first checks whether the block is in place, or
 * whether a loaded block entity elsewhere carries the device id. If neither holds, a Search lists
 * saved chunks from the region file headers on a background thread and scans them nearest-first.
 * Loaded chunks are scanned directly and unloaded ones through async chunk reads; each match
 * becomes a candidate position. A candidate is confirmed only after a region ticket loads its
 * chunk. If no candidate is confirmed, a new miner is placed at home; release must be called to
 * drop a search and its ticket.
 */
package dev.peltatec.mobilenetworksiot.miner;

import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Gradually finds lost miners in saved chunks. The saved chunks are listed
 * from the region headers, then read a few per tick, nearest to the last known
 * position first, until the original appears; otherwise a miner is restored
 * at its home.
 */
@DiagnosticsInstrumented
public final class MinerRecovery {
    /**
     * Per-search cap on chunks taken from the list each tick and on that search's outstanding
     * reads.
     */
    private static final int CHUNKS_PER_TICK = 32;

    // Bound both queued work and live NBT/future references held at once.
    private static final int TOTAL_BACKLOG = 64;

    /**
     * Region ticket keyed by device id, with a lifespan of 40 game ticks; ticket() re-adds it each
     * tick a candidate or the home chunk is examined, which keeps the chunk loaded.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
        "iot_miner_recovery", Comparator.comparing(UUID::toString), 40);

    /**
     * Active searches by device id, in creation order; an entry stays until release removes it.
     */
    private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();

    /**
     * Game time before which a device is skipped: 1200 ticks after a failed search, 200 after a
     * blocked restore; only forget and clear remove entries.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();

    // Miner block entities currently loaded, kept by the load/unload callbacks.
    private static final Set<MinerBlockEntity> LIVE =
        Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Progress of one device's search: the chunk list, a cursor into it, reads in flight,
     * unconfirmed candidates and the ticketed chunk.
     */
    @DiagnosticsInstrumented
    private static final class Search {
        /**
         * Level the search started in; every chunk lookup, read and ticket of this search uses it.
         */
        final ServerLevel level;

        // Saved chunk positions, listed asynchronously from the region headers.
        final CompletableFuture<List<ChunkPos>> listing;

        /**
         * Null until the listing finishes and advance joins it.
         */
        List<ChunkPos> chunks;

        /**
         * Index of the next chunk to examine; progress reports it against the list size.
         */
        int cursor;

        // Live scans are synchronous. Async reads are bounded by future count.
        final Map<ChunkPos, CompletableFuture<Optional<CompoundTag>>> reads =
            new LinkedHashMap<>();

        // Possible original positions, collected without retaining full NBT.
        final Set<BlockPos> candidates = new LinkedHashSet<>();

        /**
         * Chunk holding this search's single ticket, or null before any candidate or home check.
         */
        ChunkPos ticket;

        /**
         * Listing starts at construction, from the dimension's region folder, sorted around the
         * chunk of the recorded position.
         */
        Search(ServerLevel level, DeviceRecord device) {
            this.level = level;
            Path region = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
            ChunkPos origin = new ChunkPos(device.position);
            this.listing = CompletableFuture.supplyAsync(
                () -> savedChunks(region, origin), Util.backgroundExecutor());
        }
    }

    private MinerRecovery() {}

    /** A compact diagnostic string. */
    public static String progress(UUID id) {
        // Example output: "chunks=40/1200 reads=8 candidates=[] ticket=null", or "listing" in
        // place of the size while the headers are still being read.
        Search search = SEARCHES.get(id);
        if (search == null) return "No search; retry=" + RETRY.get(id);
        return "chunks=" + search.cursor + "/"
            + (search.chunks == null ? "listing" : search.chunks.size()) + " reads=" + search.reads.size()
            + " candidates=" + search.candidates + " ticket=" + search.ticket;
    }

    /**
     * Called when a miner block entity loads; the identity-based set counts each instance once,
     * regardless of equals.
     */
    static void loaded(MinerBlockEntity block) {
        LIVE.add(block);
    }

    static void unloaded(MinerBlockEntity block) {
        LIVE.remove(block);
    }

    // Runs on a background executor; sorted by distance from the origin chunk.
    private static List<ChunkPos> savedChunks(Path region, ChunkPos origin) {
        var chunks = new ArrayList<ChunkPos>();
        if (!Files.isDirectory(region)) return chunks;
        try (var files = Files.newDirectoryStream(region, "r.*.*.mca")) {
            for (Path file : files) {
                if (Files.size(file) == 0L) continue;
                // Region files are named "r.<x>.<z>.mca", so a valid name splits into four parts;
                // a non-numeric coordinate makes parseInt throw, which fails the whole listing
                // below.
                String[] parts = file.getFileName().toString().split("\\.");
                if (parts.length != 4) continue;
                int rx = Integer.parseInt(parts[1]);
                int rz = Integer.parseInt(parts[2]);
                // The location header is only 4 KiB. It is much cheaper than
                // inflating up to 1024 chunk payloads while still giving exact
                // positions to the incremental search below.
                try (var input = new DataInputStream(Files.newInputStream(file))) {
                    // A region holds 32×32 = 1024 chunks, one 4-byte location entry each.
                    for (int i = 0; i < 1024; i++) {
                        // Each location entry holds the sector offset in its
                        // upper 24 bits; a nonzero offset marks a saved chunk.
                        if (input.readInt() >>> 8 != 0) {
                            // Entry index i gives local x = i & 31 and z = i >> 5; for example, i
                            // = 37 in r.-1.2 gives chunk (-32 + 5, 64 + 1) = (-27, 65).
                            chunks.add(new ChunkPos(rx * 32 + (i & 31), rz * 32 + (i >> 5)));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Wrapped so that advance's join rethrows it; tick then catches it and marks the
            // search failed.
            throw new CompletionException(e);
        }
        // Manhattan distance in chunks, computed in long; the list sort is stable, so ties keep
        // directory order.
        chunks.sort(Comparator.comparingLong(chunk ->
            Math.abs((long) chunk.x - origin.x) + Math.abs((long) chunk.z - origin.z)));
        return chunks;
    }

    public static void tick(MinecraftServer server) {
        DeviceStore store = DeviceStore.get(server);
        long now = server.overworld().getGameTime();
        // Prunes entries whose entity is removed or detached before they are used as evidence of a
        // live original.
        LIVE.removeIf(be -> be.isRemoved() || be.getLevel() == null);

        // Rotate the device order every tick so no miner's recovery is
        // starved permanently.
        var devices = new ArrayList<>(store.all().stream()
            .filter(device -> DeviceKinds.miner(device) && device.enabled).toList());
        // For example, with three miners at game time 7 the list rotates by 1, so the last device
        // is handled first.
        if (!devices.isEmpty()) Collections.rotate(devices, (int) (now % devices.size()));
        for (DeviceRecord device : devices) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(device.dimension)));
            if (level == null) continue;
            if (!level.areEntitiesLoaded(new ChunkPos(device.position).toLong())) {
                // Reassert the device's chunk loading so the chunk's entities
                // get loaded before anything else is done.
                if (level.hasChunkAt(device.position) && !physical(level, device.position, device.id)) {
                    // Only when the chunk is loaded and the block is absent; a missing chunk is
                    // just skipped until its entities load.
                    device.machine.putString("state", "recovering");
                    DeviceChunkLoader.load(level, device);
                }
                continue;
            }
            // Block is where the record says, so any search in progress is dropped.
            if (physical(level, device.position, device.id)) {
                release(device.id); continue;
            }
            if (RETRY.getOrDefault(device.id, 0L) > now) continue;
            // A loaded miner block entity carrying this id anywhere in the level counts as the
            // original, and the record moves to it at once.
            Optional<MinerBlockEntity> original = LIVE.stream()
                .filter(be -> be.getLevel() == level && device.id.equals(be.deviceId)
                    && be.getBlockState().getBlock() instanceof MinerBlock block
                    && DeviceKinds.miner(block.deviceType))
                .findFirst();
            if (original.isPresent()) {
                reconcile(level, device, original.get().getBlockPos());
                release(device.id); continue;
            }
            // Created once per device; later ticks continue the same search, so the warning is
            // logged once.
            Search search = SEARCHES.computeIfAbsent(device.id, id -> {
                LogUtils.getLogger().warn("Searching saved chunks for miner {} ({}) at {}",
                    id, device.name, device.position);
                return new Search(level, device);
            });
            device.machine.putString("state", "recovering");
            try {
                advance(search, device);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Miner {} recovery could not verify all saved chunks",
                    device.id, e);
                device.machine.putString("state", "recovery_failed");
                RETRY.put(device.id, now + 1_200L); release(device.id); store.setDirty();
            }
        }
        // Keys are copied because release removes from the map; searches for deleted or disabled
        // devices are dropped.
        for (UUID id : new ArrayList<>(SEARCHES.keySet())) {
            DeviceRecord device = store.find(id);
            if (device == null || !device.enabled) release(id);
        }
    }

    private static void advance(Search search, DeviceRecord device) {
        // Until the listing completes nothing else runs, so the join on the next line never waits.
        if (!search.listing.isDone()) return;
        if (search.chunks == null) search.chunks = search.listing.join();

        // Share the read budget across all searches so the total number of
        // pending region reads stays bounded.
        int pendingReads = SEARCHES.values().stream().mapToInt(active -> active.reads.size()).sum();
        // For example, if other searches hold 50 pending reads, the budget is min(32, 64 - 50) =
        // 14 chunks this tick.
        int budget = Math.min(CHUNKS_PER_TICK, Math.max(0, TOTAL_BACKLOG - pendingReads));
        while (search.cursor < search.chunks.size()
            && search.reads.size() < CHUNKS_PER_TICK && budget-- > 0) {
            ChunkPos pos = search.chunks.get(search.cursor++);
            // getChunkNow returns only chunks already loaded and never triggers a load, so
            // scanning here is synchronous and cheap.
            LevelChunk live = search.level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (live != null) {
                for (BlockPos blockPos : live.getBlockEntitiesPos()) {
                    BlockEntity be = live.getBlockEntity(blockPos);
                    if (be instanceof MinerBlockEntity miner && device.id.equals(miner.deviceId)) {
                        search.candidates.add(be.getBlockPos());
                    }
                }
            } else {
                // Not loaded: read the saved chunk asynchronously.
                search.reads.put(pos, search.level.getChunkSource().chunkMap.read(pos));
            }
        }
        // Only completed reads are consumed; unfinished ones stay for a later tick, and each
        // consumed entry is removed.
        for (var it = search.reads.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            if (!entry.getValue().isDone()) continue;
            // A read that completed exceptionally throws here, which ends in tick's failure
            // handling.
            Optional<CompoundTag> saved = entry.getValue().join();
            LevelChunk live = search.level.getChunkSource().getChunkNow(
                entry.getKey().x, entry.getKey().z);
            // If the chunk loaded while the read was pending, its live block entities are used
            // rather than the saved copy.
            if (live != null) {
                for (BlockPos blockPos : live.getBlockEntitiesPos()) {
                    BlockEntity be = live.getBlockEntity(blockPos);
                    if (be instanceof MinerBlockEntity miner && device.id.equals(miner.deviceId)) {
                        search.candidates.add(be.getBlockPos());
                    }
                }
            } else saved.ifPresent(tag -> {
                // Do not hold the CompoundTag; retain only absolute coordinates.
                CompoundTag data = tag.contains("Level", Tag.TAG_COMPOUND)
                    ? tag.getCompound("Level") : tag;
                for (Tag item : data.getList("block_entities", Tag.TAG_COMPOUND)) {
                    CompoundTag blockEntity = (CompoundTag) item;
                    // Saved block entities carry the device id under "device" and their absolute
                    // coordinates under "x", "y" and "z".
                    if (blockEntity.hasUUID("device") && device.id.equals(blockEntity.getUUID("device"))) {
                        search.candidates.add(new BlockPos(blockEntity.getInt("x"),
                            blockEntity.getInt("y"), blockEntity.getInt("z")));
                    }
                }
            });
            it.remove();
        }
        // Candidates are checked one at a time: the ticket moves to the candidate's chunk, and the
        // method returns until that chunk's entities are loaded; a candidate that is not a
        // matching miner is dropped.
        for (var it = search.candidates.iterator(); it.hasNext();) {
            BlockPos candidate = it.next();
            ticket(search, device.id, new ChunkPos(candidate));
            if (!search.level.areEntitiesLoaded(new ChunkPos(candidate).toLong())) return;
            if (physical(search.level, candidate, device.id)) {
                reconcile(search.level, device, candidate); release(device.id); return;
            }
            it.remove();
        }
        // Every listed chunk is examined and no read is pending, so no original was confirmed.
        if (search.cursor >= search.chunks.size() && search.reads.isEmpty()) {
            // A loaded block entity with this id means a placement would create a duplicate, so
            // the search waits.
            if (LIVE.stream().anyMatch(be -> be.getLevel() == search.level
                    && device.id.equals(be.deviceId))) return;
            // Home is a packed BlockPos long in the record's machine data, falling back to the
            // recorded position.
            BlockPos home = device.machine.contains("home")
                ? BlockPos.of(device.machine.getLong("home")) : device.position;
            ticket(search, device.id, new ChunkPos(home));
            if (!search.level.areEntitiesLoaded(new ChunkPos(home).toLong())) return;
            // A refused placement sets a 200-tick retry; either way the search is released, so a
            // later tick starts a fresh listing.
            if (restore(search.level, device, home)) release(device.id);
            else {
                device.machine.putString("state", "recovery_blocked");
                RETRY.put(device.id, search.level.getServer().overworld().getGameTime() + 200L);
                release(device.id);
            }
            DeviceStore.get(search.level.getServer()).setDirty();
        }
    }

    /**
     * True only if the block entity at pos is a miner carrying this id and its block is a
     * MinerBlock of a miner device type.
     */
    private static boolean physical(ServerLevel level, BlockPos pos, UUID id) {
        return level.getBlockEntity(pos) instanceof MinerBlockEntity be && id.equals(be.deviceId)
            && be.getBlockState().getBlock() instanceof MinerBlock block
            && DeviceKinds.miner(block.deviceType);
    }

    private static void reconcile(ServerLevel level, DeviceRecord device, BlockPos pos) {
        // The found block becomes the device's position and its runtime
        // state is reset.
        device.position = pos.immutable();
        device.machine.remove("entityActive");
        // The state becomes "working" when a job string is set, "idle" when it is empty.
        device.machine.putString("state", device.machine.getString("job").isEmpty() ? "idle" : "working");
        MinerRuntime.release(device.id);
        DeviceChunkLoader.load(level, device); DeviceStore.get(level.getServer()).setDirty();
        LogUtils.getLogger().info("Recovered original miner {} at {}", device.id, pos);
    }

    private static boolean restore(ServerLevel level, DeviceRecord device, BlockPos pos) {
        // Placement is refused without touching the world outside build height, outside the
        // border, or where MinerRuntime.allowed rejects the device.
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
            || !MinerRuntime.allowed(level, device, pos)) return false;
        BlockState previous = level.getBlockState(pos);
        // Only air or a liquid block may be replaced.
        if (!previous.isAir() && !(previous.getBlock() instanceof LiquidBlock)) return false;
        // Captured before setBlock so a cancelled placement event can put the old state back.
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState state = Block.byItem(IoTAddon.deviceItem(device.type)).defaultBlockState()
            .setValue(MinerBlock.WATERLOGGED, previous.getFluidState().is(FluidTags.WATER));
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return false;
        // Mark the block entity as pending while the placement event runs.
        if (level.getBlockEntity(pos) instanceof MinerBlockEntity placing) placing.pendingPlacement = true;
        // onBlockPlace returns true when a handler cancels the placement; the snapshot then undoes
        // the change.
        if (EventHooks.onBlockPlace(MinerRuntime.actor(level, device), snapshot, Direction.UP)) {
            snapshot.restore(); return false;
        }
        // Claim the block entity only after the placement event has run.
        if (level.getBlockEntity(pos) instanceof MinerBlockEntity be && level.getBlockState(pos).equals(state)) {
            be.deviceId = device.id; be.pendingPlacement = false; be.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            // Remember any fluid the restored block displaced.
            device.machine.remove("displacedWater");
            if (!previous.getFluidState().isEmpty()) {
                // The replaced liquid's block state is kept for later use.
                device.machine.put("displacedWater", NbtUtils.writeBlockState(previous));
            }
            reconcile(level, device, pos);
            LogUtils.getLogger().warn("Restored lost miner {} ({}) at home {} after checking {} saved chunks",
                device.id, device.name, pos, SEARCHES.get(device.id).chunks.size());
            return true;
        }
        return false;
    }

    /**
     * A search holds at most one ticket, so moving to another chunk removes the old one first;
     * re-adding the same chunk renews its lifespan.
     */
    private static void ticket(Search search, UUID id, ChunkPos chunk) {
        if (search.ticket != null && !search.ticket.equals(chunk)) {
            search.level.getChunkSource().removeRegionTicket(TICKET, search.ticket, 2, id, true);
        }
        search.ticket = chunk;
        search.level.getChunkSource().addRegionTicket(TICKET, chunk, 2, id, true);
    }

    /**
     * Drops the search and its ticket but leaves any retry time in place.
     */
    public static void release(UUID id) {
        Search search = SEARCHES.remove(id);
        if (search != null && search.ticket != null) {
            search.level.getChunkSource().removeRegionTicket(TICKET, search.ticket, 2, id, true);
        }
    }

    /**
     * Also clears the retry delay, so the next tick may start a new search immediately.
     */
    public static void forget(UUID id) {
        release(id); RETRY.remove(id);
    }

    /**
     * Resets all shared state, releasing every search's ticket first; keys are copied because
     * release edits the map.
     */
    public static void clear() {
        for (UUID id : new ArrayList<>(SEARCHES.keySet())) release(id);
        RETRY.clear(); LIVE.clear();
    }
}
