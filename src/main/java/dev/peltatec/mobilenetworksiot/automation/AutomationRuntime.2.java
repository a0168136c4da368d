package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.CropRules;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;
import dev.peltatec.mobilenetworksiot.rack.RackRuntime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@DiagnosticsInstrumented
public final class AutomationRuntime {
    /**
     * Returns true when a straight line from the centre of from to target stays clear within
     * range, so a device standing at from could act on target.
     */
    private static boolean reachFrom(ServerLevel l, DeviceRecord d, BlockPos from, Vec3 target, double range) {
        Vec3 origin = Vec3.atCenterOf(from);
        if (origin.distanceToSqr(target) > range * range) return false;
        Vec3 delta = target.subtract(origin);
        double largest = Math.max(Math.abs(delta.x), Math.max(Math.abs(delta.y), Math.abs(delta.z)));
        // Target lies inside the origin block (no axis more than 0.501 away), so there is no ray
        // to cast; only a mobile device with an active entity counts as reaching it.
        if (largest <= 0.501) return MinerRuntime.mobile(d) && d.machine.getBoolean("entityActive");
        // Start the ray just outside the origin block so it does not collide with it.
        Vec3 start = origin.add(delta.scale(0.501 / largest));
        BlockHitResult hit = l.clip(new ClipContext(start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                MinerRuntime.actor(l, d)));
        // A hit within sqrt(0.3), about 0.55 blocks, of the target counts as reaching it, since a
        // ray aimed at a block's centre stops on its surface.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.3;
    }

    /**
     * Returns true only when already in reach and facing the target; otherwise it starts travel
     * and returns false, so callers retry on a later call.
     */
    public static boolean approach(ServerLevel l, DeviceRecord d, BlockPos target, double range) {
        if (reach(l, d, Vec3.atCenterOf(target), range)) return MinerRuntime.face(l, d, target);
        ArrayList<BlockPos> goals = new ArrayList<>();
        // Candidate standing spots form a 5x5 area around the target, from one below to three
        // above, and must be loaded, walkable and free of living entities.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y <= 3; y++) {
            BlockPos p = target.offset(x, y, z);
            if (l.hasChunkAt(p) && MinerRuntime.walkable(l, d, p)
                    && l.getEntities((Entity)null, new AABB(p), entity -> entity instanceof LivingEntity).isEmpty()) goals.add(p);
        }
        // Candidates are kept within Manhattan distance max(1, (int) range) of the target, so
        // range 4.5 allows 4. The one nearest the device with line of sight wins; with none, the
        // device heads for the target itself.
        BlockPos goal = goals.stream().filter(p -> p.distManhattan(target) <= Math.max(1, (int)range))
                .sorted(Comparator.comparingInt(d.position::distManhattan))
                .filter(p -> reachFrom(l, d, p, Vec3.atCenterOf(target), range)).findFirst().orElse(target);
        MinerRuntime.travel(l, d, goal);
        return false;
    }

    /**
     * Returns null when the chunk is unloaded, the block is out of reach without a cable (more
     * than one Manhattan step), or access is not allowed.
     */
    public static Container chest(ServerLevel l, DeviceRecord d, BlockPos pos, boolean cable) {
        if (!l.hasChunkAt(pos) || (!cable && d.position.distManhattan(pos) > 1) || !MinerRuntime.allowed(l, d, pos)) return null;
        BlockState s = l.getBlockState(pos);
        if (s.getBlock() instanceof RackBlock) return RackRuntime.inventory(l, d, pos);
        // The side faces from pos toward the device. fromDelta gives null for a diagonal or zero
        // offset, which falls back to UP.
        Direction side = Direction.fromDelta(Integer.signum(d.position.getX() - pos.getX()),
                Integer.signum(d.position.getY() - pos.getY()), Integer.signum(d.position.getZ() - pos.getZ()));
        if (cable) side = connectedFaces(l, d).getOrDefault(pos, Set.of(Direction.UP)).iterator().next();
        return InventoryAccess.container(l, d, pos, side == null ? Direction.UP : side);
    }

    /**
     * Returns how many items were placed, at most min(source count, maximum). It never shrinks
     * source, so the caller must do that.
     */
    public static int insert(Container out, ItemStack source, int maximum) {
        if (out instanceof RackInventory rack) return rack.insert(source, maximum);
        if (out instanceof HandlerContainer wrapped) return InventoryAccess.insert(wrapped.handler, source, maximum, false);
        int left = Math.min(source.getCount(), maximum), initial = left;
        for (int slot = 0; slot < out.getContainerSize() && left > 0; slot++) {
            if (!out.canPlaceItem(slot, source)) continue;
            ItemStack existing = out.getItem(slot);
            // Each slot is limited by the smaller of the container's and the item's stack size.
            int cap = Math.min(out.getMaxStackSize(), source.getMaxStackSize());
            if (existing.isEmpty()) {
                int n = Math.min(left, cap);
                out.setItem(slot, source.copyWithCount(n));
                left -= n;
            } else if (ItemStack.isSameItemSameComponents(existing, source)) {
                int n = Math.min(left, Math.max(0, cap - existing.getCount()));
                existing.grow(n);
                left -= n;
            }
        }
        if (initial != left) out.setChanged();
        return initial - left;
    }

    private static Item seed(Block block) { return CropRules.seed(block); }

    private static Block crop(Item item) { return CropRules.crop(item); }

    private static boolean cropAllowed(DeviceRecord d, Block block) {
        String wanted = d.machine.getString("crop");
        return seed(block) != Items.AIR && (wanted.equals("all") || wanted.equals(
                block == Blocks.WHEAT ? "wheat" : block == Blocks.CARROTS ? "carrot" : block == Blocks.POTATOES ? "potato" :
                block == Blocks.BEETROOTS ? "beetroot" : BuiltInRegistries.BLOCK.getKey(block).toString()));
    }

    private static boolean supplyItem(DeviceRecord d, Item item) {
        if (d.type.equals("farmer")) return FarmLayoutRuntime.supply(d, item) || cropAllowed(d, crop(item));
        ItemStack stack = new ItemStack(item);
        CompoundTag limits = d.machine.getCompound("limits");
        return (limits.getInt("cow") > 0 && stack.is(ItemTags.COW_FOOD)) || (limits.getInt("sheep") > 0 && stack.is(ItemTags.SHEEP_FOOD))
                || (limits.getInt("pig") > 0 && stack.is(ItemTags.PIG_FOOD))
                || (limits.getInt("chicken") > 0 && stack.is(ItemTags.CHICKEN_FOOD));
    }

    private static void needSupply(DeviceRecord d) {
        d.machine.putString("job", "supply");
        d.machine.putString("state", "resupplying");
    }

    private static void supply(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        t.remove("supplyFallback");
        // Without a supply position the job is dropped rather than retried.
        if (!t.contains("supply")) { t.putString("state", "no_supply"); t.putString("job", ""); return; }
        BlockPos pos = BlockPos.of(t.getLong("supply"));
        if (d.position.distManhattan(pos) > 1) { approach(l, d, pos, 1); return; }
        Container out = chest(l, d, pos, false);
        if (out == null) { t.putString("state", "protected"); t.putString("job", ""); return; }
        SimpleContainer inv = MinerRuntime.inventory(l, d);
        // A farmer first returns empty buckets to the chest, shrinking each by the amount actually
        // inserted.
        if (d.type.equals("farmer")) for (int slot = 0; slot < inv.getContainerSize(); slot++) if (inv.getItem(slot).is(Items.BUCKET)) {
            ItemStack stack = inv.getItem(slot);
            stack.shrink(insert(out, stack, stack.getCount()));
        }
        boolean moved = false;
        for (int slot = 0; slot < out.getContainerSize(); slot++) {
            ItemStack stack = out.getItem(slot);
            if (stack.isEmpty() || !supplyItem(d, stack.getItem())) continue;
            // Tops up to 32 of each item, or 8 water buckets. The count already held is read again
            // for every slot, so several chest stacks of one item do not overshoot.
            int need = (stack.is(Items.WATER_BUCKET) ? 8 : 32) - inv.countItem(stack.getItem());
            if (need > 0 && InventoryAccess.move(out, slot, inv, need) > 0) moved = true;
        }
        if (moved) out.setChanged();
        MinerRuntime.saveInventory(l, d, inv);
        String wanted = t.getString("layoutNeed");
        if (!wanted.isBlank()) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(wanted));
            if (inv.countItem(item) == 0) { waitAfterDeposit(l, d, "supply", "no_supply"); return; }
            t.remove("layoutNeed");
        }
        t.putString("job", "work");
        t.putString("state", moved ? "working" : "no_supply");
        if (!moved && d.type.equals("farmer")) waitAfterDeposit(l, d, "supply", "no_supply");
        else if (!moved) t.putLong("nextAction", l.getServer().overworld().getGameTime() + 100);
    }

    private static void waitForSupply(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        if (readyHarvest(l, d)) { t.putString("job", "work"); t.putString("state", "working"); return; }
        SimpleContainer inv = MinerRuntime.inventory(l, d);
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            // While a layout item is wanted, only that item lets work resume.
            if (!stack.isEmpty() && supplyItem(d, stack.getItem()) && (t.getString("layoutNeed").isBlank() || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(t.getString("layoutNeed")))) {
                t.putString("job", "work"); t.putString("state", "working"); return;
            }
        }
        if (!t.contains("supply")) { t.putString("state", "no_supply"); return; }
        BlockPos supplyPos = BlockPos.of(t.getLong("supply"));
        if (d.position.distManhattan(supplyPos) > 1) approach(l, d, supplyPos, 1);
        else {
            supply(l, d);
            if (t.getString("job").equals("waitSupply")) { t.putString("state", "no_supply"); t.putLong("nextAction", l.getServer().overworld().getGameTime() + 20); }
        }
    }

}
