/*
 * Keeps every registered device in a map keyed by device id, saved with the world on the
 * overworld's data storage under "mobilenetworksiot_devices". On disk it is an NBT "devices" list
 * plus a "schema" number. get creates or loads the store through the constructor, load and save.
 * add, remove and rememberOwner change the map and call setDirty so the game writes it back. Names
 * are unique per owner after DeviceNames.key: available checks this, and add and both nextName
 * overloads rely on it. Removing a device also tells the chunk loader and the builder, sentinel,
 * miner and computer-control helpers to drop that id.
 */
package dev.peltatec.mobilenetworksiot.device;

import dev.peltatec.mobilenetworksiot.automation.SentinelRuntime;
import dev.peltatec.mobilenetworksiot.integration.ComputerControl;
import dev.peltatec.mobilenetworksiot.miner.MinerRecovery;
import dev.peltatec.mobilenetworksiot.schematic.BuilderRuntime;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

@DiagnosticsInstrumented
public final class DeviceStore extends SavedData {
    /**
     * Insertion-ordered, so all() and save() list devices in the order they were loaded or added;
     * putting an id that is already present keeps its original position.
     */
    private final Map<UUID, DeviceRecord> devices;

    public DeviceStore() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#<init>()V");

        try {
            devices = new LinkedHashMap<>();
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#<init>()V", thrown, null);
            throw thrown;
        }
    }

    public static DeviceStore get(MinecraftServer server) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#get(Lnet/minecraft/server/MinecraftServer;)Ldev/peltatec/mobilenetworksiot/device/DeviceStore;");

        try {
            // computeIfAbsent returns the store already held by the data storage, or else builds
            // one from the saved tag through load or as a new empty store; tying it to the
            // overworld gives every dimension the same store.
            return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(DeviceStore::new, DeviceStore::load), "mobilenetworksiot_devices");
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#get(Lnet/minecraft/server/MinecraftServer;)Ldev/peltatec/mobilenetworksiot/device/DeviceStore;", thrown, null);
            throw thrown;
        }
    }

    /**
     * Each compound in "devices" becomes a record via DeviceRecord.load and is put directly,
     * without the availability check that add performs; a later entry with the same id replaces an
     * earlier one, and neither "schema" nor lookup is read.
     */
    static DeviceStore load(CompoundTag tag, HolderLookup.Provider lookup) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#load(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Ldev/peltatec/mobilenetworksiot/device/DeviceStore;");

        try {
            var store = new DeviceStore();
            // A missing "devices" key yields an empty list, so a tag without devices loads as an
            // empty store.
            for (var value : tag.getList("devices", Tag.TAG_COMPOUND)) {
                var device = DeviceRecord.load((CompoundTag) value);
                store.devices.put(device.id, device);
            }
            return store;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#load(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Ldev/peltatec/mobilenetworksiot/device/DeviceStore;", thrown, null);
            throw thrown;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#save(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;");

        try {
            var list = new ListTag();
            devices.values().forEach(device -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$save$0(Lnet/minecraft/nbt/ListTag;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V");

                try {
                    list.add(device.save());
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$save$0(Lnet/minecraft/nbt/ListTag;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V", thrown, device);
                    throw thrown;
                }
            });
            tag.put("devices", list);
            tag.putInt("schema", 1);
            return tag;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#save(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", thrown, null);
            throw thrown;
        }
    }

    public List<DeviceRecord> all() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#all()Ljava/util/List;");

        try {
        // Returns an unmodifiable snapshot, so callers can keep iterating it while devices are
        // added or removed.
        return List.copyOf(devices.values());
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#all()Ljava/util/List;", thrown, null);
            throw thrown;
        }
    }

    /**
     * Tries base + " 1", base + " 2" and so on until available reports no clash; with "Miner 1"
     * and "miner 2" already owned, base "Miner" yields "Miner 3". If a candidate fails
     * DeviceNames.clean, available throws IllegalArgumentException instead of letting the loop
     * continue.
     */
    public String nextName(UUID owner, String base) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#nextName(Ljava/util/UUID;Ljava/lang/String;)Ljava/lang/String;");

        try {
            var index = 1;
            while (!available(owner, base + " " + index, new UUID(0, 0))) {
                index++;
            }
            return base + " " + index;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#nextName(Ljava/util/UUID;Ljava/lang/String;)Ljava/lang/String;", thrown, null);
            throw thrown;
        }
    }

    /**
     * Filters by owner, then sorts by name ignoring case, so "beta" and "Alpha" come back as
     * "Alpha", "beta". toList gives an unmodifiable list, but its elements are the stored record
     * objects themselves.
     */
    public List<DeviceRecord> owned(UUID owner) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#owned(Ljava/util/UUID;)Ljava/util/List;");

        try {
            return devices.values().stream().filter(device -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$owned$1(Ljava/util/UUID;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z");

                try {
                    return device.owner.equals(owner);
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$owned$1(Ljava/util/UUID;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z", thrown, device);
                    throw thrown;
                }
            }).sorted(Comparator.comparing(device -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$owned$2(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Ljava/lang/String;");

                try {
                    return device.name;
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$owned$2(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Ljava/lang/String;", thrown, device);
                    throw thrown;
                }
            }, String.CASE_INSENSITIVE_ORDER)).toList();
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#owned(Ljava/util/UUID;)Ljava/util/List;", thrown, null);
            throw thrown;
        }
    }

    public DeviceRecord find(UUID id) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#find(Ljava/util/UUID;)Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;");

        try {
        // Returns null when no device has this id.
        return devices.get(id);
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#find(Ljava/util/UUID;)Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;", thrown, null);
            throw thrown;
        }
    }

    /**
     * Throws IllegalArgumentException("iot.error.duplicate") when another device of the same owner
     * has a name with the same key. The record's own id is excluded from that check, so re-adding
     * an existing record under its current name passes and replaces the entry in place.
     */
    public void add(DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#add(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V");

        try {
            if (!available(device.owner, device.name, device.id)) {
                throw new IllegalArgumentException("iot.error.duplicate");
            }
            devices.put(device.id, device);
            // The lifecycle entry is written only after the put succeeds, so a rejected duplicate
            // is never logged as registered.
            IoTDiagnostics.lifecycle(device, "registered");
            // Marks the data for the next world save; without it the added device would be lost on
            // restart.
            setDirty();
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#add(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V", thrown, device);
            throw thrown;
        }
    }

    /**
     * An unknown id is a no-op: nothing is logged, released or marked dirty.
     */
    public void remove(UUID id) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#remove(Ljava/util/UUID;)V");

        try {
            var removed = devices.remove(id);
            if (removed != null) {
                IoTDiagnostics.lifecycle(removed, "removed");
                // Once the record is gone, chunk loading is released and the builder, sentinel,
                // miner and computer-control helpers are told to forget this id.
                DeviceChunkLoader.release(id);
                BuilderRuntime.forget(id);
                SentinelRuntime.forget(id);
                MinerRecovery.forget(id);
                ComputerControl.forget(id);
                setDirty();
            }
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#remove(Ljava/util/UUID;)V", thrown, null);
            throw thrown;
        }
    }

    /**
     * True when no other device of the same owner has a name equal to name after DeviceNames.key;
     * exceptId lets a device keep its own name. Because keys are lowercased, "Pump" clashes with
     * "PUMP" but never with a device of another owner. An invalid name throws instead of returning
     * false.
     */
    public boolean available(UUID owner, String name, UUID exceptId) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#available(Ljava/util/UUID;Ljava/lang/String;Ljava/util/UUID;)Z");

        try {
            // The requested name's key is computed once, while each stored name is re-keyed per
            // comparison, so a stored name that no longer passes clean also makes this throw.
            var normalized = DeviceNames.key(name);
            return devices.values().stream().noneMatch(device -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$available$3(Ljava/util/UUID;Ljava/util/UUID;Ljava/lang/String;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z");

                try {
                    // The owner test comes first, so the costlier key comparison runs only for
                    // devices of the same owner that are not the excepted one.
                    return device.owner.equals(owner) && !device.id.equals(exceptId) && DeviceNames.key(device.name).equals(normalized);
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#lambda$available$3(Ljava/util/UUID;Ljava/util/UUID;Ljava/lang/String;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z", thrown, device);
                    throw thrown;
                }
            });
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#available(Ljava/util/UUID;Ljava/lang/String;Ljava/util/UUID;)Z", thrown, null);
            throw thrown;
        }
    }

    /**
     * Same search as nextName(owner, base) with the fixed base "Câmera", so the first free camera
     * name for an owner with "Câmera 1" is "Câmera 2".
     */
    public String nextName(UUID owner) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#nextName(Ljava/util/UUID;)Ljava/lang/String;");

        try {
        var index = 1;
        while (!available(owner, "Câmera " + index, new UUID(0, 0))) index++;
        return "Câmera " + index;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#nextName(Ljava/util/UUID;)Ljava/lang/String;", thrown, null);
            throw thrown;
        }
    }

    /**
     * Copies the given display name onto every device of owner whose ownerName differs, marking
     * the store dirty only when at least one record changed.
     */
    public void rememberOwner(UUID owner, String name) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceStore#rememberOwner(Ljava/util/UUID;Ljava/lang/String;)V");

        try {
            // owned yields the stored record objects, so assigning ownerName changes the map's
            // entries directly without putting them again.
            for (var device : owned(owner)) if (!device.ownerName.equals(name)) {
                device.ownerName = name;
                setDirty();
            }
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceStore#rememberOwner(Ljava/util/UUID;Ljava/lang/String;)V", thrown, null);
            throw thrown;
        }
    }
}
