/*
 * Exposes the drive contents of a rack as a NeoForge item handler. The constructor takes a fixed
 * snapshot of the distinct item variants, each as a one-item copy in first-seen order, so slot
 * indexes stay the same for the handler's lifetime. Counts are read live from a new RackInventory
 * on each call. The slot after the last variant is only for insertion: reading or extracting it
 * gives an empty stack, and insertion ignores the slot index entirely. Each method records a hit
 * with IoTDiagnostics and reports any throwable before rethrowing it.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.rack.DriveData;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Virtual item view of rack drive contents: one slot per stored item variant plus one extra slot for inserting. */
@DiagnosticsInstrumented
public final class RackItemHandler implements IItemHandler {

    /**
     * Checked on every call so a removed rack stops accepting, showing or giving items.
     */
    private final RackBlockEntity rack;
    /**
     * One-item templates of each variant; the slot index is the list position, and it does not
     * change if the rack's contents change later.
     */
    private final List<ItemStack> variants;

    public RackItemHandler(RackBlockEntity rack) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#<init>(Ldev/peltatec/mobilenetworksiot/rack/RackBlockEntity;)V");
        try {
            this.rack = rack;
            // LinkedHashMap with putIfAbsent keeps the first stack seen for each key and drops
            // later entries with the same key, so slot order follows the entry order.
            LinkedHashMap<DriveData.Key, ItemStack> unique = new LinkedHashMap<>();
            for (DriveData.Entry entry : new RackInventory(rack).entries()) {
                unique.putIfAbsent(DriveData.Key.of(entry.stack()), entry.stack().copyWithCount(1));
            }
            this.variants = List.copyOf(unique.values());
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#<init>(Ldev/peltatec/mobilenetworksiot/rack/RackBlockEntity;)V", e, null); throw e; }
    }

    /**
     * One slot per variant plus the trailing insert slot, so an empty rack still reports 1 slot.
     */
    @Override public int getSlots() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getSlots()I"); try { return variants.size() + 1; } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getSlots()I", e, null); throw e; } }
    /**
     * No per-slot cap, because a variant's stored count can go far past a normal stack size.
     */
    @Override public int getSlotLimit(int slot) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getSlotLimit(I)I"); try { return Integer.MAX_VALUE; } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getSlotLimit(I)I", e, null); throw e; } }
    /**
     * Accepts any item in any slot while the rack exists; the slot index is ignored, matching
     * insertItem.
     */
    @Override public boolean isItemValid(int slot, ItemStack stack) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#isItemValid(ILnet/minecraft/world/item/ItemStack;)Z"); try { return !rack.isRemoved(); } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#isItemValid(ILnet/minecraft/world/item/ItemStack;)Z", e, null); throw e; } }

    @Override
    public ItemStack getStackInSlot(int slot) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;");
        try {
            // Out-of-range indexes, including the trailing insert slot, read as empty.
            if (rack.isRemoved() || slot < 0 || slot >= variants.size()) return ItemStack.EMPTY;
            ItemStack variant = variants.get(slot);
            // The live count is clamped at Integer.MAX_VALUE before the int cast, so a very large
            // count shows as the maximum rather than wrapping.
            return variant.copyWithCount((int) Math.min(Integer.MAX_VALUE, new RackInventory(rack).count(variant)));
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;", e, null); throw e; }
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;");
        try {
            // A removed rack accepts nothing, and the whole stack is handed back unchanged.
            if (rack.isRemoved()) return stack;
            int moved;
            if (simulate) {
                // A simulated insert is estimated from the rack's total available space, capped at
                // the stack size.
                moved = (int) Math.min(stack.getCount(), new RackInventory(rack).availableSpace());
            } else {
                moved = new RackInventory(rack).insert(stack, stack.getCount());
            }
            // The remainder is what did not move; for example, a stack of 64 with 40 moved returns
            // 24. A negative result counts as zero moved.
            return stack.copyWithCount(stack.getCount() - Math.max(0, moved));
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;", e, null); throw e; }
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#extractItem(IIZ)Lnet/minecraft/world/item/ItemStack;");
        try {
            if (rack.isRemoved() || slot < 0 || slot >= variants.size()) return ItemStack.EMPTY;
            ItemStack variant = variants.get(slot);
            RackInventory inv = new RackInventory(rack);
            // A simulated extract clamps a negative amount to 0 and caps it at the stored count,
            // so asking for 100 when 30 are stored gives 30.
            int taken = simulate ? (int) Math.min(Math.max(0, amount), inv.count(variant))
                    : inv.extract(variant, amount);
            // A count of 0 gives an empty stack, which tells the caller that nothing was taken.
            return variant.copyWithCount(taken);
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.RackItemHandler#extractItem(IIZ)Lnet/minecraft/world/item/ItemStack;", e, null); throw e; }
    }
}
