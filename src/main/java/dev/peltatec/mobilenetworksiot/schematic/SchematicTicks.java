package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickPriority;

/**
 * The pending block and fluid ticks a schematic carries (the lists SchematicWorldCapture writes),
 * restored once the builder has placed every block.
 */
@DiagnosticsInstrumented
public final class SchematicTicks {
    /** One pending tick in schematic space: exactly one of block and fluid is set; delay is in ticks from scheduling. */
    public record Update(Block block, Fluid fluid, BlockPos pos, int delay, TickPriority priority, long subTick) {}

    private SchematicTicks() {}

    /**
     * Regions are read in the same sorted order as LitematicCodec.decode, and each tick is moved
     * by its region's corner the way decode moves cells. Ids the game does not know are skipped.
     * The result is in firing order (delay, priority, then the captured sub-tick), so scheduling it
     * in turn keeps ticks that fire together in their old order.
     */
    public static List<Update> read(LitematicCodec.Document doc) {
        List<Update> result = new ArrayList<>();
        CompoundTag regions = doc.source().getCompound("Regions");
        for (String name : new TreeSet<>(regions.getAllKeys())) {
            CompoundTag region = regions.getCompound(name);
            CompoundTag position = region.getCompound("Position"), size = region.getCompound("Size");
            // A negative size extends the region backwards from its position, as in decode.
            BlockPos corner = new BlockPos(position.getInt("x") + Math.min(0, size.getInt("x") + (size.getInt("x") < 0 ? 1 : 0)),
                    position.getInt("y") + Math.min(0, size.getInt("y") + (size.getInt("y") < 0 ? 1 : 0)),
                    position.getInt("z") + Math.min(0, size.getInt("z") + (size.getInt("z") < 0 ? 1 : 0)));
            for (Tag entry : region.getList("PendingBlockTicks", Tag.TAG_COMPOUND)) {
                CompoundTag tick = (CompoundTag) entry; ResourceLocation id = ResourceLocation.tryParse(tick.getString("Block"));
                if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) result.add(update(tick, corner, BuiltInRegistries.BLOCK.get(id), null));
            }
            for (Tag entry : region.getList("PendingFluidTicks", Tag.TAG_COMPOUND)) {
                CompoundTag tick = (CompoundTag) entry; ResourceLocation id = ResourceLocation.tryParse(tick.getString("Fluid"));
                if (id != null && BuiltInRegistries.FLUID.containsKey(id)) result.add(update(tick, corner, null, BuiltInRegistries.FLUID.get(id)));
            }
        }
        result.sort(Comparator.comparingInt(Update::delay).thenComparing(Update::priority).thenComparingLong(Update::subTick));
        return result;
    }

    private static Update update(CompoundTag tick, BlockPos corner, Block block, Fluid fluid) {
        return new Update(block, fluid, corner.offset(tick.getInt("x"), tick.getInt("y"), tick.getInt("z")), Math.max(0, tick.getInt("Time")), TickPriority.byValue(tick.getInt("Priority")), tick.getLong("SubTick"));
    }

    /** Places the tick the way cells are placed (matrix, then offset) and schedules it with its delay and priority. */
    public static void schedule(ServerLevel level, Update update, int[] matrix, BlockPos offset) {
        BlockPos pos = SchematicTransform.apply(matrix, update.pos()).offset(offset);
        if (update.block() != null) level.scheduleTick(pos, update.block(), update.delay(), update.priority());
        else level.scheduleTick(pos, update.fluid(), update.delay(), update.priority());
    }
}
