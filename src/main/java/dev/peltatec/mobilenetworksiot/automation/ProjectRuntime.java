/*
 * Routes player commands to project devices and drives their periodic server work. command checks
 * ownership and whether the request was local, then hands builder, architect table, beacon and
 * sentinel records to their runtimes. For miners it writes select, resume and stop into the
 * record's machine tag. tick updates beacons on game times divisible by 20, then walks every
 * device round robin. It gives enabled builders that have a job a BuilderRuntime tick until a 3 ms
 * budget runs out, and the static cursor carries the position between calls.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.schematic.BuilderRuntime;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@DiagnosticsInstrumented
public final class ProjectRuntime {
    // Round-robin cursor so every builder gets a turn across ticks
    private static int nextProject;

    public ProjectRuntime() {
    }

    /**
     * The owner and select checks run before any delegation, so builders and sentinels also refuse
     * a select sent remotely.
     */
    public static void command(ServerPlayer player, DeviceRecord record, CompoundTag data, boolean local) {
        if (!record.owner.equals(player.getUUID())) {
            throw new IllegalArgumentException("iot.error.owner");
        }
        String action = data.getString("command");
        if (action.equals("select") && !local) {
            throw new IllegalArgumentException("iot.error.screwdriver");
        }
        if (record.type.equals("builder") || record.type.equals("architect_table")) {
            BuilderRuntime.command(player, record, data);
            return;
        }
        if (record.type.equals("multidimensional_beacon")) {
            if (!local) {
                throw new IllegalArgumentException("iot.error.screwdriver");
            }
            BeaconRuntime.link(player, record);
            return;
        }
        if (record.type.equals("sentinel")) {
            SentinelRuntime.command(player, record, data, local);
            return;
        }
        switch (action) {
            case "select" -> MinerSelection.begin(player, record, data);
            case "resume" -> {
                // Resume is refused until the machine tag holds both a and b.
                if (!record.machine.contains("a") || !record.machine.contains("b")) {
                    throw new IllegalArgumentException("iot.error.selection_area_first");
                }
                record.machine.putString("job", "work");
                record.machine.putString("state", "working");
            }
            case "stop" -> {
                record.machine.putString("job", "");
                record.machine.putString("state", "idle");
                // stopRequested is raised only while entityActive is set.
                if (record.machine.getBoolean("entityActive")) {
                    record.machine.putBoolean("stopRequested", true);
                }
            }
            default -> throw new IllegalArgumentException("iot.error.settings");
        }
        // Only the miner actions reach this line, because the delegated branches return earlier.
        DeviceStore.get(player.getServer()).setDirty();
    }

    public static void tick(MinecraftServer server) {
        if (server.overworld().getGameTime() % 20L == 0L) {
            for (DeviceRecord record : DeviceStore.get(server).all()) {
                if (record.type.equals("multidimensional_beacon")) {
                    BeaconRuntime.update(server, record);
                }
            }
        }
        // Builder work is limited to about 3 ms per server tick
        long deadline = System.nanoTime() + 3_000_000L;
        List<DeviceRecord> devices = DeviceStore.get(server).all();
        int count = devices.size();
        for (int index = 0; index < count; index++) {
            // floorMod keeps the index in range even after the cursor overflows to negative
            // values: with 5 devices and cursor -3 it picks index 2. The cursor advances once per
            // visited record, whether or not that record is handled.
            DeviceRecord record = devices.get(Math.floorMod(nextProject++, count));
            if (!(record.type.equals("builder") || record.type.equals("architect_table"))
                    || !record.enabled) {
                continue;
            }
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(record.dimension)));
            if (level == null) {
                continue;
            }
            // A builder without a job releases its BuilderRuntime state by id and uses none of the
            // time budget.
            if (record.machine.getString("job").isEmpty()) {
                BuilderRuntime.release(record.id);
                continue;
            }
            // Skipped and idle records are still handled past the deadline. This record keeps its
            // turn and goes first on the next tick.
            if (System.nanoTime() > deadline) {
                // Undoes this record's increment so the resume point is this record.
                nextProject--;
                return;
            }
            // A failing builder tick becomes an error state with its message, or a fallback key
            // when the message is null. Its job is cleared, so the next pass releases it instead
            // of retrying.
            try {
                BuilderRuntime.tick(level, record);
            } catch (RuntimeException exception) {
                record.machine.putString("state", "error");
                record.machine.putString("lastError", exception.getMessage() == null
                        ? "iot.builder.file_error" : exception.getMessage());
                record.machine.putString("job", "");
            }
            // Marked dirty after every builder tick, failed ones included.
            DeviceStore.get(server).setDirty();
        }
    }
}
