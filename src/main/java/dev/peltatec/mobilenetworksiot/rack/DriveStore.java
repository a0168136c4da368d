/*
 * Keeps the server-wide records of hard drives in overworld saved data, keyed by the UUID written
 * on each drive item. mount gives a blank drive a new UUID and record, marks the record as held by
 * a rack and writes the id and usage onto the stack. unmount releases the record only for the rack
 * that holds it. canMount refuses a drive that is already mounted elsewhere or whose stored
 * capacity no longer matches its item.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

@DiagnosticsInstrumented
public final class DriveStore extends SavedData {
	/**
	 * Maps each drive UUID to its stored data; insertion order keeps saves in a stable order.
	 */
	private final Map<UUID, DriveData> drives = new LinkedHashMap<>();

	public static DriveStore get(MinecraftServer server) {
		// Stored once under the overworld, so every dimension shares the same records.
		return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(DriveStore::new, DriveStore::load), "mobilenetworksiot_drives");
	}

	public DriveData find(ItemStack stack) {
		return drives.get(HardDriveItem.id(stack));
	}

	public boolean canMount(ItemStack stack) {
		if (!(stack.getItem() instanceof HardDriveItem item)) return false;
		UUID id = HardDriveItem.id(stack);
		// A drive without an id has not been mounted yet and gets its record in mount.
		if (id == null) return true;
		DriveData data = drives.get(id);
		// A drive with an id but no record here cannot be mounted.
		return data != null && data.capacity == item.capacity && data.mounted == null;
	}

	public void mount(ItemStack stack, UUID rack) {
		if (!canMount(stack)) throw new IllegalArgumentException("iot.rack.drive_busy");
		UUID id = HardDriveItem.id(stack);
		// Creates the record on first mount, with the capacity taken from the item.
		if (id == null) { id = UUID.randomUUID(); drives.put(id, new DriveData(((HardDriveItem) stack.getItem()).capacity)); }
		DriveData data = drives.get(id);
		// Rewrites the usage on the stack so its tooltip shows current data.
		data.mounted = rack; HardDriveItem.identity(stack, id, data.used()); setDirty();
	}

	public void unmount(ItemStack stack, UUID rack) {
		DriveData data = find(stack);
		// Ignores a release from a rack that does not hold the drive, so one rack cannot free
		// another rack's drive.
		if (data != null && rack.equals(data.mounted)) { data.mounted = null; HardDriveItem.identity(stack, HardDriveItem.id(stack), data.used()); setDirty(); }
	}

	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		ListTag list = new ListTag();
		// Each row is the drive's own data plus its id under "id".
		drives.forEach((id, data) -> { CompoundTag row = data.save(lookup); row.putUUID("id", id); list.add(row); });
		tag.put("drives", list);
		return tag;
	}

	public static DriveStore load(CompoundTag tag, HolderLookup.Provider lookup) {
		DriveStore store = new DriveStore();
		for (Tag t : tag.getList("drives", Tag.TAG_COMPOUND)) {
			CompoundTag row = (CompoundTag) t;
			store.drives.put(row.getUUID("id"), DriveData.load(row, lookup));
		}
		return store;
	}
}
