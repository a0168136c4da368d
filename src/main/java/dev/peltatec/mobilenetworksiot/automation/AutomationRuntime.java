package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceNames;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.miner.MinerCentral;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

@DiagnosticsInstrumented
public final class AutomationRuntime {
    public static final List<String> SPECIES = List.of("cow", "sheep", "pig", "chicken");
    public static final List<String> CROPS = List.of("all", "wheat", "carrot", "potato", "beetroot", "sugar_cane", "cactus", "nether_wart");

    private AutomationRuntime() {}

    public static void defaults(DeviceRecord d) {
        d.machine.putString("state", "idle");
        // These types start with job "work". The rest have no job, so action ignores them until
        // resumed.
        if (Set.of("storage", "connector", "exporter", "importer").contains(d.type)) d.machine.putString("job", "work");
        d.machine.putString("crop", "all");
        // Each species gets a default limit of 10.
        CompoundTag limits = new CompoundTag(); for (String species : SPECIES) limits.putInt(species, 10);
        d.machine.put("limits", limits);
    }

    public static void validateSettings(ServerPlayer p, DeviceRecord d, CompoundTag data) {
        String name = DeviceNames.clean(data.contains("name") ? data.getString("name") : d.name);
        // The device's own id is passed, so keeping its current name is not treated as a
        // duplicate.
        if (!DeviceStore.get(p.getServer()).available(d.owner, name, d.id)) throw new IllegalArgumentException("iot.error.duplicate");
        if (d.type.equals("farmer") && !CROPS.contains(data.getString("crop"))) throw new IllegalArgumentException("iot.error.settings");
        if (d.type.equals("caretaker")) {
            CompoundTag limits = data.getCompound("limits");
            // Every species must be present with a limit from 0 to 64 inclusive.
            for (String species : SPECIES) if (!limits.contains(species) || limits.getInt(species) < 0 || limits.getInt(species) > 64) throw new IllegalArgumentException("iot.error.population");
        }
        if (d.type.equals("storage")) {
            ListTag filter = data.getList("filter", Tag.TAG_STRING);
            // At most 54 entries are allowed. Each one must parse, be a registered item and not be
            // air.
            if (filter.size() > 54) throw new IllegalArgumentException("iot.error.filter");
            for (Tag value : filter) {
                var id = ResourceLocation.tryParse(value.getAsString());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) == Items.AIR) throw new IllegalArgumentException("iot.error.filter");
            }
        }
    }

    /**
     * Assumes validateSettings has passed. The name changes only when the data contains one.
     */
    private static void settings(DeviceRecord d, CompoundTag data) {
        if (data.contains("name")) d.name = DeviceNames.clean(data.getString("name"));
        if (d.type.equals("farmer")) d.machine.putString("crop", data.getString("crop"));
        if (d.type.equals("caretaker")) d.machine.put("limits", data.getCompound("limits").copy());
    }

    public static void command(ServerPlayer p, DeviceRecord d, CompoundTag data, boolean local) {
        // Ownership is checked before any delegation, so project, port and miner-central commands
        // all pass this check.
        if (!d.owner.equals(p.getUUID())) throw new IllegalArgumentException("iot.error.owner");
        if (DeviceKinds.project(d.type)) { ProjectRuntime.command(p, d, data, local); return; }
        if (ItemPortRuntime.isPort(d)) { ItemPortRuntime.command(p, d, data, local); return; }
        if (d.type.equals("miner_central")) { MinerCentral.command(p, d, data, local); return; }
        String cmd = data.getString("command");
        CompoundTag t = d.machine;
        switch (cmd) {
            case "select" -> MinerSelection.begin(p, d, data);
            case "settings" -> { validateSettings(p, d, data); settings(d, data); }
            case "linkHub" -> {
                if (!local || !d.type.equals("connector")) throw new IllegalArgumentException("iot.error.screwdriver");
                validateSettings(p, d, data);
                // A missing hub UUID unlinks the connector.
                if (!data.hasUUID("hub")) t.remove("hub");
                else {
                    var hub = DeviceStore.get(p.getServer()).find(data.getUUID("hub"));
                    if (hub == null || !hub.type.equals("storage") || !hub.owner.equals(p.getUUID())) throw new IllegalArgumentException("iot.error.owner");
                    t.putUUID("hub", hub.id);
                }
                settings(d, data); t.putString("job", "work"); t.putString("state", "relaying");
            }
            case "deposit", "withdraw" -> {
                if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                transfer(p, d, data, cmd.equals("deposit")); return;
            }
            case "rule" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                // Selection is forced to "output", so rules only configure output ports.
                validateSettings(p, d, data); data.putString("selection", "output"); configurePort(IoTNetwork.level(p, d), d, data); }
            case "removePort" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                // Removes every output whose pos equals the given chest position.
                ListTag ports = t.getList("outputs", Tag.TAG_COMPOUND); ports.removeIf(v -> ((CompoundTag) v).getLong("pos") == data.getLong("chest")); t.put("outputs", ports); t.putString("job", ""); t.putString("state", "idle"); }
            case "clearPorts" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                t.remove("input"); t.remove("outputs"); t.putString("job", ""); t.putString("state", "idle"); }
            // A stop flag is only raised for a mobile miner whose entity is active. Every device
            // is set idle, and nextAction is reset to 0.
            case "stop" -> { if (MinerRuntime.mobile(d) && t.getBoolean("entityActive")) t.putBoolean("stopRequested", true); t.putLong("nextAction", 0); t.putString("job", ""); t.putString("state", "idle"); }
            // Storage can always resume. Other types need corners a and b and a supply point, and
            // farmers and caretakers also need a chest. Otherwise iot.error.chest is thrown, after
            // stopRequested has already been cleared.
            case "resume" -> { t.remove("stopRequested"); if (d.type.equals("storage") || (t.contains("a") && t.contains("b") && t.contains("supply") && (!(d.type.equals("farmer") || d.type.equals("caretaker")) || t.contains("chest")))) { t.putString("job", "work"); t.putString("state", "working"); } else throw new IllegalArgumentException("iot.error.chest"); }
            case "home" -> { t.remove("stopRequested"); if (d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings"); t.putString("job", "home"); t.putString("state", "returning"); }
            case "setHome" -> { if (!local || d.type.equals("storage")) throw new IllegalArgumentException("iot.error.screwdriver"); t.putLong("home", d.position.asLong()); }
            default -> throw new IllegalArgumentException("iot.error.settings");
        }
        // Only commands that fall through the switch reach this point. Deposit and withdraw return
        // inside their case.
        MinerRuntime.release(d.id); DeviceStore.get(p.getServer()).setDirty();
    }

    public static BlockPos selectionPoint(ServerLevel l, DeviceRecord d, BlockPos p) {
        if (d.type.equals("farmer") && FarmLayoutRuntime.special(d)) return p;
        // When soil reports true for the clicked block, the block above it is used.
        return d.type.equals("farmer") && soil(l, p) ? p.above() : p;
    }

    public static void configureSelection(ServerPlayer p, DeviceRecord d, CompoundTag data) {
        validateSettings(p, d, data); var l = p.serverLevel();
        if (d.type.equals("storage")) { configurePort(l, d, data); return; }
        var a = BlockPos.of(data.getLong("a")); var b = BlockPos.of(data.getLong("b"));
        // Coordinates are widened to long before subtracting so extreme positions cannot overflow
        // int. Bounds are inclusive: a.x = 0 and b.x = 31 gives width 32, the farmer maximum. A 32
        // × 32 farm hits the 1024-block cap exactly. Caretakers are limited to 16 × 16 and a
        // height difference of 8; farmer corners must share one Y.
        long width = Math.abs((long)a.getX() - b.getX()) + 1, depth = Math.abs((long)a.getZ() - b.getZ()) + 1;
        if (width > (d.type.equals("farmer") ? 32 : 16) || depth > (d.type.equals("farmer") ? 32 : 16) || width * depth > 1024 || Math.abs(a.getY() - b.getY()) > (d.type.equals("farmer") ? 0 : 8)) throw new IllegalArgumentException(d.type.equals("farmer") ? "iot.error.farm_area" : "iot.error.care_area");
        for (var q : List.of(a, b, BlockPos.of(data.getLong("supply")))) validatePoint(l, d, q);
        if (!InventoryAccess.available(l, BlockPos.of(data.getLong("supply")))) throw new IllegalArgumentException("iot.error.chest");
        // A chest is required for farmers and optional for caretakers. Each chest is checked for
        // range and inventory access before it is stored.
        if (d.type.equals("farmer") || (d.type.equals("caretaker") && data.contains("chest"))) { var chest = BlockPos.of(data.getLong("chest")); validatePoint(l, d, chest); if (!InventoryAccess.available(l, chest)) throw new IllegalArgumentException("iot.error.chest"); d.machine.putLong("chest", chest.asLong()); }
        settings(d, data);
        for (String k : List.of("a", "b", "supply")) d.machine.putLong(k, data.getLong(k));
        // The cursor is reset and target and replant are cleared, so work restarts from the first
        // cell. The device is left idle until resumed.
        d.machine.putLong("origin", d.position.asLong()); d.machine.putLong("cursor", 0); d.machine.remove("target"); d.machine.remove("replant"); d.machine.putString("job", ""); d.machine.putString("state", "idle"); MinerRuntime.release(d.id); DeviceStore.get(p.getServer()).setDirty();
    }

    /**
     * Points must be within build height, inside the world border, and no more than 128 blocks
     * from the device on X and on Z.
     */
    private static void validatePoint(ServerLevel l, DeviceRecord d, BlockPos p) { if (l.isOutsideBuildHeight(p) || !l.getWorldBorder().isWithinBounds(p) || Math.abs((long)p.getX() - d.position.getX()) > 128 || Math.abs((long)p.getZ() - d.position.getZ()) > 128) throw new IllegalArgumentException("iot.error.area"); }

    /**
     * Job checks run in a fixed order: special farm layouts first, then waitSupply, then supply.
     * Only "work" reaches the type switch.
     */
    public static void action(ServerLevel l, DeviceRecord d) {
        if (d.type.equals("farmer") && FarmLayoutRuntime.special(d) && d.machine.getString("job").equals("work")) { FarmLayoutRuntime.action(l, d); return; }
        if (d.type.equals("farmer") && d.machine.getString("job").equals("waitSupply")) { waitForSupply(l, d); return; }
        if (d.machine.getString("job").equals("supply")) { supply(l, d); return; }
        if (!d.machine.getString("job").equals("work")) return;
        switch (d.type) {
            // Farming runs only when hydrate returns true.
            case "farmer" -> { if (FarmLayoutRuntime.hydrate(l, d)) farm(l, d); }
            case "caretaker" -> care(l, d);
            case "storage" -> organize(l, d);
            default -> { }
        }
    }

    public static boolean reach(ServerLevel l, DeviceRecord d, Vec3 target, double range) { return reachFrom(l, d, d.position, target, range); }

}
