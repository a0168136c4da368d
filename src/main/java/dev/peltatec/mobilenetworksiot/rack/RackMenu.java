/*
 * A container menu that shows one blade's worth of rack disk slots at a time above the player's
 * inventory, paging through the rack's blades. On the server a live rack is passed, and a proxy
 * Container maps each visible slot to the rack's disk list. On the client the rack is null, so a
 * plain SimpleContainer is used and the rack id and blade count come from the opening tag. The
 * page and blade count sync through DataSlots. Menu buttons page the view or remove the empty last
 * blade, and every action first passes stillValid.
 */
package dev.peltatec.mobilenetworksiot.rack;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class RackMenu extends AbstractContainerMenu {
	public final UUID rackId;
	public final RackBlockEntity rack;
	public final DataSlot page = DataSlot.standalone();
	public final DataSlot blades = DataSlot.standalone();

	public RackMenu(int id, Inventory inv, CompoundTag data) {
		this(id, inv, data, null);
	}

	public RackMenu(int id, Inventory inv, CompoundTag data, RackBlockEntity rack) {
		super(IoTAddon.RACK_MENU.get(), id);
		this.rack = rack;
		rackId = data.getUUID("rack");
		blades.set(data.getInt("blades"));
		Container disks = rack == null ? new SimpleContainer(RackBlockEntity.PER_BLADE) : new Container() {
			// Maps a visible slot on the current page to the rack's disk index.
			private int physical(int slot) {
				// The page offset makes slot 3 on page 2 map to disk index 2 * PER_BLADE + 3.
				return page.get() * RackBlockEntity.PER_BLADE + slot;
			}

			public int getContainerSize() {
				return RackBlockEntity.PER_BLADE;
			}

			public boolean isEmpty() {
				for (int i = 0; i < RackBlockEntity.PER_BLADE; i++) if (!getItem(i).isEmpty()) return false;
				return true;
			}

			public ItemStack getItem(int slot) {
				return rack.disks.get(physical(slot));
			}

			public ItemStack removeItem(int slot, int count) {
				// A count of zero removes nothing; otherwise the whole one-item stack is removed.
				return count > 0 ? rack.remove(physical(slot)) : ItemStack.EMPTY;
			}

			public ItemStack removeItemNoUpdate(int slot) {
				return rack.remove(physical(slot));
			}

			public void setItem(int slot, ItemStack stack) {
				// The identity check skips reinstalling a stack that is already in that rack
				// position.
				if (stack.isEmpty()) {
					if (!getItem(slot).isEmpty()) rack.remove(physical(slot));
				} else if (getItem(slot) != stack) rack.install(physical(slot), stack);
			}

			public void setChanged() {
				rack.setChanged();
			}

			public boolean stillValid(Player p) {
				return RackMenu.this.stillValid(p);
			}

			public void clearContent() {
				for (int i = 0; i < RackBlockEntity.PER_BLADE; i++) rack.remove(physical(i));
			}

			public int getMaxStackSize() {
				return 1;
			}
		};
		for (int i = 0; i < RackBlockEntity.PER_BLADE; i++) {
			final int index = i;
			// The slots form a grid five columns wide, 36 px apart, with rows 32 px apart, so i =
			// 7 sits at column 2, row 1, at (90, 90).
			addSlot(new Slot(disks, i, 18 + i % 5 * 36, 58 + i / 5 * 32) {
				public boolean mayPlace(ItemStack stack) {
					// The client accepts any hard drive, while the server asks the rack about the
					// disk index on the current page.
					return rack == null ? stack.getItem() instanceof HardDriveItem : stillValid(inv.player) && rack.accepts(physical(), stack);
				}

				private int physical() {
					return page.get() * RackBlockEntity.PER_BLADE + index;
				}

				public boolean mayPickup(Player player) {
					return stillValid(player);
				}

				public int getMaxStackSize() {
					return 1;
				}
			});
		}
		// Player main inventory indices 9 to 35 follow the disk slots, then the hotbar indices 0
		// to 8 in a lower row.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) addSlot(playerSlot(inv, 9 + row * 9 + col, 16 + col * 18, 150 + row * 18));
		for (int col = 0; col < 9; col++) addSlot(playerSlot(inv, col, 16 + col * 18, 208));
		addDataSlot(page);
		addDataSlot(blades);
	}

	private Slot playerSlot(Inventory inv, int index, int x, int y) {
		return new Slot(inv, index, x, y) {
			// The screwdriver held in the selected hotbar slot cannot be picked up.
			public boolean mayPickup(Player player) {
				return getContainerSlot() != inv.selected || !getItem().is(MobileNetworks.SCREWDRIVER.get());
			}
		};
	}

	public boolean stillValid(Player p) {
		if (p instanceof ServerPlayer player) {
			DeviceRecord d = DeviceStore.get(player.getServer()).find(rackId);
			return rack != null && !rack.isRemoved() && d != null && d.owner.equals(player.getUUID()) && IoTNetwork.canConfigure(player, d, player.serverLevel());
		}
		// Client-side checks always pass; the server decides.
		return true;
	}

	public boolean clickMenuButton(Player p, int button) {
		if (!stillValid(p)) return false;
		if (button == 0 || button == 1) {
			// Buttons 0 and 1 move one page back or forward, clamped to 0..blades-1. With 3 blades
			// on page 2, button 1 stays on 2, and with 0 blades the page stays 0.
			page.set(Math.max(0, Math.min(Math.max(0, blades.get() - 1), page.get() + (button == 0 ? -1 : 1))));
			broadcastChanges();
			return true;
		}
		if (button != 2 || rack == null || rack.blades <= 0) return false;
		int last = rack.blades - 1;
		// A blade can only be removed when every disk slot of the last blade is empty.
		for (int i = last * RackBlockEntity.PER_BLADE; i < (last + 1) * RackBlockEntity.PER_BLADE; i++) if (!rack.disks.get(i).isEmpty()) return false;
		rack.blades--;
		rack.changed();
		blades.set(rack.blades);
		// This keeps the current page within the reduced blade count.
		page.set(Math.min(page.get(), Math.max(0, rack.blades - 1)));
		ItemStack stack = new ItemStack(IoTAddon.EMPTY_JBOD.get());
		if (!p.getInventory().add(stack)) p.drop(stack, false);
		broadcastChanges();
		return true;
	}

	public void broadcastChanges() {
		// The count is refreshed from the rack so that changes made elsewhere reach the client.
		if (rack != null) blades.set(rack.blades);
		super.broadcastChanges();
	}

	public ItemStack quickMoveStack(Player p, int index) {
		if (!stillValid(p) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
		ItemStack source = slot.getItem(), before = source.copy();
		if (index < RackBlockEntity.PER_BLADE) {
			ItemStack removed = slot.remove(1);
			// The disk moves into menu slots PER_BLADE up to 46, filled from the end; if nothing
			// has room it is reinstalled at the same disk index.
			if (!moveItemStackTo(removed, RackBlockEntity.PER_BLADE, 46, true)) {
				rack.install(page.get() * RackBlockEntity.PER_BLADE + index, removed);
				return ItemStack.EMPTY;
			}
			slot.setByPlayer(ItemStack.EMPTY);
		} else if (source.getItem() instanceof HardDriveItem) {
			// Drives fill the current page's disk slots, each checked with that slot's mayPlace.
			if (!moveItemStackTo(source, 0, RackBlockEntity.PER_BLADE, false)) return ItemStack.EMPTY;
			if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
			else slot.setChanged();
		} else return ItemStack.EMPTY;
		// The copy taken before the move is returned to report that something moved.
		return before;
	}
}
