/*
 * Keeps one saved mining job per central device: it scans a block box section by section, splits
 * the work blocks it finds into one sector per miner, and then gives each miner its next block to
 * mine. begin records the job and keeps its anchor chunks loaded. analyze is called again and
 * again with a deadline: it first scans 16x16x16 sections into bit masks, then runs a split that
 * can pause and resume, and returns null until the sectors are ready. dispatched marks the job as
 * working and drops the chunk tickets; after that, target and advance walk each miner's sector
 * using cursor state kept in the miner's own machine tag. Job masks and counters are saved with
 * the world, but chunk pins, assigned sectors and any split in progress are not.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

@DiagnosticsInstrumented
public final class CountedMiningPlan extends SavedData {
    /**
     * Tickets are keyed by the central's UUID, so each central's tickets stay apart from the
     * others and can be removed on their own.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("iot_analysis", UUID::compareTo);
    /**
     * Insertion order is kept, so save writes jobs in the order begin created them.
     */
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    /**
     * Anchor chunks ticketed at radius 0 for each central; these are not saved, so they are empty
     * after a load.
     */
    private final Map<UUID, Set<ChunkPos>> pins = new HashMap<>();
    /**
     * The single chunk ticketed at radius 1 for the section that analyze is currently scanning; it
     * is moved as the scan crosses chunks.
     */
    private final Map<UUID, ChunkPos> scanPins = new HashMap<>();

    /**
     * The plan always lives in the overworld's data storage, whichever level the devices are in;
     * load runs when saved data exists, otherwise a new empty plan is made.
     */
    public static CountedMiningPlan get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CountedMiningPlan::new, CountedMiningPlan::load), "mobilenetworksiot_mining_plans");
    }

    public void begin(ServerLevel level, DeviceRecord central, BlockPos a, BlockPos b, BlockPos chest, List<DeviceRecord> miners) {
        // Cancelling first matters: pinAnchors returns early when the central already has pins, so
        // without this the new anchors would never be ticketed.
        cancel(level, central.id);
        // Sorts the two corners into an inclusive min/max box, so callers may pass them in any
        // order.
        var area = new Sector(new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())), 0);
        var job = new Job(area, miners.size());
        job.anchors.add(central.position);
        job.anchors.add(chest);
        for (var miner : miners) job.anchors.add(miner.position);
        jobs.put(central.id, job);
        pinAnchors(level, central.id, job);
        setDirty();
    }

    private void pinAnchors(ServerLevel level, UUID central, Job job) {
        if (pins.containsKey(central)) return;
        var chunks = new HashSet<ChunkPos>();
        for (var position : job.anchors) chunks.add(new ChunkPos(position));
        for (var chunk : chunks) level.getChunkSource().addRegionTicket(TICKET, chunk, 0, central);
        pins.put(central, chunks);
    }

    private void releasePins(ServerLevel level, UUID central) {
        var chunks = pins.remove(central);
        if (chunks != null) for (var chunk : chunks) level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, central);
        var scan = scanPins.remove(central);
        if (scan != null) level.getChunkSource().removeRegionTicket(TICKET, scan, 1, central);
    }

    /**
     * With no level there is no chunk source to remove tickets from, so the records are only
     * forgotten.
     */
    public void cancel(ServerLevel level, UUID central) {
        jobs.remove(central);
        if (level != null) releasePins(level, central);
        else { pins.remove(central); scanPins.remove(central); }
        setDirty();
    }

    public boolean exists(UUID central) { return jobs.containsKey(central); }

    /**
     * Counts the positions inside the area that have been examined so far; it is 0 for an unknown
     * central.
     */
    public long scanned(UUID central) {
        var job = jobs.get(central);
        return job == null ? 0 : job.scanned;
    }

    /**
     * Counts the work blocks found so far; it is 0 for an unknown central.
     */
    public long blocks(UUID central) {
        var job = jobs.get(central);
        return job == null ? 0 : job.blocks;
    }

    /** Advances the analysis until the deadline. Returns null while incomplete, otherwise the sectors to assign. */
    public List<Sector> analyze(ServerLevel level, UUID central, long deadlineNanos) {
        var job = jobs.get(central);
        if (job == null) throw new IllegalStateException("Missing mining analysis");
        // Pins are not saved, so after a world reload this puts the anchor tickets back; for a job
        // that is already pinned it does nothing.
        pinAnchors(level, central, job);
        // Scans at most 8 sections per call, and fewer if the deadline passes first; job.cursor is
        // the index of the next section to scan.
        for (int budget = 8; job.cursor < job.sectionsTotal() && budget-- > 0; ) {
            var section = job.section(job.cursor);
            var chunk = new ChunkPos(section);
            var previous = scanPins.get(central);
            if (!chunk.equals(previous)) {
                // Every removal passes the same radius the ticket was added with (1 for the scan
                // chunk, 0 for anchors).
                if (previous != null) level.getChunkSource().removeRegionTicket(TICKET, previous, 1, central);
                level.getChunkSource().addRegionTicket(TICKET, chunk, 1, central);
                scanPins.put(central, chunk);
            }
            var loaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
            // The chunk is not loaded yet, so the cursor stays put and a later call tries this
            // same section again.
            if (loaded == null) return null;
            var bits = new BitSet(4096);
            var position = new BlockPos.MutableBlockPos();
            // Clips the section to the area; for example, an area from x 5 to 20 over the section
            // at x 0 gives minX 5 and maxX 15.
            int minX = Math.max(section.getX(), job.area.a.getX()), maxX = Math.min(section.getX() + 15, job.area.b.getX());
            int minY = Math.max(section.getY(), job.area.a.getY()), maxY = Math.min(section.getY() + 15, job.area.b.getY());
            int minZ = Math.max(section.getZ(), job.area.a.getZ()), maxZ = Math.min(section.getZ() + 15, job.area.b.getZ());
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    for (int x = minX; x <= maxX; x++) {
                        position.set(x, y, z);
                        var state = loaded.getBlockState(position);
                        // The bit index uses the same y, z, x layout that Mask.position decodes.
                        if (MinerRuntime.workBlock(level, position, state))
                            bits.set((y - section.getY()) * 256 + (z - section.getZ()) * 16 + x - section.getX());
                    }
            int blocks = bits.cardinality();
            // Sections with no work blocks are not stored. A completely filled section keeps no
            // bitset and is marked full; this can only happen when the whole section lies inside
            // the area.
            if (blocks > 0) job.sections.put(job.cursor, new Mask(section, blocks == 4096 ? null : bits, blocks == 4096));
            job.blocks += blocks;
            // Adds the clipped volume, so 11 x 16 x 16 columns add 2816.
            job.scanned += (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            job.cursor++;
            setDirty();
            if (System.nanoTime() >= deadlineNanos) return null;
        }
        // Reached when the 8-section budget ran out before the scan finished.
        if (job.cursor < job.sectionsTotal()) return null;
        var scan = scanPins.remove(central);
        if (scan != null) level.getChunkSource().removeRegionTicket(TICKET, scan, 1, central);
        // An empty list means the scan finished and found nothing, unlike null, which means the
        // work is not finished.
        if (job.blocks == 0) return List.of();
        // A null pending means the split has not started, for example because the split state is
        // lost on reload. Clearing sectors makes the result hold only this run's output.
        if (job.pending == null) {
            job.pending = new ArrayDeque<>();
            job.sectors.clear();
            // Never plans more workers than blocks, so every sector gets at least one block; for
            // example, 5 miners and 3 blocks give a root with 3 workers.
            job.pending.add(new Node(new Sector(job.area.a, job.area.b, job.blocks), (int) Math.min(job.workers, job.blocks)));
        }
        while (true) {
            if (job.pending.isEmpty() && job.node == null) return List.copyOf(job.sectors);
            if (job.node == null) {
                job.node = job.pending.removeFirst();
                // Each node walks all masks again from the start, and histogram clips them to the
                // node's bounds.
                job.iterator = job.sections.values().iterator();
                // One coordinate-to-count map each for x, y and z.
                job.histogram = List.of(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
            }
            while (job.iterator.hasNext()) {
                histogram(job.iterator.next(), job.node.bounds, job.histogram);
                // Pausing here keeps the iterator and the partial histogram, so the next call
                // continues the same node.
                if (System.nanoTime() >= deadlineNanos) return null;
            }
            // split pushes any child nodes to the front of pending, so the tree is handled depth
            // first, left child first.
            split(job);
            job.node = null;
            setDirty();
            if (System.nanoTime() >= deadlineNanos) return null;
        }
    }

    /**
     * Adds the mask's blocks that lie inside area to the per-axis counts, and returns early when
     * the mask's cube and the area do not overlap.
     */
    private static void histogram(Mask mask, Sector area, List<TreeMap<Integer, Long>> histogram) {
        int[] minimum = {Math.max(mask.origin.getX(), area.a.getX()), Math.max(mask.origin.getY(), area.a.getY()), Math.max(mask.origin.getZ(), area.a.getZ())};
        int[] maximum = {Math.min(mask.origin.getX() + 15, area.b.getX()), Math.min(mask.origin.getY() + 15, area.b.getY()), Math.min(mask.origin.getZ() + 15, area.b.getZ())};
        for (int i = 0; i < 3; i++) if (minimum[i] > maximum[i]) return;
        // A full mask needs no bit walk: each coordinate on an axis gets the product of the other
        // two clipped extents, so a section clipped to 16x16x4 in z adds 64 to every x value.
        if (mask.full) {
            for (int axis = 0; axis < 3; axis++) {
                long count = 1;
                for (int other = 0; other < 3; other++) if (other != axis) count *= maximum[other] - minimum[other] + 1;
                for (int coordinate = minimum[axis]; coordinate <= maximum[axis]; coordinate++) histogram.get(axis).merge(coordinate, count, Long::sum);
            }
            return;
        }
        for (int bit = mask.next(0); bit >= 0; bit = mask.next(bit + 1)) {
            var position = mask.position(bit);
            if (!area.contains(position)) continue;
            histogram.get(0).merge(position.getX(), 1L, Long::sum);
            histogram.get(1).merge(position.getY(), 1L, Long::sum);
            histogram.get(2).merge(position.getZ(), 1L, Long::sum);
        }
    }

    /**
     * Finds the tightest box around the counted blocks. One worker takes that box whole; otherwise
     * the node is cut on one axis so that both sides have the most even blocks per worker.
     */
    private static void split(Job job) {
        var node = job.node;
        var histogram = job.histogram;
        var minimum = new BlockPos(histogram.get(0).firstKey(), histogram.get(1).firstKey(), histogram.get(2).firstKey());
        var maximum = new BlockPos(histogram.get(0).lastKey(), histogram.get(1).lastKey(), histogram.get(2).lastKey());
        // Every node has at least as many blocks as workers, because the clamp below keeps this
        // true for both children.
        if (node.workers == 1) {
            job.sectors.add(new Sector(minimum, maximum, node.bounds.blocks));
            return;
        }
        Cut best = null;
        for (int axis = 0; axis < 3; axis++) {
            long before = 0;
            int spread = histogram.get(axis).lastKey() - histogram.get(axis).firstKey();
            for (var entry : histogram.get(axis).entrySet()) {
                // before counts the blocks at or below this coordinate; after counts the rest, and
                // cutting at the last coordinate is skipped because it would leave one side empty.
                before += entry.getValue();
                long after = node.bounds.blocks - before;
                if (after == 0) continue;
                // Both bounds keep each side given between 1 and its own block count in workers.
                int minWorkers = (int) Math.max(1, node.workers - Math.min(node.workers - 1L, after));
                int maxWorkers = (int) Math.min(node.workers - 1L, before);
                // Example with 3 workers and 6 blocks spread 2, 2, 2 along x: the cut at x=0 has
                // before 2 and after 4, and rounding gives 1 worker. The error is |2/1 - 4/2| = 0.
                int allocated = Math.clamp((int) Math.round(node.workers * (double) before / node.bounds.blocks), minWorkers, maxWorkers);
                double error = Math.abs((double) before / allocated - (double) after / (node.workers - allocated));
                // Ties within 1e-9 go to the axis whose counted blocks span fewer coordinates;
                // among equal candidates the first one found is kept.
                if (best == null || error < best.error - 1.0E-9 || Math.abs(error - best.error) < 1.0E-9 && spread < best.spread)
                    best = new Cut(axis, entry.getKey(), allocated, before, error, spread);
            }
        }
        // best stays null only when every axis has a single coordinate, that is, when all counted
        // blocks share one position.
        if (best == null) throw new IllegalStateException("Cannot split distinct solid blocks");
        int[] a = {minimum.getX(), minimum.getY(), minimum.getZ()}, b = {maximum.getX(), maximum.getY(), maximum.getZ()};
        var leftMaximum = b.clone();
        leftMaximum[best.axis] = best.coordinate;
        var rightMinimum = a.clone();
        rightMinimum[best.axis] = best.coordinate + 1;
        // The right child is pushed first, so the left child sits at the front and is split next.
        job.pending.addFirst(new Node(new Sector(new BlockPos(rightMinimum[0], rightMinimum[1], rightMinimum[2]), maximum, node.bounds.blocks - best.leftBlocks), node.workers - best.leftWorkers));
        job.pending.addFirst(new Node(new Sector(minimum, new BlockPos(leftMaximum[0], leftMaximum[1], leftMaximum[2]), best.leftBlocks), best.leftWorkers));
    }

    /**
     * Ends the planning phase: it drops the transient split state and releases both the anchor
     * tickets and the scan ticket.
     */
    public void dispatched(ServerLevel level, UUID central) {
        var job = jobs.get(central);
        job.working = true;
        job.pending = null;
        job.node = null;
        job.histogram = null;
        job.iterator = null;
        releasePins(level, central);
        setDirty();
    }

    /**
     * Returns the miner's next block to mine, or null. Progress lives in the miner's machine tag:
     * the current section key, the visited bits, the next bit to try, the sections done and the
     * pending target.
     */
    public BlockPos target(ServerLevel level, DeviceRecord miner) {
        var machine = miner.machine;
        var job = jobs.get(machine.getUUID("central"));
        // A missing or unfinished job puts the miner into an exhausted error state with no job.
        if (job == null || !job.working) { machine.putBoolean("workExhausted", true); machine.putString("state", "error"); machine.putString("job", ""); return null; }
        if (!machine.getBoolean("workSectionRouting")) {
            // The first time a miner routes, every section key below its stored workSection is
            // recorded as done; a stored section that no longer exists is reset to -1.
            machine.putLongArray("workSectionsDone", job.sections.headMap(machine.getLong("workSection"), false).keySet().stream().mapToLong(Long::longValue).toArray());
            if (!job.sections.containsKey(machine.getLong("workSection"))) machine.putLong("workSection", -1);
            machine.putBoolean("workSectionRouting", true);
        }
        if (machine.contains("target")) {
            var target = BlockPos.of(machine.getLong("target"));
            // The old target is kept while its chunk is unloaded or it is still a work block. Once
            // it is gone, or it is the miner's own position, advance marks it visited.
            if (!target.equals(miner.position) && (!level.hasChunkAt(target) || MinerRuntime.workBlock(level, target, level.getBlockState(target)))) return target;
            advance(miner); machine.remove("target");
        }
        var assigned = new Sector(BlockPos.of(machine.getLong("a")), BlockPos.of(machine.getLong("b")), 0);
        // The budget limits how many bit steps one call may take; when it runs out without a
        // target, null is returned and the visited bits let the next call resume.
        for (int budget = 4096; budget > 0; ) {
            var section = job.sections.floorEntry(machine.getLong("workSection"));
            if (machine.getLong("workSection") < 0 || section == null || section.getKey() != machine.getLong("workSection")) {
                var done = new HashSet<Long>(); for (long value : machine.getLongArray("workSectionsDone")) done.add(value);
                // The overlaps filter comes before the distance comparison because sectionDistance
                // clamps to the section's part of the assigned box, and that part must not be
                // empty.
                section = job.sections.entrySet().stream().filter(candidate -> !done.contains(candidate.getKey())).filter(candidate -> overlaps(candidate.getValue().origin, assigned))
                        .min(Comparator.comparingLong(candidate -> sectionDistance(miner.position, candidate.getValue().origin, assigned))).orElse(null);
            }
            if (section == null) { machine.putBoolean("workExhausted", true); return null; }
            if (section.getKey() != machine.getLong("workSection")) { machine.putLong("workSection", section.getKey()); machine.putInt("workBit", 0); machine.remove("workVisited"); }
            var mask = section.getValue();
            var visited = BitSet.valueOf(machine.getLongArray("workVisited"));
            int bit = mask.next(machine.getInt("workBit"));
            // A stored section that does not touch the assigned box is finished straight away.
            if (mask.origin.getX() > assigned.b.getX() || mask.origin.getX() + 15 < assigned.a.getX()
                    || mask.origin.getY() > assigned.b.getY() || mask.origin.getY() + 15 < assigned.a.getY()
                    || mask.origin.getZ() > assigned.b.getZ() || mask.origin.getZ() + 15 < assigned.a.getZ()) { finishSection(machine, section.getKey()); budget--; continue; }
            BlockPos nearestLoaded = null, nearestUnloaded = null; int nearestBit = -1, unloadedBit = -1;
            while (bit >= 0 && budget-- > 0) {
                var candidate = mask.position(bit);
                if (visited.get(bit)) { bit = mask.next(bit + 1); continue; }
                // Bits outside the sector, at the miner's position, or loaded and no longer work
                // blocks are marked visited. The cursor counts only those inside the sector.
                if (!assigned.contains(candidate) || candidate.equals(miner.position) || level.hasChunkAt(candidate) && !MinerRuntime.workBlock(level, candidate, level.getBlockState(candidate))) {
                    visited.set(bit); if (assigned.contains(candidate)) machine.putLong("cursor", machine.getLong("cursor") + 1);
                    bit = mask.next(bit + 1); continue;
                }
                // Loaded candidates are ranked by movement cost and unloaded ones by Manhattan
                // distance; a loaded block always wins over an unloaded one.
                if (level.hasChunkAt(candidate)) { if (nearestLoaded == null || MinerRuntime.miningMovementCost(level, miner, candidate) < MinerRuntime.miningMovementCost(level, miner, nearestLoaded)) { nearestLoaded = candidate; nearestBit = bit; } }
                else if (nearestUnloaded == null || candidate.distManhattan(miner.position) < nearestUnloaded.distManhattan(miner.position)) { nearestUnloaded = candidate; unloadedBit = bit; }
                bit = mask.next(bit + 1);
            }
            // workBit moves up to the lowest unvisited bit from its old value.
            machine.putLongArray("workVisited", visited.toLongArray()); machine.putInt("workBit", visited.nextClearBit(machine.getInt("workBit")));
            var target = nearestLoaded != null ? nearestLoaded : nearestUnloaded;
            if (target != null) { machine.putLong("workTargetSection", section.getKey()); machine.putInt("workTargetBit", nearestLoaded != null ? nearestBit : unloadedBit); machine.putLong("target", target.asLong()); return target; }
            // bit is negative only when the whole section was walked with nothing left to mine.
            if (bit < 0) finishSection(machine, section.getKey());
        }
        return null;
    }

    /**
     * Marks the current target bit visited (or workBit when no target bit is stored), counts one
     * more block and clears the target keys, so target picks a new block next time.
     */
    public static void advance(DeviceRecord miner) {
        var visited = BitSet.valueOf(miner.machine.getLongArray("workVisited")); int bit = miner.machine.contains("workTargetBit") ? miner.machine.getInt("workTargetBit") : miner.machine.getInt("workBit");
        visited.set(bit); miner.machine.putLongArray("workVisited", visited.toLongArray()); miner.machine.putInt("workBit", visited.nextClearBit(miner.machine.getInt("workBit")));
        miner.machine.putLong("cursor", miner.machine.getLong("cursor") + 1); miner.machine.remove("target"); miner.machine.remove("workTargetBit"); miner.machine.remove("workTargetSection");
    }

    private static boolean overlaps(BlockPos origin, Sector area) {
        return origin.getX() <= area.b.getX() && origin.getX() + 15 >= area.a.getX() && origin.getY() <= area.b.getY() && origin.getY() + 15 >= area.a.getY() && origin.getZ() <= area.b.getZ() && origin.getZ() + 15 >= area.a.getZ();
    }

    /**
     * Gives the Manhattan distance from the actor to the nearest point of the section's part of
     * the area.
     */
    private static long sectionDistance(BlockPos actor, BlockPos origin, Sector area) {
        var nearest = new BlockPos(
                Math.clamp(actor.getX(), Math.max(origin.getX(), area.a.getX()), Math.min(origin.getX() + 15, area.b.getX())),
                Math.clamp(actor.getY(), Math.max(origin.getY(), area.a.getY()), Math.min(origin.getY() + 15, area.b.getY())),
                Math.clamp(actor.getZ(), Math.max(origin.getZ(), area.a.getZ()), Math.min(origin.getZ() + 15, area.b.getZ())));
        return actor.distManhattan(nearest);
    }

    /**
     * Adds the section to the done list and resets the in-section cursor, so target picks a new
     * nearest section.
     */
    private static void finishSection(CompoundTag machine, long section) {
        var done = machine.getLongArray("workSectionsDone");
        done = Arrays.copyOf(done, done.length + 1); done[done.length - 1] = section; machine.putLongArray("workSectionsDone", done); machine.putLong("workSection", -1); machine.putInt("workBit", 0); machine.remove("workVisited");
    }

    /**
     * Full masks are written without bits. Assigned sectors, pins and split progress are not
     * written, so analyze starts the split again after a load.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var entry : jobs.entrySet()) {
            var job = entry.getValue();
            var row = new CompoundTag();
            row.putUUID("id", entry.getKey()); row.putLong("a", job.area.a.asLong()); row.putLong("b", job.area.b.asLong());
            row.putInt("workers", job.workers); row.putLong("cursor", job.cursor); row.putLong("scanned", job.scanned); row.putLong("blocks", job.blocks); row.putBoolean("working", job.working);
            row.putLongArray("anchors", job.anchors.stream().mapToLong(BlockPos::asLong).toArray());
            var masks = new ListTag();
            for (var section : job.sections.entrySet()) {
                var value = new CompoundTag();
                value.putLong("index", section.getKey()); value.putLong("origin", section.getValue().origin.asLong()); value.putBoolean("full", section.getValue().full);
                if (!section.getValue().full) value.putLongArray("bits", section.getValue().bits.toLongArray());
                masks.add(value);
            }
            row.put("sections", masks); list.add(row);
        }
        tag.put("jobs", list);
        return tag;
    }

    /**
     * The area is rebuilt with 0 blocks; the count that matters is restored in job.blocks.
     */
    public static CountedMiningPlan load(CompoundTag tag, HolderLookup.Provider registries) {
        var plan = new CountedMiningPlan();
        for (var value : tag.getList("jobs", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) value;
            var job = new Job(new Sector(BlockPos.of(row.getLong("a")), BlockPos.of(row.getLong("b")), 0), row.getInt("workers"));
            job.cursor = row.getLong("cursor"); job.scanned = row.getLong("scanned"); job.blocks = row.getLong("blocks"); job.working = row.getBoolean("working");
            for (long anchor : row.getLongArray("anchors")) job.anchors.add(BlockPos.of(anchor));
            for (var masked : row.getList("sections", Tag.TAG_COMPOUND)) {
                var section = (CompoundTag) masked; boolean full = section.getBoolean("full");
                job.sections.put(section.getLong("index"), new Mask(BlockPos.of(section.getLong("origin")), full ? null : BitSet.valueOf(section.getLongArray("bits")), full));
            }
            plan.jobs.put(row.getUUID("id"), job);
        }
        return plan;
    }

    /**
     * An inclusive box from corner a to corner b; blocks is the number of work blocks it holds, or
     * 0 when the box is only used as bounds.
     */
    @DiagnosticsInstrumented
    public record Sector(BlockPos a, BlockPos b, long blocks) {
        public boolean contains(BlockPos p) {
            return p.getX() >= a.getX() && p.getX() <= b.getX() && p.getY() >= a.getY() && p.getY() <= b.getY() && p.getZ() >= a.getZ() && p.getZ() <= b.getZ();
        }
    }

    /**
     * A box still waiting to be split, together with the number of workers it must be divided
     * among.
     */
    @DiagnosticsInstrumented
    private record Node(Sector bounds, int workers) {}

    /**
     * The best cut found so far: the left side ends at coordinate on the given axis, and spread is
     * used to break ties.
     */
    @DiagnosticsInstrumented
    private record Cut(int axis, int coordinate, int leftWorkers, long leftBlocks, double error, int spread) {}

    /**
     * Records which blocks of one 16x16x16 section are work blocks; bits is null when full is set.
     */
    @DiagnosticsInstrumented
    private static final class Mask {
        final BlockPos origin; final BitSet bits; final boolean full;
        Mask(BlockPos origin, BitSet bits, boolean full) { this.origin = origin; this.bits = bits; this.full = full; }
        /**
         * A full mask treats all 4096 bits as set, so next returns from itself until it passes the
         * end.
         */
        int next(int from) { return full ? from < 4096 ? from : -1 : bits.nextSetBit(from); }
        // Bits are laid out as y * 256 + z * 16 + x within the 16x16x16 section.
        BlockPos position(int bit) { return origin.offset(bit & 15, bit >>> 8, bit >>> 4 & 15); }
    }

    /**
     * Holds one central's scan, split and dispatch state; the transient fields hold split progress
     * and are dropped when the job is dispatched.
     */
    @DiagnosticsInstrumented
    private static final class Job {
        final Sector area; final int workers; final TreeMap<Long, Mask> sections = new TreeMap<>(); final List<Sector> sectors = new ArrayList<>(); final List<BlockPos> anchors = new ArrayList<>();
        long cursor, scanned, blocks; boolean working; transient Deque<Node> pending; transient Node node; transient Iterator<Mask> iterator; transient List<TreeMap<Integer, Long>> histogram;
        Job(Sector area, int workers) { this.area = area; this.workers = workers; }
        /**
         * Counts sections per axis with floorDiv, so negative coordinates land in the right
         * section.
         */
        long sectionsTotal() { return (long) (Math.floorDiv(area.b.getX(), 16) - Math.floorDiv(area.a.getX(), 16) + 1) * (Math.floorDiv(area.b.getY(), 16) - Math.floorDiv(area.a.getY(), 16) + 1) * (Math.floorDiv(area.b.getZ(), 16) - Math.floorDiv(area.a.getZ(), 16) + 1); }
        /**
         * Orders sections with y changing fastest, from the top down, then x, then z. For the area
         * (0,0,0) to (31,31,15), index 0 is (0,16,0), index 1 is (0,0,0) and index 2 is (16,16,0).
         */
        BlockPos section(long index) {
            int yCount = Math.floorDiv(area.b.getY(), 16) - Math.floorDiv(area.a.getY(), 16) + 1;
            int xCount = Math.floorDiv(area.b.getX(), 16) - Math.floorDiv(area.a.getX(), 16) + 1;
            return new BlockPos((Math.floorDiv(area.a.getX(), 16) + (int) (index / yCount % xCount)) * 16,
                    (Math.floorDiv(area.b.getY(), 16) - (int) (index % yCount)) * 16,
                    (Math.floorDiv(area.a.getZ(), 16) + (int) (index / ((long) yCount * xCount))) * 16);
        }
    }
}
