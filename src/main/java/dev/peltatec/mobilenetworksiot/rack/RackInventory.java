/*
 * Presents the contents of the drives mounted in a rack as a container with one slot per distinct
 * item variant, while real quantities live in the drives and can exceed a stack. Each slot pairs a
 * window stack capped at the variant's max stack size with a baseline holding the count last
 * shown. getItem refreshes an untouched window from the drives, and setChanged turns any shrink of
 * a window into an extraction. Placing items into slots is refused; insert adds quantities
 * directly.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class RackInventory implements Container {
	private final RackBlockEntity rack;
	private final DriveStore store;
	/**
	 * The three lists are parallel by slot index and are sized once in the constructor, so
	 * variants first stored later get no slot.
	 */
	private final List<ItemStack> windows = new ArrayList<>();
	private final List<ItemStack> variants = new ArrayList<>();
	private final List<Integer> baselines = new ArrayList<>();

	public RackInventory(RackBlockEntity rack) {
		this.rack = rack;
		this.store = DriveStore.get(((ServerLevel) rack.getLevel()).getServer());

		// Sum entries of same key across multiple drives (a variant can be
		// split across several disk slots, each its own DriveData).
		var totals = new LinkedHashMap<DriveData.Key, DriveData.Entry>();
		for (var e : entries()) {
			var key = DriveData.Key.of(e.stack());
			var old = totals.get(key);
			totals.put(key, new DriveData.Entry(e.stack(), e.count() + (old == null ? 0 : old.count())));
		}
		for (var e : totals.values()) {
			variants.add(e.stack().copyWithCount(1));
			// Example: 40 and 30 of one variant on two drives with max stack 64 give a total of
			// 70, so the window and baseline are both 64.
			var n = (int) Math.min(e.stack().getMaxStackSize(), e.count());
			windows.add(e.stack().copyWithCount(n));
			baselines.add(n);
		}
	}

	// Only drives mounted on this rack contribute contents.
	private List<DriveData> drives() {
		var result = new ArrayList<DriveData>();
		// All disk slots of the installed blades are scanned; an id the store cannot find, or a
		// drive mounted on another device, is skipped.
		for (var i = 0; i < rack.blades * RackBlockEntity.PER_BLADE; i++) {
			var d = store.find(rack.disks.get(i));
			if (d != null && rack.deviceId.equals(d.mounted))
				result.add(d);
		}
		return result;
	}

	public List<DriveData.Entry> entries() {
		return drives().stream().flatMap(d -> d.entries().stream()).toList();
	}

	public long count(ItemStack variant) {
		return drives().stream().mapToLong(d -> d.count(variant)).sum();
	}

	public long availableSpace() {
		return drives().stream().mapToLong(d -> Math.max(0, d.capacity - d.used())).sum();
	}

	// Returns how many items were stored (may be zero). Only adds to mounted drives.
	public int insert(ItemStack source, int maximum) {
		var left = Math.max(0, Math.min(source.getCount(), maximum));
		var initial = left;
		for (var d : drives()) {
			// Each drive takes what it can of the remainder, so earlier drives fill first and the
			// loop stops once everything is placed.
			left -= (int) d.insert(source, left);
			if (left == 0)
				break;
		}
		if (left != initial) {
			store.setDirty();
			rack.contentChanged();
		}
		return initial - left;
	}

	public int extract(ItemStack variant, int maximum) {
		var left = Math.max(0, maximum);
		var initial = left;
		for (var d : drives()) {
			left -= (int) d.extract(variant, left);
			if (left == 0)
				break;
		}
		if (left != initial) {
			store.setDirty();
			rack.contentChanged();
		}
		return initial - left;
	}

	@Override
	public int getContainerSize() {
		return windows.size();
	}

	@Override
	public boolean isEmpty() {
		return drives().stream().allMatch(d -> d.used() == 0);
	}

	@Override
	public ItemStack getItem(int slot) {
		if (rack.isRemoved() || slot < 0 || slot >= windows.size())
			return ItemStack.EMPTY;
		var window = windows.get(slot);
		// While the visible window is untouched since its baseline, refresh it from the drives.
		if (window.getCount() == baselines.get(slot)) {
			var n = (int) Math.min(variants.get(slot).getMaxStackSize(), count(variants.get(slot)));
			if (n == 0) {
				windows.set(slot, ItemStack.EMPTY);
				window = ItemStack.EMPTY;
			} else if (window.isEmpty()) {
				window = variants.get(slot).copyWithCount(n);
				windows.set(slot, window);
			} else
				window.setCount(n);
			baselines.set(slot, n);
		}
		return window;
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		// Splitting shrinks the window below its baseline, and setChanged then extracts that
		// difference from the drives.
		var result = getItem(slot).split(count);
		setChanged();
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		return removeItem(slot, getItem(slot).getCount());
	}

	@Override
	public void setItem(int i, ItemStack stack) {
		// Contents change only through setChanged reconciliation and insert().
		throw new UnsupportedOperationException("Use quantity insertion");
	}

	@Override
	public boolean canPlaceItem(int i, ItemStack stack) {
		return false;
	}

	@Override
	public void setChanged() {
		for (var i = 0; i < windows.size(); i++) {
			var window = windows.get(i);
			// Continuing the example: taking 10 leaves the window at 54, so a delta of 10 is
			// extracted, the drives hold 60, and the window and baseline become 60.
			var delta = baselines.get(i) - window.getCount();
			if (delta > 0)
				extract(variants.get(i), delta);
			else if (delta < 0)
				throw new IllegalStateException("Unexpected drive window growth");
			var count = (int) Math.min(variants.get(i).getMaxStackSize(), count(variants.get(i)));
			if (window != ItemStack.EMPTY) window.setCount(count);
			if (count == 0) windows.set(i, ItemStack.EMPTY);
			else if (window.isEmpty()) windows.set(i, variants.get(i).copyWithCount(count));
			baselines.set(i, count);
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return !rack.isRemoved();
	}

	@Override
	public void clearContent() {
		// Each drive's entries are extracted in full, and the store and rack are then notified
		// once, even if nothing was stored.
		for (var d : drives()) {
			for (var e : d.entries())
				d.extract(e.stack(), e.count());
		}
		store.setDirty();
		rack.contentChanged();
	}
}
