/*
 * A storage item that holds its capacity as a field and its identity in the stack's custom data.
 * id and identity read and write the "drive" UUID and "used" byte count, and the tooltip shows
 * usage against capacity.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

@DiagnosticsInstrumented
public final class HardDriveItem extends Item {
	public final long capacity;

	/**
	 * One drive per stack, so each stack carries its own identity.
	 */
	public HardDriveItem(long capacity) { super(new Item.Properties().stacksTo(1)); this.capacity = capacity; }

	public static UUID id(ItemStack stack) {
		// Works on a copy of the tag, so the stack's existing component is not changed here.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// Returns null for a drive that has never been mounted.
		return tag.hasUUID("drive") ? tag.getUUID("drive") : null;
	}

	public static void identity(ItemStack stack, UUID id, long used) {
		// Keeps any other custom data and overwrites only "drive" and "used", then sets a new
		// component.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putUUID("drive", id); tag.putLong("used", used);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/** Returns a copy of the tooltip with any used/capacity line replaced by one for the given usage. */
	public static java.util.List<net.minecraft.network.chat.Component> withLiveUsage(java.util.List<net.minecraft.network.chat.Component> tooltip, long used, long capacity) {
		java.util.ArrayList<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>(tooltip);
		// Matches lines by their translation key, so the stale usage line is removed whatever its
		// arguments are.
		lines.removeIf(line -> line.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents text && text.getKey().equals("iot.rack.bytes"));
		lines.add(Component.translatable("iot.rack.bytes", DisplayNumbers.bytes(used), DisplayNumbers.bytes(capacity)));
		return lines;
	}

	@Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
		super.appendHoverText(stack, context, lines, flag);
		// getLong returns 0 when "used" is absent, so a new drive shows 0 used.
		long used = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getLong("used");
		lines.add(Component.translatable("iot.rack.bytes", DisplayNumbers.bytes(used), DisplayNumbers.bytes(capacity)));
	}
}
