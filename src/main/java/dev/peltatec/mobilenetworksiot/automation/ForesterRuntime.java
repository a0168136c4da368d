/*
 * Runs one step of a forester device per call, keeping all progress in the device's machine tag.
 * In the "deliver" job it hands off to storage; in the "work" job it first gathers nearby dropped
 * items. It then does the first of these that has something to do: cut one queued log from
 * "treeLogs", plant the first queued root from "treeRoots", scan the area for a new tree, or
 * choose a planting plot. Corners "a" and "b" bound the area, and the "treeCursor" and
 * "plantCursor" values let each scan resume where the previous call stopped. analyze decides
 * whether a log cluster is a whole tree worth cutting.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.TreePlantingRules;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

@DiagnosticsInstrumented
public final class ForesterRuntime {
    public ForesterRuntime() {
    }

    // The work area reaches 48 blocks above its highest corner so tall trees stay inside.
    static boolean inside(DeviceRecord device, BlockPos position) {
        // Corners are packed longs and compared through min and max, so their order does not
        // matter; with a at y 60 and b at y 64 the accepted heights run from 60 to 112.
        BlockPos a = BlockPos.of(device.machine.getLong("a"));
        BlockPos b = BlockPos.of(device.machine.getLong("b"));
        return position.getX() >= Math.min(a.getX(), b.getX())
                && position.getX() <= Math.max(a.getX(), b.getX())
                && position.getZ() >= Math.min(a.getZ(), b.getZ())
                && position.getZ() <= Math.max(a.getZ(), b.getZ())
                && position.getY() >= Math.min(a.getY(), b.getY())
                && position.getY() <= Math.max(a.getY(), b.getY()) + 48;
    }

    /**
     * Breadth-first search over the 26 neighbours of each log, starting at start. It returns an
     * empty list if start is not a log, a chunk is unloaded, any log lies outside the area, more
     * than 1024 logs are found, the 4096 visit cap stops the search early, or no natural leaves
     * touch the logs.
     */
    public static List<BlockPos> analyze(ServerLevel level, DeviceRecord device, BlockPos start) {
        HashSet<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        List<BlockPos> logs = new ArrayList<>();
        queue.add(start);
        boolean canopy = false;
        // Only logs (and start) ever enter the queue, so the visit cap bounds the logs examined.
        while (!queue.isEmpty() && visited.size() < 4096) {
            BlockPos position = queue.removeFirst();
            // A position can be queued twice before it is dequeued, so duplicates are dropped here
            // rather than at enqueue.
            if (!visited.add(position)) {
                continue;
            }
            if (!level.hasChunkAt(position)) {
                return List.of();
            }
            BlockState state = level.getBlockState(position);
            if (!state.is(BlockTags.LOGS)) {
                continue;
            }
            // One log outside the area rejects the whole tree, so the forester never cuts only
            // part of a tree.
            if (!inside(device, position) || logs.size() >= 1024) {
                return List.of();
            }
            logs.add(position.immutable());
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        BlockPos next = position.offset(x, y, z);
                        if (!level.hasChunkAt(next)) {
                            return List.of();
                        }
                        BlockState nextState = level.getBlockState(next);
                        if (nextState.is(BlockTags.LOGS) && !visited.contains(next)) {
                            queue.add(next);
                        }
                        // Only natural (non-persistent) leaves mark the structure as a real tree.
                        if (nextState.is(BlockTags.LEAVES) || nextState.getBlock() instanceof LeavesBlock) {
                            if (!nextState.hasProperty(LeavesBlock.PERSISTENT) || !nextState.getValue(LeavesBlock.PERSISTENT)) {
                                canopy = true;
                            }
                        }
                    }
                }
            }
        }
        // A non-empty queue means the visit cap ended the search, and the tree counts as too
        // large.
        if (!queue.isEmpty() || !canopy) {
            return List.of();
        }
        // Highest logs come first; action breaks distance ties by lower index, so higher logs win
        // ties.
        logs.sort(Comparator.comparingInt(BlockPos::getY).reversed());
        return logs;
    }

    private static boolean sapling(Item item) {
        return TreePlantingRules.sapling(item);
    }

    /**
     * Every branch returns after one unit of work, so the device advances one step per call.
     */
    public static void action(ServerLevel level, DeviceRecord device) {
        CompoundTag machine = device.machine;
        if (machine.getString("job").equals("deliver")) {
            MachineStorage.deliver(level, device);
            return;
        }
        // Without both corners there is no area, so nothing happens.
        if (!machine.getString("job").equals("work") || !machine.contains("a") || !machine.contains("b")) {
            return;
        }
        SimpleContainer inventory = MinerRuntime.inventory(level, device);
        // Items within 4 blocks of the device are absorbed; items still under pickup delay are
        // left alone.
        for (var entity : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(device.position).inflate(4.0))) {
            if (entity.hasPickUpDelay()) {
                continue;
            }
            // The copy is offered to the inventory and the unplaced remainder is put back on the
            // entity, which is removed only when everything fit.
            ItemStack remainder = inventory.addItem(entity.getItem().copy());
            entity.setItem(remainder);
            if (remainder.isEmpty()) {
                entity.discard();
            }
        }
        MinerRuntime.saveInventory(level, device, inventory);
        long[] logs = machine.getLongArray("treeLogs");
        if (logs.length > 0) {
            // Chooses the queued log nearest by Manhattan distance; the strict comparison keeps
            // the earliest index on ties.
            int best = 0;
            int distance = Integer.MAX_VALUE;
            for (int i = 0; i < logs.length; i++) {
                int d = device.position.distManhattan(BlockPos.of(logs[i]));
                if (d < distance) {
                    distance = d;
                    best = i;
                }
            }
            BlockPos target = BlockPos.of(logs[best]);
            // A target outside the area or in an unloaded chunk stops work: the job is cleared and
            // the state reads "protected".
            if (!inside(device, target) || !level.hasChunkAt(target)) {
                machine.putString("state", "protected");
                machine.putString("job", "");
                return;
            }
            // The device must be within 3 blocks (Manhattan) before it breaks anything.
            if (device.position.distManhattan(target) > 3) {
                MinerRuntime.travel(level, device, target);
                return;
            }
            // A position that is no longer a log is not broken but is still dropped from the queue
            // below.
            if (level.getBlockState(target).is(BlockTags.LOGS)) {
                FakePlayer fake = MinerRuntime.actor(level, device);
                fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_AXE));
                var result = MachineDrops.breakBlock(fake, target);
                // A refused break stops the job, as for an out-of-area target.
                if (!result.broken()) {
                    machine.putString("state", "protected");
                    machine.putString("job", "");
                    return;
                }
                for (ItemStack drop : result.drops()) {
                    ItemStack rest = inventory.addItem(drop.copy());
                    if (!rest.isEmpty()) {
                        // Drops that do not fit are spawned at the device's position.
                        Block.popResource(level, device.position, rest);
                    }
                }
            }
            // Removes entry best from the array; with 5 logs and best 2, slots 0–1 are copied,
            // then slots 3–4 move to 2–3.
            long[] remaining = new long[logs.length - 1];
            System.arraycopy(logs, 0, remaining, 0, best);
            System.arraycopy(logs, best + 1, remaining, best, logs.length - best - 1);
            machine.putLongArray("treeLogs", remaining);
            machine.putString("state", "harvesting");
            MinerRuntime.saveInventory(level, device, inventory);
            return;
        }
        // Roots are planted in list order, one per call.
        ListTag roots = machine.getList("treeRoots", Tag.TAG_COMPOUND);
        if (!roots.isEmpty()) {
            CompoundTag root = roots.getCompound(0);
            BlockPos position = BlockPos.of(root.getLong("pos"));
            if (!inside(device, position) || !level.hasChunkAt(position)) {
                machine.putString("state", "protected");
                machine.putString("job", "");
                return;
            }
            // A forester that climbed the trunk comes down beside the spot first, so its block is in
            // the way of neither the planting nor the tree that grows there.
            if (device.position.getX() == position.getX() && device.position.getZ() == position.getZ()) {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    if (level.getBlockState(position.relative(side)).isAir()) {
                        MinerRuntime.travel(level, device, position.relative(side));
                        return;
                    }
                }
            }
            // The sapling is looked up by the id string stored in the root.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(root.getString("sapling")));
            // A root whose item is not a block, whose spot is occupied, or where the plant cannot
            // survive is discarded, and the next call tries the following root.
            if (!(item instanceof BlockItem block) || !level.getBlockState(position).isAir()
                    || !block.getBlock().defaultBlockState().canSurvive(level, position)) {
                roots.remove(0);
                machine.put("treeRoots", roots);
                MinerRuntime.saveInventory(level, device, inventory);
                return;
            }
            if (device.position.distManhattan(position) > 3) {
                MinerRuntime.travel(level, device, position);
                return;
            }
            // The device's 27 slots are searched before attached storage.
            ItemStack seed = ItemStack.EMPTY;
            for (int i = 0; i < 27; i++) {
                if (inventory.getItem(i).is(item)) {
                    seed = inventory.removeItem(i, 1);
                    break;
                }
            }
            if (seed.isEmpty()) {
                seed = MachineStorage.take(level, device, item, 1);
            }
            if (seed.isEmpty()) {
                // The root and the job are kept, so planting is retried on later calls once supply
                // arrives.
                machine.putString("state", "no_supply");
                return;
            }
            // If placement fails the seed goes back to the inventory, or to the ground if full;
            // the root and job are kept.
            if (!MachinePlacement.place(level, device, position, block.getBlock().defaultBlockState(), seed)) {
                ItemStack rest = inventory.addItem(seed);
                if (!rest.isEmpty()) {
                    Block.popResource(level, device.position, rest);
                }
                MinerRuntime.saveInventory(level, device, inventory);
                machine.putString("state", "protected");
                return;
            }
            // The root is passed to TreeNursery.remember before it leaves the queue.
            TreeNursery.remember(device, root);
            roots.remove(0);
            machine.put("treeRoots", roots);
            MinerRuntime.saveInventory(level, device, inventory);
            return;
        }
        BlockPos a = BlockPos.of(machine.getLong("a"));
        BlockPos b = BlockPos.of(machine.getLong("b"));
        // Width and depth are inclusive, so corners 0 and 9 give 10 columns.
        int width = Math.abs(a.getX() - b.getX()) + 1;
        int depth = Math.abs(a.getZ() - b.getZ()) + 1;
        long areaTotal = (long) width * depth;
        long areaCursor = machine.getLong("treeCursor");
        // Checks at most 64 ground columns per call, walking row by row at the area's lowest y;
        // with width 5 and depth 3 (15 columns), cursor 17 maps to index 2, which is x offset 2
        // and z offset 0.
        for (int count = 0; count < 64; count++, areaCursor++) {
            long index = areaCursor % areaTotal;
            BlockPos candidate = new BlockPos(
                    Math.min(a.getX(), b.getX()) + (int) (index % width),
                    Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()) + (int) (index / width));
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            // A trunk starting one block above the floor layer is still found.
            if (!level.getBlockState(candidate).is(BlockTags.LOGS)
                    && level.getBlockState(candidate.above()).is(BlockTags.LOGS)) {
                candidate = candidate.above();
            }
            if (!level.getBlockState(candidate).is(BlockTags.LOGS)) {
                continue;
            }
            List<BlockPos> tree = analyze(level, device, candidate);
            if (tree.isEmpty()) {
                continue;
            }
            // plan may give null, an empty list, or roots; an empty list sets "protected" and
            // plants nothing.
            ListTag planting = TreeNursery.plan(level, device, tree);
            if (planting != null && planting.isEmpty()) {
                machine.putString("state", "protected");
                return;
            }
            // Builds roots from the logs themselves, for example "minecraft:stripped_birch_wood"
            // becomes "minecraft:birch_sapling"; "minecraft:mangrove_log" gives
            // "minecraft:mangrove_sapling", which is not an item, so it becomes
            // "minecraft:mangrove_propagule".
            if (planting == null) {
                planting = new ListTag();
                // Derive the sapling id from the log id; mangroves use a propagule instead.
                for (BlockPos log : tree) {
                    String spec = BuiltInRegistries.BLOCK.getKey(level.getBlockState(log).getBlock()).toString()
                            .replace("stripped_", "")
                            .replace("_log", "_sapling")
                            .replace("_wood", "_sapling");
                    if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(spec)) && spec.endsWith("mangrove_sapling")) {
                        spec = spec.substring(0, spec.length() - "sapling".length()) + "propagule";
                    }
                    Item plant = BuiltInRegistries.ITEM.get(ResourceLocation.parse(spec));
                    // A root is kept only where that block could survive at the log's position.
                    if (plant instanceof BlockItem block && block.getBlock().defaultBlockState().canSurvive(level, log)) {
                        CompoundTag root = new CompoundTag();
                        root.putLong("pos", log.asLong());
                        root.putString("sapling", spec);
                        planting.add(root);
                    }
                }
            }
            // The logs keep analyze's highest-first order; the cursor moves past this column so
            // the next scan continues beyond it.
            machine.putLongArray("treeLogs", tree.stream().mapToLong(BlockPos::asLong).toArray());
            machine.put("treeRoots", planting);
            machine.putLong("treeCursor", areaCursor + 1);
            return;
        }
        // No tree found in this batch, so the scan position is saved and planting is considered.
        machine.putLong("treeCursor", areaCursor);
        // The first sapling in the device's own slots decides the species; attached containers are
        // searched only if none is found there.
        Item seedItem = Items.AIR;
        for (int i = 0; i < 27; i++) {
            if (sapling(inventory.getItem(i).getItem())) {
                seedItem = inventory.getItem(i).getItem();
                break;
            }
        }
        if (seedItem == Items.AIR) {
            for (Container container : MachineStorage.inventories(level, device)) {
                boolean found = false;
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack candidate = InventoryAccess.extractable(container, slot, 1);
                    if (sapling(candidate.getItem())) {
                        seedItem = candidate.getItem();
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        // Items.AIR is not a BlockItem, so this block is skipped when no sapling was found.
        if (seedItem instanceof BlockItem block) {
            // pattern holds the cell offsets one planting needs; an empty pattern means nothing
            // can be planted and the device waits.
            List<BlockPos> pattern = TreePlantingRules.pattern(level, seedItem);
            if (pattern.isEmpty()) {
                machine.putString("state", "waiting_growth");
                return;
            }
            // Plots are at least 4 apart, or the largest x or z offset plus 3; a 2x2 pattern with
            // offsets up to 1 gives 4, and offsets up to 2 give 5.
            int spacing = Math.max(4, pattern.stream().mapToInt(cell -> Math.max(cell.getX(), cell.getZ())).max().orElse(0) + 3);
            // Ceiling division; width 10 with spacing 4 gives 3 columns, at offsets 0, 4 and 8.
            int columns = (width + spacing - 1) / spacing;
            int rows = (depth + spacing - 1) / spacing;
            long plantCursor = machine.getLong("plantCursor");
            // At most 32 plots are checked per call, with the cursor wrapping over columns × rows.
            for (int count = 0; count < Math.min(32, columns * rows); count++, plantCursor++) {
                long index = plantCursor % ((long) columns * rows);
                BlockPos plant = new BlockPos(
                        Math.min(a.getX(), b.getX()) + (int) (index % columns) * spacing,
                        Math.min(a.getY(), b.getY()),
                        Math.min(a.getZ(), b.getZ()) + (int) (index / columns) * spacing);
                if (!level.hasChunkAt(plant)) {
                    continue;
                }
                // If the floor layer is occupied, the block above is tried instead.
                if (!level.getBlockState(plant).isAir()) {
                    plant = plant.above();
                }
                if (!level.getBlockState(plant).isAir()
                        || !block.getBlock().defaultBlockState().canSurvive(level, plant)) {
                    continue;
                }
                ListTag planting = new ListTag();
                boolean valid = true;
                // Every cell must be inside the area, air, and able to hold the sapling, or the
                // whole plot is skipped.
                for (BlockPos cell : pattern) {
                    BlockPos position = plant.offset(cell);
                    if (!inside(device, position) || !level.getBlockState(position).isAir()
                            || !block.getBlock().defaultBlockState().canSurvive(level, position)) {
                        valid = false;
                        break;
                    }
                    CompoundTag root = new CompoundTag();
                    root.putLong("pos", position.asLong());
                    // Each root records its plot origin as well as its own position.
                    root.putLong("plot", plant.asLong());
                    root.putString("sapling", BuiltInRegistries.ITEM.getKey(seedItem).toString());
                    planting.add(root);
                }
                if (!valid) {
                    continue;
                }
                // The roots are planted one by one on following calls through the roots branch
                // above.
                machine.put("treeRoots", planting);
                machine.putLong("plantCursor", plantCursor + 1);
                return;
            }
            machine.putLong("plantCursor", plantCursor);
        }
        // Any slot holding more than 32 items counts as cargo.
        boolean cargo = false;
        for (int i = 0; i < 27; i++) {
            if (inventory.getItem(i).getCount() > 32) {
                cargo = true;
            }
        }
        MinerRuntime.saveInventory(level, device, inventory);
        // With cargo and reachable storage the device switches to delivering and resumes "work"
        // afterward; otherwise it waits for trees to grow.
        if (cargo && MachineStorage.available(level, device)) {
            machine.putString("resume", "work");
            machine.putString("job", "deliver");
        } else {
            machine.putString("state", "waiting_growth");
        }
    }
}
