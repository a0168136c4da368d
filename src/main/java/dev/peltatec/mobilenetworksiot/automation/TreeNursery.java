/*
 * Keeps, per forester device, the cells where saplings were placed so a felled tree's cells can be
 * planned for replanting. The data sits in device.machine under "treeNurseries" as compounds
 * holding a plot, a sapling id and a positions long array. placed handles server-side block
 * placements inside a matching forester's area. It strips the cell from every nursery, records it
 * again through remember when the placed block's item is a sapling, and marks the DeviceStore
 * dirty. plan reads the same list to turn the nurseries whose cells overlap a felled trunk into
 * replant entries.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.TreePlantingRules;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "mobilenetworksiot")
@DiagnosticsInstrumented
public final class TreeNursery {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private TreeNursery() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#<init>()V");
        try {
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#<init>()V", e, null); throw e; } }

    /**
     * LOWEST priority makes this run after handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#placed(Lnet/neoforged/neoforge/event/level/BlockEvent$EntityPlaceEvent;)V");
        try {
        // Client-side levels are ignored, and with them any world without a server DeviceStore.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        Item item = event.getPlacedBlock().getBlock().asItem();
        // Each forester that passes the checks handles the placement on its own, so one cell can
        // be recorded by several overlapping foresters.
        for (DeviceRecord device : DeviceStore.get(level.getServer()).all()) {
            if (!device.type.equals("forester") || !device.dimension.equals(level.dimension().location().toString())
                    || !device.machine.contains("a") || !device.machine.contains("b") || !ForesterRuntime.inside(device, pos)) continue;
            // Anything placed on a remembered cell takes it out of its nursery
            ListTag nurseries = device.machine.getList("treeNurseries", Tag.TAG_COMPOUND);
            // Iterating from the end lets remove(i) drop entries without shifting indexes that are
            // still to be visited.
            for (int i = nurseries.size() - 1; i >= 0; i--) {
                CompoundTag nursery = nurseries.getCompound(i);
                // Positions are stored as BlockPos.asLong values, so the placed cell is dropped by
                // comparing packed longs.
                long[] cells = Arrays.stream(nursery.getLongArray("positions")).filter(p -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$placed$0(Lnet/minecraft/core/BlockPos;J)Z"); try {
return p != pos.asLong(); } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$placed$0(Lnet/minecraft/core/BlockPos;J)Z", e, null); throw e; } }).toArray();
                if (cells.length == 0) nurseries.remove(i);
                else nursery.putLongArray("positions", cells);
            }
            // getList returns a fresh detached list when the key is missing, so the list must be
            // written back.
            device.machine.put("treeNurseries", nurseries);
            // A sapling placed over a remembered cell is re-added after the cleanup above, so
            // replacing one sapling with another moves the cell to the new sapling's nursery.
            if (TreePlantingRules.sapling(item)) {
                CompoundTag planted = new CompoundTag();
                // No "plot" key is written, so remember uses the position itself as the plot.
                planted.putLong("pos", pos.asLong());
                planted.putString("sapling", BuiltInRegistries.ITEM.getKey(item).toString());
                remember(device, planted);
            }
            // Marked dirty for every matching device, even when no nursery changed.
            DeviceStore.get(level.getServer()).setDirty();
        }
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#placed(Lnet/neoforged/neoforge/event/level/BlockEvent$EntityPlaceEvent;)V", e, null); throw e; } }

    /**
     * Adds planted's pos to the nursery with the same plot and sapling, creating it if absent, and
     * removes that pos from every other nursery. For example, planting oak at P with no plot gives
     * plot P. An existing (plot Q, oak, [P, R]) becomes [R], and (plot P, oak, [P]) is appended.
     */
    static void remember(DeviceRecord device, CompoundTag planted) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#remember(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V");
        try {
        long position = planted.getLong("pos");
        long plot = planted.contains("plot") ? planted.getLong("plot") : position;
        String sapling = planted.getString("sapling");
        ListTag nurseries = device.machine.getList("treeNurseries", Tag.TAG_COMPOUND);
        CompoundTag nursery = null;
        // With several matching nurseries, the last one visited, the lowest index, is the one that
        // gets the cell, and the other matches are left unchanged.
        for (int i = nurseries.size() - 1; i >= 0; i--) {
            CompoundTag candidate = nurseries.getCompound(i);
            if (candidate.getLong("plot") == plot && candidate.getString("sapling").equals(sapling)) {
                nursery = candidate;
                continue;
            }
            // Other nurseries drop this cell and any cell now outside the forester's area
            long[] cells = Arrays.stream(candidate.getLongArray("positions")).filter(p -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$remember$1(JLdev/peltatec/mobilenetworksiot/device/DeviceRecord;J)Z"); try {
return p != position && ForesterRuntime.inside(device, BlockPos.of(p)); } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$remember$1(JLdev/peltatec/mobilenetworksiot/device/DeviceRecord;J)Z", e, device); throw e; } }).toArray();
            if (cells.length == 0) nurseries.remove(i);
            else candidate.putLongArray("positions", cells);
        }
        if (nursery == null) {
            nursery = new CompoundTag();
            nursery.putLong("plot", plot);
            nursery.putString("sapling", sapling);
            nurseries.add(nursery);
        }
        // A LinkedHashSet keeps the stored order and makes planting on an already recorded cell a
        // no-op instead of a duplicate.
        LinkedHashSet<Long> cells = Arrays.stream(nursery.getLongArray("positions")).boxed().collect(Collectors.toCollection(LinkedHashSet::new));
        cells.add(position);
        nursery.putLongArray("positions", cells.stream().mapToLong(Long::longValue).toArray());
        // Written back for the same reason as in placed, since getList may have returned a
        // detached list.
        device.machine.put("treeNurseries", nurseries);
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#remember(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V", e, device); throw e; } }

    // Returns null when no nursery touches the felled trunk, and an empty list when one can't be replanted
    static ListTag plan(ServerLevel level, DeviceRecord device, Collection<BlockPos> logs) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#plan(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/Collection;)Lnet/minecraft/nbt/ListTag;");
        try {
        // Copied into a HashSet so each cell's trunk check is a hash lookup.
        HashSet<BlockPos> trunk = new HashSet<>(logs);
        ListTag nurseries = device.machine.getList("treeNurseries", Tag.TAG_COMPOUND);
        ListTag plan = null;
        HashSet<Long> seen = new HashSet<>();
        for (Tag value : nurseries) {
            CompoundTag nursery = (CompoundTag) value;
            long[] cells = nursery.getLongArray("positions");
            // A nursery takes part only if at least one of its cells is one of the felled logs.
            if (Arrays.stream(cells).noneMatch(p -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$plan$2(Ljava/util/HashSet;J)Z"); try {
return trunk.contains(BlockPos.of(p)); } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#lambda$plan$2(Ljava/util/HashSet;J)Z", e, null); throw e; } })) continue;
            // Created only when the first overlapping nursery is found, which is what makes null
            // mean that no nursery was touched.
            if (plan == null) plan = new ListTag();
            ResourceLocation id = ResourceLocation.tryParse(nursery.getString("sapling"));
            // One unreadable or non-sapling id discards the whole plan, including entries already
            // gathered from earlier nurseries.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || !TreePlantingRules.sapling(BuiltInRegistries.ITEM.get(id))) return new ListTag();
            for (long cell : cells) {
                BlockPos pos = BlockPos.of(cell);
                // Any cell outside the forester's area or in an unloaded chunk also discards the
                // whole plan.
                if (!ForesterRuntime.inside(device, pos) || !level.hasChunkAt(pos)) return new ListTag();
                // A cell shared by two nurseries is planned once, under the first nursery in list
                // order.
                if (seen.add(cell)) {
                    CompoundTag entry = new CompoundTag();
                    // The entry uses the same pos, plot and sapling keys that remember reads, so
                    // passing it to remember files the cell under the same plot.
                    entry.putLong("pos", cell);
                    entry.putLong("plot", nursery.getLong("plot"));
                    entry.putString("sapling", id.toString());
                    plan.add(entry);
                }
            }
        }
        return plan;
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.TreeNursery#plan(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/Collection;)Lnet/minecraft/nbt/ListTag;", e, device); throw e; } }
}
