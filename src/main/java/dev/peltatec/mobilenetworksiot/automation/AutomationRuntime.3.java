package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.CropRules;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Static farming logic for a device record. Each method reports a hit, and on any throwable
 * reports it with the device and rethrows, so failures still propagate to the caller.
 */
@DiagnosticsInstrumented
public final class AutomationRuntime {

    /**
     * True when any allowed, mature crop stands in the rectangle between corners "a" and "b".
     * Returns false if either corner is missing, and skips columns in unloaded chunks.
     */
    private static boolean readyHarvest(ServerLevel level, DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#readyHarvest(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z");
        try {
            CompoundTag tag = device.machine;
            if (!tag.contains("a") || !tag.contains("b")) return false;
            BlockPos a = BlockPos.of(tag.getLong("a"));
            BlockPos b = BlockPos.of(tag.getLong("b"));
            // Only a's Y layer is scanned; b's Y is ignored, and the same holds in farm.
            for (BlockPos p : BlockPos.betweenClosed(Math.min(a.getX(), b.getX()), a.getY(), Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), a.getY(), Math.max(a.getZ(), b.getZ()))) {
                if (!level.hasChunkAt(p)) continue;
                BlockState s = level.getBlockState(p);
                if (cropAllowed(device, s.getBlock()) && CropRules.mature(s)) return true;
            }
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#readyHarvest(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z",
                    e, device);
            throw e;
        }
    }

    /**
     * One tick of farming work. It picks one target to harvest, replant or sow, or a spot to clear
     * or till, then acts on it only once approach reports the device in reach.
     */
    private static void farm(ServerLevel level, DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farm(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V");
        try {
            CompoundTag tag = device.machine;
            BlockPos a = BlockPos.of(tag.getLong("a"));
            BlockPos b = BlockPos.of(tag.getLong("b"));
            SimpleContainer inventory = MinerRuntime.inventory(level, device);
            ListTag replant = tag.getList("replant", 10);
            BlockPos target = null;
            // Nearest empty or overgrown spot whose soil still needs clearing or tilling.
            BlockPos vacant = null;
            boolean harvest = false;
            Block nextCrop = null;
            int distance = Integer.MAX_VALUE;
            // Walk the rectangle from a rotating start index over a bounded number of blocks,
            // so a large plot spreads its cost across ticks.
            int width = Math.abs(a.getX() - b.getX()) + 1;
            int depth = Math.abs(a.getZ() - b.getZ()) + 1;
            int total = width * depth;
            // The cursor rotates the scan window. For a 40x40 plot, total is 1600 and window is
            // 1024: the first tick scans indices 0..1023, the next scans 1024..1599 and then
            // 0..447, and the cursor becomes 448.
            int start = (int) (tag.getLong("cursor") % Math.max(1, total));
            int window = Math.min(total, 1024);
            boolean incomplete = false;
            boolean noSeeds = false;
            java.util.HashSet<BlockPos> seedNeeds = new java.util.HashSet<>();
            for (int n = 0; n < window; n++) {
                int i = (start + n) % total;
                // The index maps row by row. With width 40, i = 85 gives X offset 5 and Z offset
                // 2.
                BlockPos p = new BlockPos(Math.min(a.getX(), b.getX()) + (i % width), a.getY(), Math.min(a.getZ(), b.getZ()) + (i / width));
                if (!level.hasChunkAt(p)) {
                    // An unloaded column is unknown: never act on it, but remember that the scan was incomplete.
                    incomplete = true;
                    continue;
                }
                BlockState state = level.getBlockState(p);
                // A vacant spot is air or an obstacle over soil that is not yet farmland, or any
                // obstacle over soil. Ties keep the first spot found in scan order.
                if (state.isAir() || farmObstacle(state)) {
                    if (soil(level, p.below()) && (!level.getBlockState(p.below()).is(Blocks.FARMLAND) || farmObstacle(state))
                            && (vacant == null || p.distManhattan(device.position) < vacant.distManhattan(device.position))) {
                        vacant = p;
                    }
                }
                // The strict comparison keeps the earliest-scanned crop among equally near mature
                // ones.
                if (cropAllowed(device, state.getBlock()) && CropRules.mature(state) && p.distManhattan(device.position) < distance) {
                    target = p;
                    harvest = true;
                    distance = p.distManhattan(device.position);
                }
            }
            boolean selfserve = false;
            // Assumes the inventory has at least 27 slots; true if any slot holds something that
            // maps to an allowed crop.
            for (int slot = 0; slot < 27; slot++) if (cropAllowed(device, crop(inventory.getItem(slot).getItem()))) selfserve = true;
            // With nothing to harvest or replant, prepare the nearest spot: clear an obstacle, or till
            // when no seeds are carried.
            if (target == null && vacant != null && replant.isEmpty() && (!selfserve || farmObstacle(level.getBlockState(vacant)))) {
                if (approach(level, device, vacant, 3.0)) {
                    if (farmObstacle(level.getBlockState(vacant))) clearFarmObstacle(level, device, vacant);
                    else till(level, device, vacant.below());
                }
                return;
            }
            // Pending replants are checked even when a harvest target exists. replantDistance
            // starts at MAX rather than the harvest distance, so any replant with a seed in stock
            // replaces the harvest target.
            if (target == null || !replant.isEmpty()) {
                int replantDistance = Integer.MAX_VALUE;
                for (net.minecraft.nbt.Tag entry : replant) {
                    // Entries were read as compound tags (type 10), so the cast holds for lists
                    // written by this method.
                    CompoundTag item = (CompoundTag) entry;
                    BlockPos p = BlockPos.of(item.getLong("pos"));
                    Block crop = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(item.getString("crop")));
                    if (level.hasChunkAt(p) && (level.getBlockState(p).isAir() || farmObstacle(level.getBlockState(p))) && soil(level, p.below()) && cropAllowed(device, crop)) {
                        // A replant spot without its own seed sets noSeeds and never becomes a
                        // target.
                        if (inventory.countItem(seed(crop)) == 0) {
                            // Hold this harvested spot for its own seed so the sowing pass below
                            // does not plant a different crop there.
                            seedNeeds.add(p);
                            noSeeds = true;
                            continue;
                        }
                        if (p.distManhattan(device.position) < replantDistance) {
                            replantDistance = p.distManhattan(device.position);
                            target = p;
                            harvest = false;
                            nextCrop = crop;
                            distance = p.distManhattan(device.position);
                        }
                    }
                }
                // Sow any empty soil with a carried seed.
                if (target == null)
                for (int n = 0; n < window; n++) {
                    int i = (start + n) % total;
                    BlockPos p = new BlockPos(Math.min(a.getX(), b.getX()) + (i % width), a.getY(), Math.min(a.getZ(), b.getZ()) + (i / width));
                    if (level.hasChunkAt(p) && level.getBlockState(p).isAir() && soil(level, p.below())) {
                        // The machine's own position is only sown while its entity is active.
                        if (p.equals(device.position) && !device.machine.getBoolean("entityActive")) continue;
                        // Spots waiting for their own seed are skipped.
                        if (seedNeeds.contains(p)) continue;
                        boolean selfsupplied = false;
                        // noSeeds is set once any sowable spot exists while no allowed seed is
                        // carried. That later routes to needSupply instead of waiting.
                        for (int examine = 0; examine < 27; examine++) if (cropAllowed(device, crop(inventory.getItem(examine).getItem()))) selfsupplied = true;
                        if (!selfsupplied) noSeeds = true;
                        for (int slot = 0; slot < 27; slot++) {
                            Block c = crop(inventory.getItem(slot).getItem());
                            if (cropAllowed(device, c) && p.distManhattan(device.position) < distance) {
                                target = p;
                                nextCrop = c;
                                distance = p.distManhattan(device.position);
                                break;
                            }
                        }
                    }
                }
            }
            // Keep the previously chosen target while it is still valid.
            if (tag.contains("target") && (replant.isEmpty() || nextCrop == null)) {
                BlockPos cached = BlockPos.of(tag.getLong("target"));
                if (level.hasChunkAt(cached)) {
                    BlockState state = level.getBlockState(cached);
                    if (tag.getBoolean("targetHarvest") && cropAllowed(device, state.getBlock()) && CropRules.mature(state)) {
                        target = cached;
                        harvest = true;
                        nextCrop = null;
                    } else if (!tag.getBoolean("targetHarvest") && state.isAir() && soil(level, cached.below())) {
                        Block crop = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("targetCrop")));
                        if (cropAllowed(device, crop) && inventory.countItem(seed(crop)) > 0) {
                            target = cached;
                            harvest = false;
                            nextCrop = crop;
                        }
                    }
                }
            }
            if (target != null) {
                tag.putLong("target", target.asLong());
                tag.putBoolean("targetHarvest", harvest);
                // For a harvest target, the crop recorded is the block currently at the target,
                // not nextCrop, which is null on that path.
                tag.putString("targetCrop", BuiltInRegistries.BLOCK.getKey(harvest ? level.getBlockState(target).getBlock() : nextCrop).toString());
            } else tag.remove("target");
            // Advanced even if this tick found nothing, so the next tick scans the following
            // window.
            tag.putLong("cursor", (start + window) % Math.max(1, total));
            if (target == null) {
                // With no target, the order is: missing seeds first, then produce to deliver, then
                // waiting. Waiting happens only after a complete scan; an incomplete one means
                // unloaded columns may still hold work.
                if (noSeeds) {
                    needSupply(device);
                    return;
                }
                if (hasProduce(device, inventory)) {
                    if (!incomplete) waitAfterDeposit(level, device, "work", "waiting_growth");
                    else {
                        tag.putString("job", "deliver");
                        tag.putString("resume", "work");
                    }
                } else if (!incomplete) waitAfterDeposit(level, device, "work", "waiting_growth");
                else {
                    tag.putString("state", "searching");
                    // Overworld game time is used so the delay is measured on one clock whatever
                    // dimension the device is in.
                    tag.putLong("nextAction", level.getServer().overworld().getGameTime() + 40L);
                }
                return;
            }
            // Not in reach yet: try again next tick with the same stored target.
            if (!approach(level, device, target, 3.0)) return;
            if (harvest) {
                BlockState state = level.getBlockState(target);
                FakePlayer player = MinerRuntime.actor(level, device);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                if (!MinerRuntime.allowed(level, device, target)) {
                    tag.putString("state", "protected");
                    tag.putString("job", "");
                    return;
                }
                // Re-read after the permission check. If the crop changed meanwhile, skip this
                // tick rather than break a different state.
                if (!level.getBlockState(target).equals(state)) return;
                List<ItemStack> drops = Block.getDrops(state, level, target, null, player, ItemStack.EMPTY);
                // Drops are test-fitted into a copy, so a partial fit never changes the real
                // inventory. Either all predicted drops fit or the device goes to deliver.
                SimpleContainer trial = new SimpleContainer(27);
                for (int slot = 0; slot < 27; slot++) trial.setItem(slot, inventory.getItem(slot).copy());
                for (ItemStack item : drops) {
                    if (!trial.addItem(item.copy()).isEmpty()) {
                        // The drops would not fit: deliver first, then resume work.
                        tag.putString("job", "deliver");
                        tag.putString("resume", "work");
                        return;
                    }
                }
                MachineDrops.Result broken = MachineDrops.breakBlock(player, target);
                if (!broken.broken()) {
                    tag.putString("state", "protected");
                    tag.putString("job", "");
                    return;
                }
                for (ItemStack item : broken.drops()) {
                    ItemStack left = inventory.addItem(item.copy());
                    // The real drops can differ from the prediction, so anything that still does
                    // not fit is dropped in the world rather than lost.
                    if (!left.isEmpty()) Block.popResource(level, target, left);
                }
                MinerRuntime.saveInventory(level, device, inventory);
                // The replant list is capped at 4096 entries. Past that, a harvested spot is not
                // reserved and may be sown with any carried seed.
                if (replant.size() < 4096) {
                    CompoundTag item = new CompoundTag();
                    item.putLong("pos", target.asLong());
                    // Uses the state captured before breaking, since the block is gone now.
                    item.putString("crop", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                    replant.add(item);
                    tag.put("replant", replant);
                }
                tag.remove("target");
                tag.putLong("harvested", tag.getLong("harvested") + 1L);
                tag.putString("state", "harvesting");
                return;
            }
            if (farmObstacle(level.getBlockState(target))) {
                clearFarmObstacle(level, device, target);
                return;
            }
            BlockState planting = CropRules.planting(nextCrop);
            if (!planting.canSurvive(level, target)) {
                till(level, device, target.below());
                // Plant in the same tick only if tilling left the job running and made the spot fit.
                if (!tag.getString("job").equals("work") || !planting.canSurvive(level, target)) return;
            }
            if (!planting.canSurvive(level, target)) return;
            if (!MinerRuntime.allowed(level, device, target)) return;
            FakePlayer player = MinerRuntime.actor(level, device);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(seed(nextCrop)));
            // A simulated right-click on the top face of the soil lets protection handlers veto
            // planting before any block changes.
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, target.below(), new BlockHitResult(Vec3.atCenterOf(target.below()), Direction.UP, target.below(), false));
            if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseItem() == TriState.FALSE) {
                tag.putString("state", "protected");
                tag.putString("job", "");
                return;
            }
            // Re-checked because event handlers may have altered the spot.
            if (!level.getBlockState(target).isAir() || !planting.canSurvive(level, target)) return;
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, target);
            // Flag 3 updates neighbours and sends the change to clients.
            if (!level.setBlock(target, planting, 3)) return;
            // A true result means the placement was cancelled. The snapshot restores the prior
            // block, and no seed is consumed.
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
                snapshot.restore();
                tag.putString("state", "protected");
                tag.putString("job", "");
                return;
            }
            // The seed is removed only after the placement is confirmed.
            inventory.removeItemType(seed(nextCrop), 1);
            MinerRuntime.saveInventory(level, device, inventory);
            BlockPos planted = target;
            // Removes every replant entry for this position, including duplicates.
            replant.removeIf(t -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$farm$4(Lnet/minecraft/core/BlockPos;Lnet/minecraft/nbt/Tag;)Z");
                try {
                    return BlockPos.of(((CompoundTag) t).getLong("pos")).equals(planted);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$farm$4(Lnet/minecraft/core/BlockPos;Lnet/minecraft/nbt/Tag;)Z",
                            e1, null);
                    throw e1;
                }
            });
            tag.put("replant", replant);
            tag.remove("target");
            tag.putString("state", "planting");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farm(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V",
                    e, device);
            throw e;
        }
    }

    /**
     * Blocks that farming breaks before tilling or planting; the flowers tag covers the flower
     * blocks.
     */
    public static boolean farmObstacle(BlockState state) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farmObstacle(Lnet/minecraft/world/level/block/state/BlockState;)Z");
        try {
            return state.is(Blocks.SNOW) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH) || state.is(BlockTags.FLOWERS);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farmObstacle(Lnet/minecraft/world/level/block/state/BlockState;)Z",
                    e, null);
            throw e;
        }
    }

    private static void clearFarmObstacle(ServerLevel level, DeviceRecord device, BlockPos spot) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#clearFarmObstacle(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V");
        try {
            BlockState state = level.getBlockState(spot);
            // Re-checked because the spot may have changed since it was chosen.
            if (!farmObstacle(state)) return;
            FakePlayer player = MinerRuntime.actor(level, device);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!MinerRuntime.allowed(level, device, spot)) return;
            MachineDrops.Result broken = MachineDrops.breakBlock(player, spot);
            if (!broken.broken()) {
                device.machine.putString("state", "protected");
                device.machine.putString("job", "");
                return;
            }
            List<ItemStack> drops = broken.drops();
            SimpleContainer inventory = MinerRuntime.inventory(level, device);
            for (ItemStack item : drops) {
                ItemStack left = inventory.addItem(item.copy());
                if (!left.isEmpty()) Block.popResource(level, spot, left);
            }
            MinerRuntime.saveInventory(level, device, inventory);
            // After clearing, the state is set to "tilling", since the soil below still needs
            // preparing.
            device.machine.putString("state", "tilling");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#clearFarmObstacle(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V",
                    e, device);
            throw e;
        }
    }

    private static boolean soil(ServerLevel level, BlockPos position) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#soil(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z");
        try {
            BlockState state = level.getBlockState(position);
            // Soil is data-driven through the block tag mobilenetworksiot:farmer_soils, so
            // datapacks decide which blocks count.
            return state.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "farmer_soils")));
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#soil(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z",
                    e, null);
            throw e;
        }
    }

}
