/*
 * Re-checks a miner's planned positions in resumable slices, to find blocks that still need work
 * before the job is declared finished. The machine tag stores the scan state: the cursor into
 * MinerPlan's target order, whether the current pass found work, whether a pass has restarted from
 * the start, and a finished flag. next is called repeatedly, and reset clears that state so that
 * the following scan starts over from the first position.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.AABB;

@DiagnosticsInstrumented
/** Re-scans the mining volume for blocks that still need work. */
public final class MiningRecheck {
    public MiningRecheck() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#<init>()V");
        try {
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#<init>()V", error, null);
            throw error;
        }
    }

    /** Returns the next block that still needs work, scanning at most 512 positions per call, or null. */
    public static BlockPos next(ServerLevel level, DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#next(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Lnet/minecraft/core/BlockPos;");
        try {
        CompoundTag t = device.machine;
        t.putBoolean("rechecking", true);
        // An absent cursor reads as 0, so a fresh or reset device starts at the first planned
        // position.
        long cursor = t.getLong("verifyCursor");
        for (int n = 0; n < 512; n++) {
            BlockPos target = MinerPlan.target(t, cursor);
            if (target == null) {
                // Finish only after a full pass found nothing; otherwise start another pass.
                if (t.getBoolean("verifyDirty") || !t.getBoolean("verifyEmptyPass")) {
                    t.putLong("verifyCursor", 0L);
                    t.putBoolean("verifyDirty", false);
                    t.putBoolean("verifyEmptyPass", true);
                    // The next scan is scheduled 10 overworld ticks later.
                    t.putLong("nextAction", level.getServer().overworld().getGameTime() + 10L);
                    return null;
                }
                AABB area = MinerPlan.bounds(t);
                // The falling-block check covers the area's footprint from its bottom up to the
                // build limit, so blocks still dropping from above are counted.
                AABB falling = new AABB(area.minX, area.minY, area.minZ, area.maxX,
                        level.getMaxBuildHeight(), area.maxZ);
                if (!level.getEntitiesOfClass(FallingBlockEntity.class, falling, entity -> {
                    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#lambda$next$0(Lnet/minecraft/world/entity/item/FallingBlockEntity;)Z");
                    try {
                        return !entity.isRemoved() && !entity.isNoGravity();
                    } catch (Throwable error) {
                        IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#lambda$next$0(Lnet/minecraft/world/entity/item/FallingBlockEntity;)Z", error, null);
                        throw error;
                    }
                }).isEmpty()) {
                    // Blocks are still falling into the area: scan again later.
                    t.putLong("verifyCursor", 0L);
                    t.putLong("nextAction", level.getServer().overworld().getGameTime() + 10L);
                    return null;
                }
                t.putBoolean("verifyFinished", true);
                return null;
            }
            // In an unloaded chunk the cursor is not advanced, so the same position is returned
            // and retried on the next call.
            if (!level.hasChunkAt(target)) {
                device.machine.putLong("target", target.asLong());
                t.putLong("verifyCursor", cursor);
                return target;
            }
            // The device's own block is never counted as work. A found block advances the cursor
            // past itself and marks the pass as dirty, so a further clean pass will be needed.
            if (!target.equals(device.position) && MinerRuntime.workBlock(level, target, level.getBlockState(target))) {
                t.putLong("verifyCursor", cursor + 1L);
                t.putBoolean("verifyDirty", true);
                t.putBoolean("verifyEmptyPass", false);
                t.putLong("target", target.asLong());
                return target;
            }
            cursor++;
        }
        // When the budget runs out, the cursor is saved so that the next call resumes exactly
        // where this one stopped.
        t.putLong("verifyCursor", cursor);
        return null;
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#next(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Lnet/minecraft/core/BlockPos;", error, device);
            throw error;
        }
    }

    /** Clears the verification state. */
    public static void reset(DeviceRecord d) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#reset(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V");
        try {
        // Removing these keys makes the next scan start at cursor 0 with no empty pass recorded.
        for (String key : List.of("verifyCursor", "verifyFinished", "verifyEmptyPass", "verifyDirty", "rechecking")) {
            d.machine.remove(key);
        }
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningRecheck#reset(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V", error, d);
            throw error;
        }
    }
}
