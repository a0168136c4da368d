/*
 * Holds one three-block cabinet's drive bays: up to 11 blades of 10 bays each, the drive items in
 * them and a per-blade occupancy bit mask. Drives go in through accepts and install, which ask the
 * server's DriveStore to check and mount them under deviceId, and come out through remove, which
 * unmounts them. After slots change, changed rebuilds the masks, refreshes capabilities on all
 * three blocks and sends a block update whose tag carries the masks but not the items. Every
 * method reports entry to IoTDiagnostics.hit and passes any thrown Throwable to
 * IoTDiagnostics.unexpected before rethrowing it.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** State for one three-block server cabinet: its device id, installed blades and mounted drives. */
@DiagnosticsInstrumented
public final class RackBlockEntity extends BlockEntity {
    public static final int BLADES = 11;
    public static final int PER_BLADE = 10;
    /**
     * 11 blades times 10 bays gives 110 slots, numbered so that slot i sits on blade i / 10 at bay
     * i % 10.
     */
    public static final int DRIVES = BLADES * PER_BLADE;

    /**
     * Identity passed to DriveStore on every mount and unmount; saved only when non-null.
     */
    public UUID deviceId;
    /**
     * Count of installed blades, clamped to 0..11 on load; only slots below blades * PER_BLADE
     * accept new drives.
     */
    public int blades;
    /**
     * Fixed at DRIVES entries, with empty stacks rather than nulls marking free bays.
     */
    public final NonNullList<ItemStack> disks;
    /** One bit mask of occupied drive bays per blade. */
    public final int[] occupied;

    public RackBlockEntity(BlockPos pos, BlockState state) {
        super(IoTAddon.RACK_ENTITY.get(), pos, state);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"); try {
        disks = NonNullList.withSize(DRIVES, ItemStack.EMPTY);
        occupied = new int[BLADES];
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V", unexpected, null); throw unexpected; } }

    /** True when the slot is free, exists on the installed blades and holds a recognized drive. */
    public boolean accepts(int slot, ItemStack stack) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#accepts(ILnet/minecraft/world/item/ItemStack;)Z"); try {
        // With 3 blades only slots 0 to 29 qualify. The check fails whenever level is not a
        // ServerLevel, including when it is null, so drives are never accepted on the client.
        return slot >= 0 && slot < blades * PER_BLADE && disks.get(slot).isEmpty()
                && level instanceof net.minecraft.server.level.ServerLevel sl
                && DriveStore.get(sl.getServer()).canMount(stack);
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#accepts(ILnet/minecraft/world/item/ItemStack;)Z", unexpected, null); throw unexpected; } }
    /** Mount an inserted drive and place a single copy of it in the slot. */
    public void install(int slot, ItemStack stack) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#install(ILnet/minecraft/world/item/ItemStack;)V"); try {
        // Since accepts passed, level is known to be a ServerLevel, which makes the cast below
        // hold.
        if (!accepts(slot, stack)) throw new IllegalArgumentException("iot.rack.drive_busy");
        // Only one item is stored and mounted; the caller keeps and adjusts the original stack.
        ItemStack mounted = stack.copyWithCount(1);
        // Mounting happens before the slot is filled, so a failure inside mount leaves the bay
        // empty.
        DriveStore.get(((net.minecraft.server.level.ServerLevel) level).getServer()).mount(mounted, deviceId);
        disks.set(slot, mounted);
        changed();
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#install(ILnet/minecraft/world/item/ItemStack;)V", unexpected, null); throw unexpected; } }

    /** Unmount the drive in a slot and return the item. */
    public ItemStack remove(int slot) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#remove(I)Lnet/minecraft/world/item/ItemStack;"); try {
        // Bounded by all 110 slots rather than by installed blades, so drives beyond the current
        // blade count can still be taken out.
        if (slot < 0 || slot >= DRIVES) return ItemStack.EMPTY;
        ItemStack stack = disks.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Unmounting is skipped when level is not a ServerLevel; the slot is still cleared and the
        // item returned.
        if (!stack.isEmpty() && level instanceof net.minecraft.server.level.ServerLevel sl)
            DriveStore.get(sl.getServer()).unmount(stack, deviceId);
        disks.set(slot, ItemStack.EMPTY);
        changed();
        return stack;
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#remove(I)Lnet/minecraft/world/item/ItemStack;", unexpected, null); throw unexpected; } }

    /** Bring the client's whole cabinet model to the current occupancy. */
    public void changed() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#changed()V"); try {
        // Refresh capabilities on all three blocks of the cabinet.
        if (level != null)
            for (int part = 0; part < 3; part++)
                level.invalidateCapabilities(worldPosition.above(part));
        // Masks are rebuilt from scratch. A drive in slot 23 sets bit 3 of occupied[2], making it
        // 8 if bay 3 is that blade's only full bay.
        Arrays.fill(occupied, 0);
        for (int i = 0; i < DRIVES; i++)
            if (!disks.get(i).isEmpty()) occupied[i / PER_BLADE] |= 1 << (i % PER_BLADE);
        // Marks the entity dirty so the world saves it.
        setChanged();
        // Old and new states are the same; the call serves to push the update packet from
        // getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#changed()V", unexpected, null); throw unexpected; } }

    /** A drive changed without changing which slots are occupied. */
    public void contentChanged() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#contentChanged()V"); try {
        // Same capability refresh as changed, but masks are not rebuilt and no block update is
        // sent, so it is for edits inside a drive that leave every bay's occupancy as it was.
        if (level != null)
            for (int part = 0; part < 3; part++)
                level.invalidateCapabilities(worldPosition.above(part));
        setChanged();
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#contentChanged()V", unexpected, null); throw unexpected; } }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#saveAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V"); try {
        super.saveAdditional(tag, lookup);
        // A null deviceId is left out and reads back as null.
        if (deviceId != null) tag.putUUID("device", deviceId);
        tag.putInt("blades", blades);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        // Only filled bays are written, each as a row of slot index and item, so an empty cabinet
        // saves an empty list.
        for (int i = 0; i < DRIVES; i++) if (!disks.get(i).isEmpty()) {
            CompoundTag row = new CompoundTag();
            row.putInt("slot", i);
            row.put("stack", disks.get(i).save(lookup));
            list.add(row);
        }
        // The occupancy masks are not written here; loading rebuilds them from the disks.
        tag.put("disks", list);
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#saveAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V", unexpected, null); throw unexpected; } }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V"); try {
        super.loadAdditional(tag, lookup);
        // A missing id loads as null.
        deviceId = tag.hasUUID("device") ? tag.getUUID("device") : null;
        // Out-of-range counts are clamped, so 15 becomes 11 and -2 becomes 0; a missing key reads
        // as 0.
        blades = Math.max(0, Math.min(BLADES, tag.getInt("blades")));
        // The update tag from getUpdateTag has no "disks" key, so loading it keeps the existing
        // items and only takes masks, blades and id.
        if (tag.contains("disks")) {
            disks.clear();
            for (var t : tag.getList("disks", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) t;
                int slot = row.getInt("slot");
                // Rows whose slot lies outside 0..109 are dropped.
                if (slot >= 0 && slot < DRIVES)
                    disks.set(slot, ItemStack.parseOptional(lookup, row.getCompound("stack")));
            }
        }
        // Cleared first so a shorter stored array leaves the remaining blades at zero.
        Arrays.fill(occupied, 0);
        // Masks come straight from "occupied" when present, which only the update tag writes;
        // saved data falls through to rebuilding them from the loaded disks.
        if (tag.contains("occupied"))
            System.arraycopy(tag.getIntArray("occupied"), 0, occupied, 0,
                    Math.min(tag.getIntArray("occupied").length, BLADES));
        else
            for (int i = 0; i < DRIVES; i++)
                if (!disks.get(i).isEmpty()) occupied[i / PER_BLADE] |= 1 << (i % PER_BLADE);
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V", unexpected, null); throw unexpected; } }

    /**
     * Sent in place of the full save data: id, blade count and the 11 masks, with no item data.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#getUpdateTag(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;"); try {
        CompoundTag tag = new CompoundTag();
        if (deviceId != null) tag.putUUID("device", deviceId);
        tag.putInt("blades", blades);
        tag.putIntArray("occupied", occupied);
        return tag;
         } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#getUpdateTag(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", unexpected, null); throw unexpected; } }
    /**
     * The packet is built from getUpdateTag, so it carries the same reduced data.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#getUpdatePacket()Lnet/minecraft/network/protocol/game/ClientboundBlockEntityDataPacket;"); try { return ClientboundBlockEntityDataPacket.create(this); } catch (Throwable unexpected) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.RackBlockEntity#getUpdatePacket()Lnet/minecraft/network/protocol/game/ClientboundBlockEntityDataPacket;", unexpected, null); throw unexpected; } }
}
