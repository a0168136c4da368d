/*
 * Collects the entities and pending block and fluid ticks inside a schematic region, given by
 * origin min and extent size, covering one chunk column per capture call. The chunks set lets only
 * the first call for each chunk do work. The seen set stops an entity that two chunks both find
 * from being recorded twice. Results build up in the public lists, with positions relative to min.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelChunkTicks;

@DiagnosticsInstrumented
public final class SchematicWorldCapture {
    private final Set<ChunkPos> chunks = new HashSet<>();
    private final Set<UUID> seen = new HashSet<>();
    public final ListTag entities = new ListTag();
    public final ListTag blocks = new ListTag();
    public final ListTag fluids = new ListTag();

    /**
     * Half-open bounds: with min x 10 and size x 4, x values 10 to 13 are inside and 14 is not.
     */
    private static boolean inside(BlockPos p, BlockPos min, BlockPos size) {
        return p.getX() >= min.getX() && p.getY() >= min.getY() && p.getZ() >= min.getZ()
                && p.getX() < min.getX() + size.getX() && p.getY() < min.getY() + size.getY() && p.getZ() < min.getZ() + size.getZ();
    }

    private static <T> void ticks(ServerLevel level, LevelChunkTicks<T> value, BlockPos min, BlockPos size, ListTag out, Registry<T> registry, String typeName) {
        value.getAll().filter(tick -> inside(tick.pos(), min, size)).forEach(tick -> {
            BlockPos p = tick.pos().subtract(min);
            CompoundTag tag = new CompoundTag();
            tag.putString(typeName, registry.getKey(tick.type()).toString());
            tag.putInt("x", p.getX());
            tag.putInt("y", p.getY());
            tag.putInt("z", p.getZ());
            // Stores the ticks still to wait, not an absolute time: trigger 1005 at game time 1000
            // gives 5, and a tick already overdue becomes 0.
            tag.putInt("Time", Math.clamp(tick.triggerTick() - level.getGameTime(), 0, Integer.MAX_VALUE));
            tag.putInt("Priority", tick.priority().getValue());
            tag.putLong("SubTick", tick.subTickOrder());
            out.add(tag);
        });
    }

    public void capture(ServerLevel level, BlockPos min, BlockPos size, BlockPos fillingPos) {
        ChunkPos chunk = new ChunkPos(fillingPos);
        if (!chunks.add(chunk)) return;
        // X and Z are clipped to both the region and this chunk column (the chunk maximum is
        // inclusive, hence +1); Y spans the whole region height.
        AABB volume = new AABB(Math.max(min.getX(), chunk.getMinBlockX()), min.getY(), Math.max(min.getZ(), chunk.getMinBlockZ()),
                Math.min(min.getX() + size.getX(), chunk.getMaxBlockX() + 1), min.getY() + size.getY(), Math.min(min.getZ() + size.getZ(), chunk.getMaxBlockZ() + 1));

        // Leaves out players and any entity whose type description id starts with
        // entity.mobilenetworksiot.
        for (Entity entity : level.getEntities((Entity) null, volume, value -> !(value instanceof Player) && !value.getType().getDescriptionId().startsWith("entity.mobilenetworksiot"))) {
            if (!seen.add(entity.getUUID())) continue;
            CompoundTag saved = new CompoundTag();
            // Only entities whose save succeeds are kept; shifting them by the negated origin
            // makes their positions region-relative.
            if (entity.save(saved)) {
                LitematicCodec.offsetEntity(saved, Vec3.atLowerCornerOf(min).scale(-1));
                entities.add(saved);
            }
        }

        LevelChunk levelChunk = level.getChunkAt(fillingPos);
        // The tick containers hold the whole chunk, so ticks is still given the region to filter
        // against; a container that is not a LevelChunkTicks is skipped.
        if (levelChunk.getBlockTicks() instanceof LevelChunkTicks<Block> source) ticks(level, source, min, size, blocks, BuiltInRegistries.BLOCK, "Block");
        if (levelChunk.getFluidTicks() instanceof LevelChunkTicks<Fluid> source) ticks(level, source, min, size, fluids, BuiltInRegistries.FLUID, "Fluid");
    }
}
