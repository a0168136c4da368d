/*
 * Builds and tends a fenced crop field for sugar cane, cactus or nether wart, using a machine
 * record whose CompoundTag holds the corners "a" and "b", the crop name, a scan cursor and status
 * strings. hydrate lays water sources under larger fields, and action walks the field from the
 * saved cursor, does at most one build, clear, plant or harvest step per call, then saves the
 * inventory. Both draw materials through material, which tries the machine inventory, then a
 * nearby supply chest, then network storage. Anything that comes back goes through keep. A step
 * that cannot finish leaves the cursor on its cell so the next call retries it.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Stateless holder of static helpers; all progress lives in the DeviceRecord's machine tag and the
 * inventory loaded and saved through MinerRuntime.
 */
@DiagnosticsInstrumented
public final class FarmLayoutRuntime {
    /**
     * Returns true only for the three crop names the layout logic supports. An absent "crop" key
     * yields an empty string and therefore false.
     */
    public static boolean special(CompoundTag t) {
        return Set.of("sugar_cane", "cactus", "nether_wart").contains(t.getString("crop"));
    }

    /**
     * Items the layout consumes and should not be shipped away: building blocks, water buckets,
     * and the planting item for the configured crop. The planting item counts only when special
     * holds, so nether wart counts only for a nether_wart field.
     */
    public static boolean supply(DeviceRecord d, Item item) {
        return item == Items.WATER_BUCKET || item == Items.SAND || item == Items.DIRT
                || item == Items.SOUL_SAND || (special(d.machine) && item == (d.machine.getString("crop").equals("sugar_cane")
                ? Items.SUGAR_CANE : d.machine.getString("crop").equals("cactus") ? Items.CACTUS : Items.NETHER_WART));
    }

    /**
     * Pulls one unit of item, trying the machine inventory first, then a configured supply chest,
     * then network storage. When all fail and a supply chest exists, it records the missing item's
     * registry id in layoutNeed and switches the job to supply before returning ItemStack.EMPTY.
     */
    private static net.minecraft.world.item.ItemStack material(ServerLevel l, DeviceRecord d,
                                                               net.minecraft.world.SimpleContainer inv, Item item) {
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return inv.removeItem(i, 1);
        if (d.machine.contains("supply")) {
            BlockPos pos = BlockPos.of(d.machine.getLong("supply"));
            // The supply chest is only reached into when it lies within Manhattan distance 3 of
            // the machine; a farther chest is skipped here rather than approached.
            if (d.position.distManhattan(pos) <= 3) {
                Container out = AutomationRuntime.chest(l, d, pos, false);
                if (out != null) for (int i = 0; i < out.getContainerSize(); i++)
                    if (InventoryAccess.extractable(out, i, 1).is(item)) return out.removeItem(i, 1);
            }
        }
        net.minecraft.world.item.ItemStack network = MachineStorage.take(l, d, item, 1);
        if (!network.isEmpty()) return network;
        if (d.machine.contains("supply")) {
            d.machine.putString("layoutNeed", BuiltInRegistries.ITEM.getKey(item).toString());
            d.machine.putString("job", "supply");
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    private static void keep(ServerLevel l, DeviceRecord d, net.minecraft.world.SimpleContainer inv,
                             net.minecraft.world.item.ItemStack stack) {
        // addItem hands back whatever did not fit. That leftover is offered to network storage
        // and, if still non-empty afterwards, dropped as an item at the machine position.
        ItemStack rest = inv.addItem(stack);
        if (!rest.isEmpty()) {
            MachineStorage.deposit(l, d, rest);
            if (!rest.isEmpty()) Block.popResource(l, d.position, rest);
        }
    }

    /**
     * Makes p empty. Air succeeds at once, and a fluid is replaced with air without breaking
     * anything. A solid block is mined by the fake player holding a netherite shovel, with its
     * drops kept. If the break is refused, the state becomes "protected" and the call returns
     * false.
     */
    private static boolean clear(ServerLevel l, DeviceRecord d, net.minecraft.world.SimpleContainer inv, BlockPos p) {
        if (l.getBlockState(p).isAir()) return true;
        if (!l.getFluidState(p).isEmpty())
            return MachinePlacement.place(l, d, p, Blocks.AIR.defaultBlockState(), net.minecraft.world.item.ItemStack.EMPTY);
        if (!AutomationRuntime.approach(l, d, p, 3.0)) return false;
        FakePlayer actor = MinerRuntime.actor(l, d);
        actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SHOVEL));
        MachineDrops.Result result = MachineDrops.breakBlock(actor, p);
        if (!result.broken()) { d.machine.putString("state", "protected"); return false; }
        for (net.minecraft.world.item.ItemStack stack : result.drops()) keep(l, d, inv, stack.copy());
        return true;
    }

    /**
     * If the target already holds the wanted block, it returns true without spending anything.
     * Otherwise it approaches, clears the spot, then pays for the placement. The order means a
     * missing material leaves the spot cleared but unfilled, with state "no_water" or "no_supply".
     */
    private static boolean place(ServerLevel l, DeviceRecord d, net.minecraft.world.SimpleContainer inv, BlockPos p,
                                 net.minecraft.world.level.block.state.BlockState state, Item cost) {
        if (l.getBlockState(p).is(state.getBlock())) return true;
        if (!AutomationRuntime.approach(l, d, p, 3.0) || !clear(l, d, inv, p)) return false;
        var payment = material(l, d, inv, cost);
        if (payment.isEmpty()) {
            d.machine.putString("state", cost == Items.WATER_BUCKET ? "no_water" : "no_supply");
            return false;
        }
        if (!MachinePlacement.place(l, d, p, state, payment)) {
            // A failed placement refunds the payment so material is not lost.
            keep(l, d, inv, payment);
            d.machine.putString("state", "protected");
            return false;
        }
        // Placing water from a bucket gives the empty bucket back to the inventory.
        if (cost == Items.WATER_BUCKET) keep(l, d, inv, new ItemStack(Items.BUCKET));
        return true;
    }

    /**
     * Returns true when hydration needs no more work or cannot proceed, and false when it acted,
     * is walking to the supply chest, or is waiting on a resupply trip. Fields under 9 cells, and
     * dimensions where water cannot be placed, are skipped.
     */
    public static boolean hydrate(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        BlockPos a = BlockPos.of(t.getLong("a")), b = BlockPos.of(t.getLong("b"));
        int width = Math.abs(a.getX() - b.getX()) + 1, depth = Math.abs(a.getZ() - b.getZ()) + 1;
        if (width * depth < 9 || l.dimensionType().ultraWarm()) return true;
        var inv = MinerRuntime.inventory(l, d);
        // Water cells sit every 9 blocks, starting at column/row min(4, (size-1)/2), one block
        // below the field level. Example: width 5 gives x = 2 only, and width 20 gives x = 4 and
        // 13.
        for (int x = Math.min(4, (width - 1) / 2); x < width; x += 9)
            for (int z = Math.min(4, (depth - 1) / 2); z < depth; z += 9) {
                BlockPos water = new BlockPos(Math.min(a.getX(), b.getX()) + x, a.getY() - 1,
                        Math.min(a.getZ(), b.getZ()) + z);
                if (!l.hasChunkAt(water) || l.getFluidState(water).is(FluidTags.WATER)) continue;
                boolean supplied = inv.countItem(Items.WATER_BUCKET) > 0;
                if (!supplied && d.machine.contains("supply")) {
                    BlockPos supply = BlockPos.of(d.machine.getLong("supply"));
                    Container out = AutomationRuntime.chest(l, d, supply, false);
                    supplied = out != null && out.countItem(Items.WATER_BUCKET) > 0;
                    // Water exists in the chest but it is out of reach, so the machine walks
                    // toward it and stops here.
                    if (supplied && d.position.distManhattan(supply) > 3) {
                        AutomationRuntime.approach(l, d, supply, 3.0);
                        return false;
                    }
                    if (supplied) {
                        var bucket = material(l, d, inv, Items.WATER_BUCKET);
                        keep(l, d, inv, bucket);
                        MinerRuntime.saveInventory(l, d, inv);
                    }
                }
                if (!supplied) {
                    var bucket = MachineStorage.take(l, d, Items.WATER_BUCKET, 1);
                    if (!bucket.isEmpty()) {
                        keep(l, d, inv, bucket);
                        MinerRuntime.saveInventory(l, d, inv);
                        supplied = true;
                    }
                }
                if (!supplied) {
                    long now = l.getGameTime();
                    // waterProbe limits supply trips for water to one per 600 game ticks; between
                    // probes the field simply reports no_water.
                    if (d.machine.contains("supply") && now >= d.machine.getLong("waterProbe")) {
                        d.machine.putLong("waterProbe", now + 600L);
                        d.machine.putString("job", "supply");
                        d.machine.putString("state", "resupplying");
                        return false;
                    }
                    d.machine.putString("state", "no_water");
                    return true;
                }
                if (!clear(l, d, inv, water.above())) { MinerRuntime.saveInventory(l, d, inv); return false; }
                // Its result is ignored and false is returned regardless, so the next call
                // re-checks this cell and moves on once water is present.
                place(l, d, inv, water, Blocks.WATER.defaultBlockState(), Items.WATER_BUCKET);
                MinerRuntime.saveInventory(l, d, inv);
                return false;
            }
        return true;
    }

    public static void action(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        BlockPos a = BlockPos.of(t.getLong("a")), b = BlockPos.of(t.getLong("b"));
        int width = Math.abs(a.getX() - b.getX()) + 1, depth = Math.abs(a.getZ() - b.getZ()) + 1,
                total = width * depth, start = (int) (t.getLong("layoutCursor") % Math.max(1, total));
        var inv = MinerRuntime.inventory(l, d);
        String crop = t.getString("crop");
        boolean cane = crop.equals("sugar_cane"), cactus = crop.equals("cactus");
        // Checks at most 64 cells per call. Each branch that acts returns immediately, so one call
        // performs at most one world change.
        for (int n = 0; n < 64 && n < total; n++) {
            int index = (start + n) % total, x = index % width, z = index / width;
            BlockPos floor = new BlockPos(Math.min(a.getX(), b.getX()) + x, a.getY(),
                    Math.min(a.getZ(), b.getZ()) + z);
            if (!l.hasChunkAt(floor)) continue;
            BlockPos root = floor.above(), harvest = root.above();
            // Storing the current index first means a failed step resumes on this same cell; the
            // cursor only advances after success.
            t.putLong("layoutCursor", index);
            // Cane and cactus use a checkerboard: odd cells hold water or stay empty instead of crops
            if ((cane || cactus) && ((x + z) & 1) == 1) {
                if (!l.getBlockState(root).isAir()) {
                    if (clear(l, d, inv, root)) t.putLong("layoutCursor", (index + 1) % total);
                    MinerRuntime.saveInventory(l, d, inv);
                    return;
                }
                // Cane needs water beside it, so odd cells get a water source at floor level.
                if (cane && !l.getFluidState(floor).is(FluidTags.WATER)) {
                    if (l.dimensionType().ultraWarm()) { t.putString("state", "no_water"); return; }
                    if (place(l, d, inv, floor, Blocks.WATER.defaultBlockState(), Items.WATER_BUCKET))
                        t.putLong("layoutCursor", (index + 1) % total);
                    MinerRuntime.saveInventory(l, d, inv);
                    return;
                }
                // Cactus breaks next to solid blocks, so odd floor cells are cleared to air.
                if (cactus && !l.getBlockState(floor).isAir()) {
                    if (clear(l, d, inv, floor)) t.putLong("layoutCursor", (index + 1) % total);
                    MinerRuntime.saveInventory(l, d, inv);
                    return;
                }
                continue;
            }
            BlockState soil = l.getBlockState(floor);
            // Accepted soils: dirt, grass or either sand for cane; sand or red sand for cactus;
            // soul sand for nether wart. Anything else is replaced with dirt, sand or soul sand.
            boolean valid = (cane && (soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK)
                    || soil.is(Blocks.SAND) || soil.is(Blocks.RED_SAND)))
                    || (cactus && (soil.is(Blocks.SAND) || soil.is(Blocks.RED_SAND)))
                    || (!cane && !cactus && soil.is(Blocks.SOUL_SAND));
            if (!valid) {
                if (place(l, d, inv, floor, cane ? Blocks.DIRT.defaultBlockState()
                        : cactus ? Blocks.SAND.defaultBlockState() : Blocks.SOUL_SAND.defaultBlockState(),
                        cane ? Items.DIRT : cactus ? Items.SAND : Items.SOUL_SAND))
                    t.putLong("layoutCursor", (index + 1) % total);
                MinerRuntime.saveInventory(l, d, inv);
                return;
            }
            Block block = cane ? Blocks.SUGAR_CANE : cactus ? Blocks.CACTUS : Blocks.NETHER_WART;
            Item seed = cane ? Items.SUGAR_CANE : cactus ? Items.CACTUS : Items.NETHER_WART;
            var state = l.getBlockState(root);
            BlockPos target = (cane || cactus) ? harvest : root;
            // Cane and cactus count as mature once a second block has grown on top; only that top
            // block is cut, leaving the base to regrow. Nether wart is mature at AGE 3 and is
            // broken whole.
            boolean mature = cane || cactus ? l.getBlockState(harvest).is(block)
                    : state.is(block) && state.getValue(NetherWartBlock.AGE) == 3;
            if (mature) {
                if (!AutomationRuntime.approach(l, d, target, 3.0)) return;
                var actor = MinerRuntime.actor(l, d);
                // An empty hand is used for harvesting, unlike the shovel used for clearing.
                actor.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
                MachineDrops.Result broken = MachineDrops.breakBlock(actor, target);
                if (!broken.broken()) { t.putString("state", "protected"); return; }
                for (net.minecraft.world.item.ItemStack drop : broken.drops()) keep(l, d, inv, drop.copy());
                // Nether wart loses its only block when harvested, so it is replanted in the same
                // step.
                if (!cane && !cactus) place(l, d, inv, root, block.defaultBlockState(), seed);
                t.putLong("layoutCursor", (index + 1) % total);
                t.putLong("harvested", t.getLong("harvested") + 1);
                t.putString("state", "harvesting");
                MinerRuntime.saveInventory(l, d, inv);
                return;
            }
            if (!state.is(block) && block.defaultBlockState().canSurvive(l, root)) {
                if (place(l, d, inv, root, block.defaultBlockState(), seed))
                    t.putLong("layoutCursor", (index + 1) % total);
                MinerRuntime.saveInventory(l, d, inv);
                return;
            }
        }
        // Reached only when the scan found nothing to do. Up to 16 supply items in total are kept
        // back and the rest is deposited. Example: 10 sand then 10 dirt keeps all 10 sand and 6
        // dirt, and deposits 4 dirt.
        if (MachineStorage.available(l, d)) {
            int reserve = 16;
            for (int i = 0; i < 27; i++) {
                net.minecraft.world.item.ItemStack stack = inv.getItem(i);
                int kept = supply(d, stack.getItem()) ? Math.min(reserve, stack.getCount()) : 0;
                if (kept > 0) reserve -= kept;
                net.minecraft.world.item.ItemStack excess = stack.copyWithCount(stack.getCount() - kept);
                int inserted = MachineStorage.deposit(l, d, excess);
                stack.shrink(inserted);
            }
        } else if (t.contains("chest")) {
            boolean produce = false;
            for (int i = 0; i < 27; i++) if (inv.getItem(i).getCount() > 16) produce = true;
            if (produce) { t.putString("job", "deliver"); t.putString("resume", "work"); }
        }
        MinerRuntime.saveInventory(l, d, inv);
        t.putString("state", "waiting_growth");
    }

}
