/*
 * Runs schematic jobs for each device. A builder loads a litematic document in the background,
 * maps its cells into world positions through a rotation matrix and an anchor, then works through
 * it a little on each tick: it clears the target volume, places blocks, spawns entities and
 * schedules pending ticks. An architect table instead captures a selected box and writes it to a
 * file. Job name, state, cursors, anchor, transform and filename live in device.machine. Static
 * maps keyed by device id cache documents, cell lists, export progress, entity and tick lists and
 * chunk tickets. command sets up jobs, tick advances them, and forget and clear drop the caches.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.automation.MachinePlacement;
import dev.peltatec.mobilenetworksiot.automation.MachineStorage;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.FtbChunkInteractions;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds only static state shared by all devices, keyed by device id. Nothing here is saved, so
 * after a restart everything is rebuilt lazily from the fields in device.machine.
 */
@DiagnosticsInstrumented
public final class BuilderRuntime {
    /**
     * Pairs each device's pending or finished document read with the filename it was started for,
     * so document() can tell when the cached entry belongs to a different file.
     */
    private static final Map<UUID, Loaded> LOADED = new HashMap<>();
    /**
     * World-space cells in build order. They depend on the anchor and matrix, so load and
     * transform both remove the entry to force a rebuild.
     */
    private static final Map<UUID, List<LitematicCodec.Cell>> TRANSFORMED = new HashMap<>();
    /**
     * Export progress for architect tables. Because the job name persists but this map does not,
     * an export interrupted by a restart starts again from cursor zero.
     */
    private static final Map<UUID, Export> EXPORTS = new HashMap<>();
    /**
     * Entity tags and pending block updates, read from the document only when the build reaches
     * those phases.
     */
    private static final Map<UUID, List<CompoundTag>> ENTITIES = new HashMap<>();
    private static final Map<UUID, List<SchematicTicks.Update>> TICKS = new HashMap<>();
    /**
     * The third argument is the ticket lifespan in ticks. ready() adds the ticket again on every
     * call, which keeps the current chunk alive while work continues.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("iot_builder", UUID::compareTo, 40);
    /**
     * Records where each device's ticket was added, so release() can remove it with exactly the
     * same level, chunk and key.
     */
    private static final Map<UUID, Pin> PINS = new HashMap<>();

    // Keeps the chunk the device is currently working in loaded, moving the ticket when the target chunk changes.
    private static boolean ready(ServerLevel level, DeviceRecord device, BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        Pin old = PINS.get(device.id);
        // The old ticket is released only when the chunk or level differs. For the same chunk,
        // adding the ticket again just refreshes it.
        if (old != null && (!old.chunk.equals(chunk) || old.level != level)) release(device.id);
        level.getChunkSource().addRegionTicket(TICKET, chunk, 1, device.id);
        PINS.put(device.id, new Pin(level, chunk));
        // Returns false while the chunk is still loading. Callers then return without advancing
        // their cursor, so the same position is retried on the next tick.
        return level.hasChunkAt(pos);
    }

    public static void release(UUID id) {
        // Does nothing when no ticket is pinned, so calling it repeatedly is harmless.
        Pin old = PINS.remove(id);
        if (old != null) old.level.getChunkSource().removeRegionTicket(TICKET, old.chunk, 1, id);
    }

    /**
     * Only the static caches and the ticket are dropped; the persistent fields in device.machine
     * are left untouched.
     */
    public static void forget(UUID id) { release(id); LOADED.remove(id); TRANSFORMED.remove(id); EXPORTS.remove(id); ENTITIES.remove(id); TICKS.remove(id); }
    /**
     * Iterates over a copy of the key set because release() removes entries from PINS during the
     * loop.
     */
    public static void clear() { for (UUID id : new ArrayList<>(PINS.keySet())) release(id); LOADED.clear(); TRANSFORMED.clear(); EXPORTS.clear(); ENTITIES.clear(); TICKS.clear(); }

    public static void load(ServerLevel level, DeviceRecord device, String file) {
        try {
            Path path = LitematicCodec.path(level.getServer(), file);
            // The read runs on the shared background executor. Checked exceptions are wrapped so
            // that document() can read the cause's message when it joins.
            CompletableFuture<LitematicCodec.Document> future = CompletableFuture.supplyAsync(() -> {
                try {
                    return LitematicCodec.read(level, path);
                } catch (Exception exception) {
                    throw new CompletionException(exception);
                }
            }, Util.backgroundExecutor());
            // Replacing the entry abandons any earlier future. The caches derived from the old
            // document are removed next so they cannot outlive it.
            LOADED.put(device.id, new Loaded(file, future));
            TRANSFORMED.remove(device.id);
            ENTITIES.remove(device.id);
            TICKS.remove(device.id);
            // A paused job refers to cursors in the previous document, so it is discarded.
            device.machine.remove("pausedJob");
            device.machine.putString("filename", file); device.machine.putString("state", "loading"); device.machine.remove("lastError");
            // Bumping previewEpoch tells clients that preview pages they already hold are stale.
            device.machine.putLong("previewEpoch", device.machine.getLong("previewEpoch") + 1);
            // The anchor defaults to five blocks in front of the device, and only the first time.
            // After that it is kept across reloads.
            if (!device.machine.contains("anchor")) device.machine.putLong("anchor", device.position.relative(MinerRuntime.facing(level, device), 5).asLong());
            // The transform is a nine-entry row-major 3×3 matrix. It is reset to identity only
            // when missing or malformed.
            if (device.machine.getIntArray("transform").length != 9) device.machine.putIntArray("transform", SchematicTransform.IDENTITY);
        } catch (Exception exception) {
            // This catches failures in resolving the path or submitting the task. Errors in the
            // read itself surface later, through the future in document().
            throw new IllegalArgumentException("iot.builder.file_error", exception);
        }
    }

    public static LitematicCodec.Document document(ServerLevel level, DeviceRecord device) {
        String file = device.machine.getString("filename"); if (file.isBlank()) return null;
        // Reloads when nothing is cached (for example after a restart) or the cache holds another
        // file. load() wipes pausedJob, so it is restored only when there was no cache at all: a
        // paused job survives a restart but not a file change.
        Loaded cached = LOADED.get(device.id); if (cached == null || !cached.file.equals(file)) { String paused = device.machine.getString("pausedJob"); load(level, device, file); if (cached == null && !paused.isBlank()) device.machine.putString("pausedJob", paused); return null; }
        // Never blocks the server thread. Callers get null until the read has finished.
        if (!cached.future.isDone()) return null;
        try {
            LitematicCodec.Document doc = cached.future.join();
            // Only the loading → idle transition happens here; a working or error state is left as
            // it is.
            if (device.machine.getString("state").equals("loading")) device.machine.putString("state", "idle");
            return doc;
        } catch (CompletionException exception) {
            // Messages starting with "iot." are kept as translation keys, and anything else
            // becomes the generic file error. Clearing job stops tick from running against a
            // failed document.
            String error = exception.getCause().getMessage(); device.machine.putString("lastError", error != null && error.startsWith("iot.") ? error : "iot.builder.file_error"); device.machine.putString("state", "error"); device.machine.putString("job", ""); return null;
        }
    }

    public static List<LitematicCodec.Cell> transformed(ServerLevel level, DeviceRecord device) {
        LitematicCodec.Document doc = document(level, device); if (doc == null) return List.of();
        // Each world position is apply(matrix, pos) − min + anchor, so the transformed box's
        // lowest corner lands on the anchor. For example, with min (0,0,0) and anchor
        // (100,64,200), a cell mapped to (2,1,3) lands at (102,65,203).
        return TRANSFORMED.computeIfAbsent(device.id, uuid -> {
            int[] matrix = device.machine.getIntArray("transform");
            BlockPos min = SchematicTransform.minimum(matrix, doc.min(), doc.max());
            BlockPos anchor = BlockPos.of(device.machine.getLong("anchor"));
            ArrayList<LitematicCodec.Cell> cells = new ArrayList<>();
            for (LitematicCodec.Cell cell : doc.cells()) cells.add(new LitematicCodec.Cell(SchematicTransform.apply(matrix, cell.pos()).subtract(min).offset(anchor), SchematicStateMaterials.placementState(NbtMaterials.transform(matrix, cell.state())), cell.tile()));
            // Bottom-up, with bed heads and secondary workbench parts after the blocks they depend on.
            cells.sort(Comparator.comparingInt((LitematicCodec.Cell cell) -> cell.pos().getY())
                    .thenComparingInt(cell -> cell.state().getBlock() instanceof BedBlock && cell.state().getValue(BedBlock.PART) == BedPart.HEAD ? 1 : 0)
                    .thenComparingInt(cell -> ChippedWorkbenchMaterials.secondary(cell.state()) ? 1 : 0)
                    .thenComparingInt(cell -> cell.pos().getZ()).thenComparingInt(cell -> cell.pos().getX()));
            // The saved buildCursor is an index into this exact order. Changing the sort or the
            // transform changes what a stored cursor points at.
            return List.copyOf(cells);
        });
    }

    public static void transform(DeviceRecord device, String operation) {
        // Refused while a job runs, because the stored cursors only make sense for the current
        // anchor and matrix.
        if (!device.machine.getString("job").isEmpty()) throw new IllegalArgumentException("iot.builder.busy");
        CompoundTag t = device.machine;
        BlockPos anchor = BlockPos.of(t.getLong("anchor"));
        // Operations such as "Y-" nudge the anchor by one block; that one becomes offset(0,-1,0).
        // Every other string is treated as a matrix operation.
        if (operation.matches("[XYZ][+-]")) {
            int n = operation.charAt(1) == '+' ? 1 : -1;
            anchor = anchor.offset(operation.charAt(0) == 'X' ? n : 0, operation.charAt(0) == 'Y' ? n : 0, operation.charAt(0) == 'Z' ? n : 0);
            t.putLong("anchor", anchor.asLong());
        } else {
            int[] old = t.getIntArray("transform"); if (old.length != 9) old = SchematicTransform.IDENTITY;
            // SchematicTransform.operation resolves the new step, which is combined with the
            // existing matrix (the new step comes first in the call). A missing matrix counts as
            // identity.
            t.putIntArray("transform", SchematicTransform.combine(SchematicTransform.operation(operation), old));
        }
        // The cached cells and any paused job are invalidated, and the preview epoch is bumped so
        // clients refetch.
        TRANSFORMED.remove(device.id); t.remove("pausedJob"); t.putLong("previewEpoch", t.getLong("previewEpoch") + 1);
    }

    public static void command(ServerPlayer player, DeviceRecord device, CompoundTag source) {
        ServerLevel level = IoTNetwork.level(player, device); String command = source.getString("command");
        // Returns before setDirty, so selection changes are not marked for saving here.
        if (command.equals("select")) { MinerSelection.begin(player, device, source); return; }
        if (command.equals("load")) { if (!device.machine.getString("job").isEmpty()) throw new IllegalArgumentException("iot.builder.busy"); load(level, device, source.getString("filename")); }
        else if (command.equals("transform")) transform(device, source.getString("operation"));
        else if (command.equals("resume")) {
            if (!device.type.equals("builder")) throw new IllegalArgumentException("iot.error.settings");
            // document() returns null while loading, so resume is rejected until the read has
            // finished; a failed read also leads here.
            if (document(level, device) == null) throw new IllegalArgumentException("iot.builder.loading");
            if (!MachineStorage.available(level, device)) throw new IllegalArgumentException("iot.builder.no_storage");
            String paused = device.machine.getString("pausedJob");
            // A paused job continues from its cursors, which stay stored in device.machine. If a
            // job is already running, only the state is refreshed below.
            if (!paused.isBlank()) { device.machine.putString("job", paused); device.machine.remove("pausedJob"); }
            else if (device.machine.getString("job").isBlank()) {
                LitematicCodec.Document doc = document(level, device); int[] matrix = device.machine.getIntArray("transform");
                BlockPos min = SchematicTransform.minimum(matrix, doc.min(), doc.max()); BlockPos anchor = BlockPos.of(device.machine.getLong("anchor"));
                // Checks all eight corners of every region's box after the transform. If any
                // corner falls outside build height or the world border, the whole start is
                // refused.
                for (LitematicCodec.Bounds region : doc.regions()) for (int x : new int[]{region.min().getX(), region.max().getX()}) for (int y : new int[]{region.min().getY(), region.max().getY()}) for (int z : new int[]{region.min().getZ(), region.max().getZ()}) {
                    BlockPos pos = SchematicTransform.apply(matrix, new BlockPos(x, y, z)).subtract(min).offset(anchor);
                    if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) throw new IllegalArgumentException("iot.error.build_height");
                }
                // Transpose of the rotation matrix, mapping world offsets back into schematic space.
                int[] inverse = {matrix[0], matrix[3], matrix[6], matrix[1], matrix[4], matrix[7], matrix[2], matrix[5], matrix[8]};
                // Maps the device's own position back into schematic space. If it falls inside any
                // region, clearing would break the device, so the start is refused.
                BlockPos own = SchematicTransform.apply(inverse, device.position.subtract(anchor).offset(min));
                if (doc.regions().stream().anyMatch(region -> region.contains(own))) throw new IllegalArgumentException("iot.builder.overlap");
                // A fresh run resets all four cursors and always begins with the clearing phase.
                device.machine.putInt("tickCursor", 0); device.machine.putLong("buildCursor", 0L); device.machine.putLong("clearCursor", 0L); device.machine.putInt("entityCursor", 0); device.machine.putString("job", "clearing");
            }
            device.machine.putString("state", "working"); device.machine.remove("lastError");
        }
        else if (command.equals("saveSchema")) {
            // Any running job, builder or export, blocks a new save.
            if (!device.machine.getString("job").isBlank()) throw new IllegalArgumentException("iot.builder.busy");
            // Needs both selection corners a and b on an architect table.
            if (!device.type.equals("architect_table") || !device.machine.contains("a") || !device.machine.contains("b")) throw new IllegalArgumentException("iot.error.selection_area_first");
            // Names without the .litematic extension get it appended; a blank name stays blank, so
            // LitematicCodec.path refuses it. An existing file is never overwritten.
            String file = source.getString("filename").strip(); if (!file.isEmpty() && !file.endsWith(".litematic")) file += ".litematic";
            // The file_exists exception is not an IOException, so it passes through unchanged.
            // Only path resolution errors become the filename error.
            try { if (Files.exists(LitematicCodec.path(player.getServer(), file))) throw new IllegalArgumentException("iot.builder.file_exists"); }
            catch (IOException exception) { throw new IllegalArgumentException("iot.builder.filename"); }
            // Removing the old Export means the corners are read again on the first export tick.
            device.machine.putString("filename", file); EXPORTS.remove(device.id); device.machine.putString("job", "export"); device.machine.putString("state", "saving");
        }
        else if (command.equals("stop")) { if (!device.machine.getString("job").equals("export") && !device.machine.getString("job").isBlank()) device.machine.putString("pausedJob", device.machine.getString("job")); device.machine.putString("job", ""); device.machine.putString("state", "idle"); EXPORTS.remove(device.id); release(device.id); }
        else throw new IllegalArgumentException("iot.error.settings");
        // Every branch that reaches here has changed device.machine, so the store is marked for
        // saving.
        DeviceStore.get(player.getServer()).setDirty();
    }

    /**
     * Leaves job unchanged. tick therefore retries the same step next time, and a later success
     * sets state back to working, so errors such as a missing item clear once the cause is gone.
     */
    private static void fail(DeviceRecord d, String error) { d.machine.putString("state", "error"); d.machine.putString("lastError", error); }

    private static void complete(ServerLevel level, DeviceRecord device) {
        device.machine.putString("job", ""); device.machine.putString("state", "complete"); release(device.id);
        // The owner is notified only while online; an offline owner just sees the complete state
        // later.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(device.owner);
        if (owner != null) { CompoundTag reply = IoTNetwork.message("builderPreviewDone"); reply.putUUID("id", device.id); IoTNetwork.send(owner, reply); }
    }

    public static void tick(ServerLevel level, DeviceRecord device) {
        // Export jobs take a separate path that does not use the schematic document.
        if (device.machine.getString("job").equals("export")) { export(level, device); return; }
        // Any other job value, including blank, means no work, so the pinned chunk is let go.
        if (!Set.of("clearing", "building", "entities").contains(device.machine.getString("job"))) { release(device.id); return; }
        // Runs before the document check, so missing storage is reported even while a file loads.
        if (!MachineStorage.available(level, device)) { fail(device, "iot.builder.no_storage"); return; }
        LitematicCodec.Document doc = document(level, device); if (doc == null) return;
        int[] matrix = device.machine.getIntArray("transform"); BlockPos min = SchematicTransform.minimum(matrix, doc.min(), doc.max());
        int[] inverse = {matrix[0], matrix[3], matrix[6], matrix[1], matrix[4], matrix[7], matrix[2], matrix[5], matrix[8]};
        // source is the schematic's size on each axis, inclusive of both bounds.
        int[] extent = new int[3]; int[] source = {doc.max().getX() - doc.min().getX() + 1, doc.max().getY() - doc.min().getY() + 1, doc.max().getZ() - doc.min().getZ() + 1};
        // The extent is |matrix| × size. For example, a 90° rotation about Y on a 4×3×2 source
        // gives the rows (0,0,±1), (0,1,0), (±1,0,0), and so an extent of 2×3×4.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) extent[row] += Math.abs(matrix[row * 3 + column]) * source[column];
        BlockPos anchor = BlockPos.of(device.machine.getLong("anchor"));
        SimpleContainer inv = MinerRuntime.inventory(level, device);
        // Each of the 27 slots is offered to storage first. Anything still left afterwards halts
        // the job as storage_full, so drops always have room.
        for (int i = 0; i < 27; i++) if (!inv.getItem(i).isEmpty()) MachineStorage.deposit(level, device, inv.getItem(i));
        MinerRuntime.saveInventory(level, device, inv); if (!inv.isEmpty()) { fail(device, "iot.builder.storage_full"); return; }
        if (device.machine.getString("job").equals("clearing")) {
            // Clears the transformed bounding box top-down, one broken block per tick.
            long index = device.machine.getLong("clearCursor"), volume = (long) extent[0] * extent[1] * extent[2];
            // Up to 128 positions are scanned per tick, but the loop returns after breaking one
            // block.
            for (int step = 0; step < 128 && index < volume; step++, index++) {
                BlockPos pos = anchor.offset((int) (index % extent[0]), extent[1] - 1 - (int) (index / ((long) extent[0] * extent[2])), (int) (index / extent[0] % extent[2]));
                BlockPos sourcePos = SchematicTransform.apply(inverse, pos.subtract(anchor).offset(min));
                // Positions inside the box but outside every region are skipped, so world blocks
                // in those gaps survive.
                if (doc.regions().stream().noneMatch(region -> region.contains(sourcePos))) continue;
                // An unloaded chunk returns without saving the cursor, so the position is retried.
                // Reaching the device itself stops the job entirely.
                if (!ready(level, device, pos)) return; if (pos.equals(device.position)) { fail(device, "iot.builder.overlap"); device.machine.putString("job", ""); return; }
                BlockState state = level.getBlockState(pos); if (state.isAir() || state.is(Blocks.LIGHT)) continue;
                // Blocks are broken by the device's fake player holding a netherite pickaxe.
                FakePlayer breaker = MinerRuntime.actor(level, device); breaker.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
                MachineDrops.Result broken = MachineDrops.breakBlock(breaker, pos);
                // A refused break leaves clearCursor where it was, so the same block is retried
                // each tick.
                if (!broken.broken()) { fail(device, "iot.error.protected"); return; }
                // Drops go into the internal inventory; whatever does not fit is dropped at the
                // broken block.
                for (ItemStack stack : broken.drops()) { ItemStack rest = inv.addItem(stack.copy()); if (!rest.isEmpty()) Block.popResource(level, pos, rest); }
                device.machine.putLong("clearCursor", index + 1); MinerRuntime.saveInventory(level, device, inv); return;
            }
            // Saves the cursor after a scan that broke nothing. Once the whole volume is passed,
            // the job switches to building.
            device.machine.putLong("clearCursor", index); if (index >= volume) device.machine.putString("job", "building"); return;
        }
        // buildCursor is stored as a long but used as an int index into the sorted cell list.
        List<LitematicCodec.Cell> cells = transformed(level, device); int index = (int) device.machine.getLong("buildCursor");
        if (index >= cells.size()) {
            // After the last cell, the job becomes entities; tick placement follows once every
            // entity is done.
            device.machine.putString("job", "entities"); int entityIndex = device.machine.getInt("entityCursor");
            List<CompoundTag> entities = ENTITIES.computeIfAbsent(device.id, ignored -> LitematicCodec.entities(doc));
            if (entityIndex >= entities.size()) {
                List<SchematicTicks.Update> pending = TICKS.computeIfAbsent(device.id, ignored -> SchematicTicks.read(doc));
                int cursor = device.machine.getInt("tickCursor");
                for (int step = 0; step < 128 && cursor < pending.size(); step++, cursor++) {
                    // anchor − min is the same offset transformed() applies, so tick positions
                    // line up with placed blocks.
                    SchematicTicks.Update update = pending.get(cursor); BlockPos offset = anchor.subtract(min);
                    BlockPos pos = SchematicTransform.apply(matrix, update.pos()).offset(offset);
                    // The cursor is saved before returning, so updates already scheduled this tick
                    // are not scheduled again.
                    if (!ready(level, device, pos)) { device.machine.putInt("tickCursor", cursor); return; }
                    SchematicTicks.schedule(level, update, matrix, offset);
                }
                // The build completes only when every pending update has been scheduled.
                device.machine.putInt("tickCursor", cursor); if (cursor >= pending.size()) complete(level, device); return;
            }
            // Places one entity per tick. On failure the cursor stays, so the same entity is
            // retried.
            try { SchematicEntities.place(level, device, doc, entities.get(entityIndex)); device.machine.putInt("entityCursor", entityIndex + 1); device.machine.putString("state", "working"); device.machine.remove("lastError"); }
            catch (IllegalArgumentException exception) { fail(device, exception.getMessage()); }
            return;
        }
        // Places at most one block per tick.
        LitematicCodec.Cell cell = cells.get(index); BlockPos pos = cell.pos(); if (!ready(level, device, pos)) return;
        // A position that already matches costs nothing and just advances the cursor.
        BlockState state = cell.state(); if (level.getBlockState(pos).equals(state)) { device.machine.putLong("buildCursor", index + 1); return; }
        // Clearing has already run, so anything not replaceable here appeared afterwards; the
        // build stops on it.
        if (!level.getBlockState(pos).canBeReplaced()) { fail(device, "iot.builder.obstructed"); return; }
        // An upper door half needs the matching lower half already present below; the bottom-up
        // sort normally places that first.
        if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            if (!level.getBlockState(pos.below()).equals(state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER))) { fail(device, "iot.builder.incomplete_structure"); return; }
            if (!MinerRuntime.allowed(level, device, pos.below())) { fail(device, "iot.error.protected"); return; }
        }
        if (state.getBlock() instanceof BedBlock) {
            boolean head = state.getValue(BedBlock.PART) == BedPart.HEAD; Direction facing = state.getValue(BedBlock.FACING);
            BlockPos peer = pos.relative(head ? facing.getOpposite() : facing);
            // A bed counts as protected if either half is protected. When FTB Chunks is loaded,
            // its claim rules are checked for both halves as well.
            if (!MinerRuntime.allowed(level, device, pos) || !MinerRuntime.allowed(level, device, peer) || ModList.get().isLoaded("ftbchunks") && (FtbChunkInteractions.editDenied(MinerRuntime.actor(level, device), pos) || FtbChunkInteractions.editDenied(MinerRuntime.actor(level, device), peer))) { fail(device, "iot.error.protected"); return; }
            // A head needs its foot already placed; the sort puts heads after feet on the same
            // layer.
            if (head && !level.getBlockState(peer).equals(state.setValue(BedBlock.PART, BedPart.FOOT))) { fail(device, "iot.builder.incomplete_structure"); return; }
        }
        // Secondary workbench parts and secondary candles likewise need their primary block
        // present and allowed.
        if (ChippedWorkbenchMaterials.secondary(state)) {
            if (!ChippedWorkbenchMaterials.primaryPresent(level, pos, state)) { fail(device, "iot.builder.incomplete_structure"); return; }
            if (!MinerRuntime.allowed(level, device, ChippedWorkbenchMaterials.primaryPosition(state, pos))) { fail(device, "iot.error.protected"); return; }
        }
        if (BumblezoneCandleMaterials.secondary(state)) {
            if (!BumblezoneCandleMaterials.primaryPresent(level, pos)) { fail(device, "iot.builder.incomplete_structure"); return; }
            if (!MinerRuntime.allowed(level, device, pos.below())) { fail(device, "iot.error.protected"); return; }
        }
        // A cost of zero places the block for free. The air item with a positive count marks a
        // block that has no way to be paid for.
        SchematicStateMaterials.Cost stateCost = SchematicStateMaterials.cost(state); Item item = stateCost.item(); int count = stateCost.count();
        if (item == Items.AIR && count > 0) { fail(device, "iot.builder.unsupported: " + BuiltInRegistries.BLOCK.getKey(state.getBlock())); return; }
        // takeBase removes the payment from storage. An empty result means the items were not
        // available.
        ItemStack paid = count == 0 ? ItemStack.EMPTY : NbtMaterials.takeBase(level, device, state, cell.tile(), item, count);
        if (count > 0 && paid.isEmpty()) { fail(device, "iot.builder.missing_item: " + BuiltInRegistries.ITEM.getKey(item)); return; }
        if (!cell.tile().isEmpty() && state.getBlock() instanceof EntityBlock factory) {
            // Block entities that only operators may load NBT into are refused unless the fake
            // player has permission level 2. The payment is refunded first.
            BlockEntity blockEntity = factory.newBlockEntity(pos, state); if (blockEntity != null && blockEntity.onlyOpCanSetNbt() && !MinerRuntime.actor(level, device).hasPermissions(2)) { NbtMaterials.refund(level, device, List.of(paid)); fail(device, "iot.error.protected"); return; }
        }
        NbtMaterials.BlockData materials; NbtMaterials.BlockPayment contents;
        // Preparing the block data and taking its contents both throw on failure; each path
        // refunds the base payment before failing.
        try { NbtMaterials.BlockData prepared = NbtMaterials.prepareBlock(level, state, cell.tile(), paid); materials = prepared.withExtras(stateCost.extras(), stateCost.extraRule()); contents = NbtMaterials.beginBlock(level, device, materials); }
        catch (IllegalArgumentException exception) { NbtMaterials.refund(level, device, List.of(paid)); fail(device, exception.getMessage()); return; }
        if (contents == null) { NbtMaterials.refund(level, device, List.of(paid)); fail(device, "iot.builder.missing_contents"); return; }
        // Both the payment and the placement are closed on every exit. placement.commit() is
        // reached only after the state and block-entity checks pass, and any runtime exception
        // refunds the base payment and logs the position.
        try (NbtMaterials.BlockPayment payment = contents) {
            try (MachinePlacement.Placement placement = MachinePlacement.begin(level, device, pos, state, paid)) {
                if (placement == null) { NbtMaterials.refund(level, device, List.of(paid)); fail(device, "iot.error.protected"); return; }
                // The placed state must match exactly unless the placement reports a native
                // conversion, and a cell with tile data must end up with a block entity.
                if (!level.getBlockState(pos).equals(state) && !placement.nativeConversion() || !cell.tile().isEmpty() && level.getBlockEntity(pos) == null) throw new IllegalArgumentException("iot.builder.unsupported");
                // Saved tile data is rewritten to the target coordinates, and its loot-table keys
                // are removed before it is loaded into the new block entity and sent to clients.
                if (!cell.tile().isEmpty() && level.getBlockEntity(pos) != null) { CompoundTag tile = materials.tile().copy(); tile.putInt("x", pos.getX()); tile.putInt("y", pos.getY()); tile.putInt("z", pos.getZ()); tile.remove("LootTable"); tile.remove("LootTableSeed"); level.getBlockEntity(pos).loadWithComponents(tile, level.registryAccess()); level.getBlockEntity(pos).setChanged(); level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL); }
                NbtMaterials.finishBlock(level, device, pos); placement.commit();
            } catch (RuntimeException exception) {
                NbtMaterials.refund(level, device, List.of(paid)); fail(device, "iot.builder.unsupported"); LogUtils.getLogger().warn("Builder {} rolled back failed placement at {}", device.id, pos, exception); return;
            }
            // Items the cost gives back, together with those released by the contents payment, go
            // to storage first, then the inventory, and are otherwise dropped at the device.
            ArrayList<ItemStack> returns = new ArrayList<>(stateCost.returns()); returns.addAll(contents.commit());
            for (ItemStack returned : returns) { ItemStack remainder = returned.copy(); MachineStorage.deposit(level, device, remainder); if (!remainder.isEmpty()) { ItemStack rest = inv.addItem(remainder); if (!rest.isEmpty()) Block.popResource(level, device.position, rest); } }
            // Only a successful placement advances the cursor and clears the previous error.
            MinerRuntime.saveInventory(level, device, inv); device.machine.putLong("buildCursor", index + 1); device.machine.putString("state", "working"); device.machine.remove("lastError");
            // Neighbour updates for a whole layer are sent once its last block is placed.
            if (index + 1 == cells.size() || cells.get(index + 1).pos().getY() != pos.getY()) for (int i = index; i >= 0 && cells.get(i).pos().getY() == pos.getY(); i--) level.updateNeighborsAt(cells.get(i).pos(), cells.get(i).state().getBlock());
        }
    }

    private static void export(ServerLevel level, DeviceRecord device) {
        // The Export is created on the first tick, snapshotting the a and b corners at that
        // moment.
        Export job = EXPORTS.computeIfAbsent(device.id, ignored -> new Export(device)); long volume = (long) job.size.getX() * job.size.getY() * job.size.getZ();
        // Selections larger than 32,000,000 blocks are refused before any capture work.
        if (volume > 32_000_000L) { fail(device, "iot.builder.size"); device.machine.putString("job", ""); return; }
        // Once the file write has been started, later ticks only poll it until it finishes.
        if (job.writing != null) {
            if (!job.writing.isDone()) return;
            try { job.writing.join(); device.machine.putString("state", "saved"); device.machine.putString("job", ""); EXPORTS.remove(device.id); release(device.id); }
            catch (Exception exception) { fail(device, "iot.builder.file_error"); device.machine.putString("job", ""); }
            return;
        }
        // Each tick is capped at 512 positions or about 2 ms, whichever comes first.
        long deadline = System.nanoTime() + 2_000_000L;
        for (int step = 0; step < 512 && job.cursor < volume && System.nanoTime() < deadline; step++, job.cursor++) {
            // Walks x fastest, then z, then y upward from the bottom layer, the opposite vertical
            // order to clearing.
            BlockPos relative = new BlockPos((int) (job.cursor % job.size.getX()), (int) (job.cursor / ((long) job.size.getX() * job.size.getZ())), (int) (job.cursor / job.size.getX() % job.size.getZ()));
            // Returning before the increment leaves the cursor on this position, so it is captured
            // once its chunk loads.
            BlockPos pos = job.min.offset(relative); if (!ready(level, device, pos)) return;
            // Every position is passed to the capture, but only non-air blocks are stored as
            // cells, with their full block-entity data or an empty tag.
            job.capture.capture(level, job.min, job.size, pos); BlockState state = level.getBlockState(pos);
            if (!state.isAir()) { BlockEntity tile = level.getBlockEntity(pos); job.cells.add(new LitematicCodec.Cell(relative, state, tile == null ? new CompoundTag() : tile.saveWithFullMetadata(level.registryAccess()))); }
        }
        // Progress counters for display, updated on every scan tick.
        device.machine.putLong("exported", job.cursor); device.machine.putLong("exportTotal", volume);
        if (job.cursor >= volume) {
            CompoundTag root = LitematicCodec.encode(device.machine.getString("filename"), device.ownerName, job.size, job.cells, job.capture.entities);
            // Pending block and fluid ticks gathered during capture are added to the single region
            // named Main.
            root.getCompound("Regions").getCompound("Main").put("PendingBlockTicks", job.capture.blocks); root.getCompound("Regions").getCompound("Main").put("PendingFluidTicks", job.capture.fluids);
            // This exception is thrown out of tick rather than recorded as the job's error.
            Path output; try { output = LitematicCodec.path(level.getServer(), device.machine.getString("filename")); } catch (Exception exception) { throw new IllegalArgumentException("iot.builder.filename", exception); }
            // The file is written on the background executor; the next ticks poll its future
            // above.
            job.writing = CompletableFuture.runAsync(() -> { try { LitematicCodec.write(output, root); } catch (Exception exception) { throw new CompletionException(exception); } }, Util.backgroundExecutor());
        }
    }

    public static void describe(ServerLevel level, DeviceRecord device, CompoundTag reply, CompoundTag request) {
        // Every device type gets the file list; only builders also receive a preview page.
        ListTag files = new ListTag(); for (String file : LitematicCodec.files(level.getServer())) files.add(StringTag.valueOf(file)); reply.put("schemas", files);
        if (!device.type.equals("builder")) return;
        List<LitematicCodec.Cell> cells = transformed(level, device); ListTag page = new ListTag();
        // The offset is clamped into [0, size], so an out-of-range request returns an empty page
        // rather than failing.
        int offset = Math.clamp(request.getInt("previewOffset"), 0, cells.size());
        // Returns at most 512 cells per page, each with its packed position and serialised block
        // state.
        for (int i = offset; i < Math.min(cells.size(), offset + 512); i++) { LitematicCodec.Cell cell = cells.get(i); CompoundTag entry = new CompoundTag(); entry.putLong("pos", cell.pos().asLong()); entry.put("state", NbtUtils.writeBlockState(cell.state())); page.add(entry); }
        // Echoing previewEpoch lets the client discard pages fetched before a transform or reload.
        reply.put("preview", page); reply.putInt("previewOffset", offset); reply.putInt("previewTotal", cells.size()); reply.putLong("previewEpoch", device.machine.getLong("previewEpoch"));
    }

    /**
     * Holds the capture in progress for one architect table: the box, the captured cells, the scan
     * cursor and the write future.
     */
    @DiagnosticsInstrumented
    private static final class Export {
        final BlockPos min, size; final List<LitematicCodec.Cell> cells = new ArrayList<>(); final SchematicWorldCapture capture = new SchematicWorldCapture(); long cursor; CompletableFuture<Void> writing;
        Export(DeviceRecord device) {
            // The box is normalised from the two corners. For example, a (5,70,−3) and b (2,64,1)
            // give min (2,64,−3) and size (4,7,5).
            BlockPos first = BlockPos.of(device.machine.getLong("a")), second = BlockPos.of(device.machine.getLong("b"));
            min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
            size = new BlockPos(Math.abs(first.getX() - second.getX()) + 1, Math.abs(first.getY() - second.getY()) + 1, Math.abs(first.getZ() - second.getZ()) + 1);
        }
    }
    /**
     * The filename a document read was started for, paired with its future.
     */
    @DiagnosticsInstrumented
    private record Loaded(String file, CompletableFuture<LitematicCodec.Document> future) {}
    /**
     * The level and chunk where a device's loading ticket is currently held.
     */
    @DiagnosticsInstrumented
    private record Pin(ServerLevel level, ChunkPos chunk) {}
}
