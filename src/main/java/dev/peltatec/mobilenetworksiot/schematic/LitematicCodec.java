/*
 * Reads, validates and writes Litematica schematic NBT kept in a Schemas folder under the world
 * root. inspect checks a root tag without a level and reports its version, region count, volume
 * and raw block names. read and decode turn a compressed file or tag into a Document: the non-air
 * cells sorted by Y, Z, X, plus per-region and overall bounds, with palettes and tile data
 * data-fixed to the running version. entities later pulls entity tags back out of the Document's
 * source tag. encode builds a single-region version 7 tag from region-relative cells, and write
 * saves it through a temporary file; both directions share the packed palette layout of pack and
 * unpack.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.datafixers.DSL;
import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Strict Litematica reader/writer for Architect Table schematics. */
public final class LitematicCodec {
    /**
     * pos is absolute after decode but must be region-relative, from zero to size minus one, when
     * passed to encode; tile from decode is an empty compound when the block has no block entity.
     */
    public record Cell(BlockPos pos, BlockState state, CompoundTag tile) {}
    /**
     * Inclusive box of one region as computed by decode, with min holding the smallest coordinate
     * on every axis.
     */
    public record Bounds(BlockPos min, BlockPos max) {
        /**
         * Both corners count as inside: for min (8,0,0) and max (10,2,2), the point (10,2,2) is
         * contained and (11,2,2) is not.
         */
        public boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                && p.getY() >= min.getY() && p.getY() <= max.getY()
                && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }
    }
    /**
     * source is a copy of the root after any version 1 conversion, which entities reads again; min
     * and max enclose every region, including air-only space, not just the cells.
     */
    public record Document(CompoundTag source, List<Cell> cells, BlockPos min, BlockPos max, List<Bounds> regions) {}
    /**
     * blocks holds palette names as raw strings, before any data fixing or registry check.
     */
    public record Inspection(int version, int regions, long volume, Set<String> blocks) {}

    /**
     * Checks structure only and resolves no blocks; the first failure throws an IOException whose
     * message is one of the iot.builder keys.
     */
    public static Inspection inspect(CompoundTag root) throws IOException {
        int version = root.getInt("Version");
        // Only versions 1 to 7 pass, here and in decode.
        if (version < 1 || version > 7) throw new IOException("iot.builder.format");
        CompoundTag regions = root.getCompound("Regions");
        TreeSet<String> blocks = new TreeSet<>();
        long total = 0L;
        if (regions.isEmpty()) throw new IOException("iot.builder.format");
        for (String name : regions.getAllKeys()) {
            CompoundTag region = regions.getCompound(name);
            BlockPos size = point(region.getCompound("Size"));
            // The sign of each axis is dropped, so a size of (-3,2,2) counts as 12 blocks; long
            // arithmetic keeps large axes from overflowing before the check below.
            long volume = Math.abs((long) size.getX()) * Math.abs((long) size.getY()) * Math.abs((long) size.getZ());
            total += volume;
            // The limit applies to the running sum across regions, and a zero axis also fails
            // because its volume is 0.
            if (volume <= 0 || total > 32000000L) throw new IOException("iot.builder.size");
            ListTag palette = region.getList("BlockStatePalette", Tag.TAG_COMPOUND);
            if (palette.isEmpty()) throw new IOException("iot.builder.palette");
            // Bits per entry is the width of the largest index, never below 2: a palette of 5
            // gives 32 minus the leading zeros of 4 (29) = 3 bits, and a palette of 1 or 2 gives
            // 2.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            long[] data = region.getLongArray("BlockStates");
            // Rounds up to whole longs: 1000 entries at 3 bits need 3000 bits, and (3000 + 63) /
            // 64 = 47 longs.
            if (data.length < (volume * bits + 63L) / 64L) throw new IOException("iot.builder.format");
            for (Tag value : palette) blocks.add(((CompoundTag) value).getString("Name"));
            // Every packed entry is read, so an index past the palette is rejected before anything
            // is built.
            for (int i = 0; i < volume; i++) if (unpack(data, bits, i) >= palette.size()) throw new IOException("iot.builder.palette");
        }
        return new Inspection(version, regions.size(), total, Set.copyOf(blocks));
    }

    /**
     * Creates the folder when absent and returns its real path, so prefix checks in path compare
     * against a path with links resolved.
     */
    public static Path directory(MinecraftServer server) throws IOException {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("Schemas");
        Files.createDirectories(path);
        return path.toRealPath();
    }

    /**
     * Rejects names that are blank, longer than 128 characters, hold a directory part or "..", or
     * lack the .litematic suffix, then confirms the resolved file stays inside the Schemas folder
     * and is not a symbolic link; the file itself need not exist.
     */
    public static Path path(MinecraftServer server, String filename) throws IOException {
        if (filename.isBlank() || filename.length() > 128
            || !Path.of(filename).getFileName().toString().equals(filename)
            || filename.contains("..") || !filename.endsWith(".litematic"))
            throw new IOException("iot.builder.filename");
        Path root = directory(server);
        Path file = root.resolve(filename).normalize();
        if (!file.startsWith(root) || Files.isSymbolicLink(file)) {
            throw new IOException("iot.builder.filename");
        }
        return file;
    }

    /**
     * Any IOException while listing yields an empty list. Sorting runs before the limit, so the
     * result is the first 2048 names in case-insensitive order.
     */
    public static List<String> files(MinecraftServer server) {
        try (var stream = Files.list(directory(server))) {
            return stream.filter(p -> Files.isRegularFile(p) && !Files.isSymbolicLink(p) && p.toString().endsWith(".litematic"))
                .map(p -> p.getFileName().toString())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(2048)
                .toList();
        } catch (IOException ex) { return List.of(); }
    }

    private static BlockPos point(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }
    private static CompoundTag point(BlockPos p) {
        CompoundTag t = new CompoundTag();
        t.putInt("x", p.getX()); t.putInt("y", p.getY()); t.putInt("z", p.getZ());
        return t;
    }

    public static Document read(ServerLevel level, Path path) throws IOException {
        // The accounter caps the counted NBT size of the read at 256 MiB, and exceeding it stops
        // the read with an exception.
        return decode(level, NbtIo.readCompressed(path, NbtAccounter.create(256L * 1024L * 1024L)));
    }

    /**
     * Upgrades each palette entry and block entity to the running data version, expands the packed
     * indices into cells and tracks region and overall bounds.
     */
    public static Document decode(ServerLevel level, CompoundTag root) throws IOException {
        int version = root.getInt("Version");
        if (version < 1 || version > 7) throw new IOException("iot.builder.format");
        // Version 1 stores block entities as x, y, z plus TileNBT and entities as x, y, z plus
        // EntityData; both are flattened into the later shape, coordinates on the tag and a Pos
        // list on entities, so the rest of decode and entities need only one layout.
        if (version == 1) {
            // Works on a copy so the caller's tag is left as given.
            root = root.copy();
            for (String key : root.getCompound("Regions").getAllKeys()) {
                var region = root.getCompound("Regions").getCompound(key);
                ListTag tiles = new ListTag(), entities = new ListTag();
                for (Tag entry : region.getList("TileEntities", Tag.TAG_COMPOUND)) {
                    CompoundTag old = (CompoundTag) entry;
                    CompoundTag tile = old.getCompound("TileNBT").copy();
                    tile.putInt("x", old.getInt("x"));
                    tile.putInt("y", old.getInt("y"));
                    tile.putInt("z", old.getInt("z"));
                    tiles.add(tile);
                }
                region.put("TileEntities", tiles);
                for (Tag entry : region.getList("Entities", Tag.TAG_COMPOUND)) {
                    CompoundTag old = (CompoundTag) entry;
                    CompoundTag entity = old.getCompound("EntityData").copy();
                    ListTag pos = new ListTag();
                    pos.add(DoubleTag.valueOf(old.getDouble("x")));
                    pos.add(DoubleTag.valueOf(old.getDouble("y")));
                    pos.add(DoubleTag.valueOf(old.getDouble("z")));
                    entity.put("Pos", pos);
                    entities.add(entity);
                }
                region.put("Entities", entities);
            }
        }
        LinkedHashMap<BlockPos, Cell> result = new LinkedHashMap<>();
        ArrayList<Bounds> bounds = new ArrayList<>();
        BlockPos min = null, max = null;
        int dataVersion = root.getInt("MinecraftDataVersion");
        // A missing or non-positive data version falls back to 1139 as the starting point of every
        // upgrade call below.
        if (dataVersion <= 0) dataVersion = 1139;
        CompoundTag regions = root.getCompound("Regions");
        long total = 0L;
        // Regions run in sorted name order, so where regions overlap a later name overwrites an
        // earlier cell, and air in a later region removes it.
        for (String name : new TreeSet<>(regions.getAllKeys())) {
            CompoundTag region = regions.getCompound(name);
            BlockPos pos = point(region.getCompound("Position"));
            BlockPos size = point(region.getCompound("Size"));
            int x = Math.abs(size.getX()), y = Math.abs(size.getY()), z = Math.abs(size.getZ());
            long volume = (long) x * y * z;
            total += volume;
            if (volume <= 0 || total > 32000000L) throw new IOException("iot.builder.size");
            // Negative sizes extend the region backwards from its position.
            BlockPos corner = pos.offset(
                Math.min(0, size.getX() + (size.getX() < 0 ? 1 : 0)),
                Math.min(0, size.getY() + (size.getY() < 0 ? 1 : 0)),
                Math.min(0, size.getZ() + (size.getZ() < 0 ? 1 : 0)));
            // On X, position 10 with size -3 gives corner 10 + min(0, -2) = 8 and end 8 + 2 = 10,
            // covering 8 to 10; size 3 gives corner 10 and end 12.
            BlockPos end = corner.offset(x - 1, y - 1, z - 1);
            bounds.add(new Bounds(corner, end));
            min = min == null ? corner : new BlockPos(Math.min(min.getX(), corner.getX()), Math.min(min.getY(), corner.getY()), Math.min(min.getZ(), corner.getZ()));
            max = max == null ? end : new BlockPos(Math.max(max.getX(), end.getX()), Math.max(max.getY(), end.getY()), Math.max(max.getZ(), end.getZ()));
            ListTag palette = region.getList("BlockStatePalette", Tag.TAG_COMPOUND);
            ArrayList<BlockState> states = new ArrayList<>();
            for (Tag entry : palette) {
                // Each palette entry is data-fixed before its name is checked, so block names from
                // older data versions are converted first.
                CompoundTag tag = upgrade(References.BLOCK_STATE, (CompoundTag) entry, dataVersion);
                var id = ResourceLocation.tryParse(tag.getString("Name"));
                // An unparsable or unregistered name fails the whole decode, with the name
                // appended to the message.
                if (id == null || !BuiltInRegistries.BLOCK.containsKey(id))
                    throw new IOException("iot.builder.unknown_block: " + tag.getString("Name"));
                states.add(NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), tag));
            }
            if (states.isEmpty()) throw new IOException("iot.builder.format");
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(states.size() - 1));
            long[] data = region.getLongArray("BlockStates");
            if (data.length < (volume * bits + 63L) / 64L) throw new IOException("iot.builder.format");
            HashMap<BlockPos, CompoundTag> tiles = new HashMap<>();
            // Block entities are keyed by their region-relative x, y, z, which is how the cell
            // loop below looks them up.
            for (Tag entry : region.getList("TileEntities", Tag.TAG_COMPOUND)) {
                CompoundTag tag = upgrade(References.BLOCK_ENTITY, (CompoundTag) entry, dataVersion);
                tiles.put(point(tag), tag.copy());
            }
            for (int i = 0; i < volume; i++) {
                int id = unpack(data, bits, i);
                if (id >= states.size()) throw new IOException("iot.builder.palette");
                // X runs fastest, then Z, then Y: with x = 4 and z = 3, i = 17 gives X 17 % 4 = 1,
                // Y 17 / 12 = 1, Z 17 / 4 % 3 = 1.
                BlockPos relative = new BlockPos(i % x, i / (x * z), i / x % z);
                BlockPos absolute = corner.offset(relative);
                BlockState state = states.get(id);
                // Tile data is copied for each cell and defaults to an empty compound, so a cell's
                // tile is never null.
                if (state.isAir()) result.remove(absolute);
                else result.put(absolute, new Cell(absolute, state, tiles.getOrDefault(relative, new CompoundTag()).copy()));
            }
        }
        // Reached only when Regions has no entries, since every region sets min and max.
        if (min == null) throw new IOException("iot.builder.format");
        ArrayList<Cell> cells = new ArrayList<>(result.values());
        // Ordering by Y, then Z, then X gives a bottom-up order independent of region order.
        cells.sort(Comparator.comparingInt((Cell c) -> c.pos.getY())
            .thenComparingInt(c -> c.pos.getZ())
            .thenComparingInt(c -> c.pos.getX()));
        return new Document(root.copy(), List.copyOf(cells), min, max, List.copyOf(bounds));
    }

    /**
     * Tags already at or past the running version are only copied; older ones go through the
     * game's data fixer from version to current.
     */
    public static CompoundTag upgrade(DSL.TypeReference type, CompoundTag tag, int version) {
        int current = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        if (version >= current) return tag.copy();
        return (CompoundTag) DataFixers.getDataFixer()
            .update(type, new Dynamic<>(NbtOps.INSTANCE, tag), version, current)
            .getValue();
    }

    /**
     * Upgrades each stored entity with the same 1139 fallback as decode and shifts it by its
     * region's Position, not by the corner decode uses for blocks.
     */
    public static List<CompoundTag> entities(Document doc) {
        ArrayList<CompoundTag> result = new ArrayList<>();
        CompoundTag regions = doc.source().getCompound("Regions");
        int version = doc.source().getInt("MinecraftDataVersion");
        if (version <= 0) version = 1139;
        for (String regionName : new TreeSet<>(regions.getAllKeys())) {
            CompoundTag region = regions.getCompound(regionName);
            BlockPos origin = point(region.getCompound("Position"));
            for (Tag entry : region.getList("Entities", Tag.TAG_COMPOUND)) {
                CompoundTag tag = upgrade(References.ENTITY, (CompoundTag) entry, version);
                offsetEntity(tag, Vec3.atLowerCornerOf(origin));
                result.add(tag);
            }
        }
        return result;
    }
    /**
     * Shifts Pos only when it holds exactly three doubles, moves TileX, TileY and TileZ by the
     * offset truncated to int when TileX is present, and applies the same offset to each
     * passenger.
     */
    public static void offsetEntity(CompoundTag tag, Vec3 offset) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            ListTag list = new ListTag();
            list.add(DoubleTag.valueOf(pos.getDouble(0) + offset.x));
            list.add(DoubleTag.valueOf(pos.getDouble(1) + offset.y));
            list.add(DoubleTag.valueOf(pos.getDouble(2) + offset.z));
            tag.put("Pos", list);
        }
        if (tag.contains("TileX")) {
            tag.putInt("TileX", tag.getInt("TileX") + (int) offset.x);
            tag.putInt("TileY", tag.getInt("TileY") + (int) offset.y);
            tag.putInt("TileZ", tag.getInt("TileZ") + (int) offset.z);
        }
        for (Tag passenger : tag.getList("Passengers", Tag.TAG_COMPOUND))
            offsetEntity((CompoundTag) passenger, offset);
    }

    // Entries are tightly packed and may span two adjacent longs.
    public static int unpack(long[] data, int bits, long index) {
        // With bits = 3 and index 21: bit 63, word 0, shift 63, so one bit comes from data[0] and
        // two from the low bits of data[1] shifted up by 1; the mask keeps the low 3 bits.
        long bit = index * bits;
        int word = (int) (bit >>> 6);
        int shift = (int) (bit & 63L);
        long value = data[word] >>> shift;
        // An entry crossing a word needs data[word + 1], which the length checks in inspect and
        // decode ensure for every index below the volume.
        if (shift + bits > 64) value |= data[word + 1] << (64 - shift);
        return (int) (value & ((1L << bits) - 1L));
    }
    /**
     * Only ORs bits in, so the target slot must still be zero, as in the fresh array encode
     * allocates; the high part of a straddling entry goes to the next word.
     */
    public static void pack(long[] data, int bits, int index, int value) {
        long bit = (long) index * bits;
        int word = (int) (bit >>> 6);
        int shift = (int) (bit & 63L);
        data[word] |= (long) value << shift;
        if (shift + bits > 64) data[word + 1] |= (long) value >>> (64 - shift);
    }

    /**
     * The index formula matches decode's order, so with size (4,2,3) the cell (1,1,1) lands at
     * (1*3+1)*4+1 = 17.
     */
    public static CompoundTag encode(String name, String author, BlockPos size, List<Cell> cells, ListTag entities) {
        // multiplyExact throws ArithmeticException on int overflow instead of allocating a wrongly
        // sized array.
        int volume = Math.multiplyExact(Math.multiplyExact(size.getX(), size.getY()), size.getZ());
        LinkedHashMap<BlockState, Integer> palette = new LinkedHashMap<>();
        // Air is fixed at index 0, so every slot no cell writes decodes as air.
        palette.put(Blocks.AIR.defaultBlockState(), 0);
        // Each new state takes the next index, the map size at insertion time.
        for (Cell cell : cells) palette.computeIfAbsent(cell.state, ignored -> palette.size());
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        long[] data = new long[(int) (((long) volume * bits + 63L) / 64L)];
        ListTag tiles = new ListTag();
        for (Cell cell : cells) {
            BlockPos p = cell.pos;
            int index = (p.getY() * size.getZ() + p.getZ()) * size.getX() + p.getX();
            pack(data, bits, index, palette.get(cell.state));
            // Only non-empty tile data is written, with coordinates set to the cell's relative
            // position, as decode expects.
            if (!cell.tile.isEmpty()) {
                CompoundTag tile = cell.tile.copy();
                tile.putInt("x", p.getX()); tile.putInt("y", p.getY()); tile.putInt("z", p.getZ());
                tiles.add(tile);
            }
        }
        ListTag states = new ListTag();
        for (BlockState state : palette.keySet()) states.add(NbtUtils.writeBlockState(state));
        CompoundTag region = new CompoundTag();
        region.put("Position", point(BlockPos.ZERO));
        region.put("Size", point(size));
        region.put("BlockStatePalette", states);
        region.putLongArray("BlockStates", data);
        region.put("TileEntities", tiles);
        // The region sits at the origin, so entities adds no offset when reading these back.
        region.put("Entities", entities.copy());
        region.put("PendingBlockTicks", new ListTag());
        region.put("PendingFluidTicks", new ListTag());
        CompoundTag regions = new CompoundTag();
        regions.put("Main", region);
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", name); metadata.putString("Author", author);
        metadata.putString("Description", "Mobile Networks: IoT Addon Architect Table");
        metadata.putLong("TimeCreated", System.currentTimeMillis());
        metadata.putLong("TimeModified", System.currentTimeMillis());
        metadata.putInt("RegionCount", 1); metadata.putLong("TotalVolume", volume);
        metadata.putInt("TotalBlocks", cells.size()); metadata.put("EnclosingSize", point(size));
        CompoundTag root = new CompoundTag();
        // Version 7 with the running data version means decode on the same game version only
        // copies these palette and tile tags.
        root.putInt("Version", 7); root.putInt("SubVersion", 1);
        root.putInt("MinecraftDataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        root.put("Metadata", metadata); root.put("Regions", regions);
        return root;
    }

    /**
     * Writes a temporary file in the target's folder and moves it into place, so a failed write
     * leaves no partial file at path; Files.move without options throws if path exists, and the
     * finally block removes the temporary file on failure and does nothing after a successful
     * move.
     */
    public static void write(Path path, CompoundTag root) throws IOException {
        Path temporary = Files.createTempFile(path.getParent(), "iot-schema-", ".tmp");
        try {
            NbtIo.writeCompressed(root, temporary);
            Files.move(temporary, path);
        } finally { Files.deleteIfExists(temporary); }
    }
}
