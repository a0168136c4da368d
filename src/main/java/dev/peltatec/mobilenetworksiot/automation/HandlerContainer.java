/*
 * Adapts a NeoForge item handler to the vanilla Container interface, so code written for
 * containers can read and drain it. Reads return copies of the handler's stacks, and removals are
 * real, non-simulated extractions. Direct slot writes are refused, so any insert must use the
 * handler itself or refund. refund puts a stack back, first into the given slot, then into any
 * slot, and drops what is left at the stored position. Every method records a diagnostics hit on
 * entry, and any throwable is reported and then rethrown.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.IItemHandler;

/** Exposes an item handler capability as a vanilla container. */
@DiagnosticsInstrumented
public final class HandlerContainer implements Container {
    /**
     * Public so callers can insert through the handler directly, because setItem on this wrapper
     * always throws.
     */
    public final IItemHandler handler;
    /**
     * May be null: stillValid then always returns true, and refund throws instead of dropping
     * leftovers.
     */
    private final ServerLevel level;
    private final BlockPos position;

    public HandlerContainer(IItemHandler handler, ServerLevel level, BlockPos position) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#<init>(Lnet/neoforged/neoforge/items/IItemHandler;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V");
        try {
        this.handler = handler;
        this.level = level;
        this.position = position;
        } catch (Throwable throwable) {
            // The throwable is reported and then rethrown unchanged, so callers still see the
            // original failure.
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#<init>(Lnet/neoforged/neoforge/items/IItemHandler;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V", throwable, null);
            throw throwable;
        }
    }

    @Override public int getContainerSize() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#getContainerSize()I"); try { return handler.getSlots(); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#getContainerSize()I", throwable, null); throw throwable; } }
    /**
     * Checks each slot through getItem, so every check copies a stack; a handler with zero slots
     * counts as empty.
     */
    @Override public boolean isEmpty() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#isEmpty()Z"); try { for (int slot = 0; slot < getContainerSize(); slot++) if (!getItem(slot).isEmpty()) return false; return true; } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#isEmpty()Z", throwable, null); throw throwable; } }
    /**
     * The copy means changing the returned stack never changes the handler; changes have to go
     * through removeItem or refund.
     */
    @Override public ItemStack getItem(int slot) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#getItem(I)Lnet/minecraft/world/item/ItemStack;"); try { return handler.getStackInSlot(slot).copy(); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#getItem(I)Lnet/minecraft/world/item/ItemStack;", throwable, null); throw throwable; } }
    /**
     * Extracts for real, and the handler may give fewer items than asked: with 10 items in the
     * slot and amount 32, a 10-item stack comes back.
     */
    @Override public ItemStack removeItem(int slot, int amount) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#removeItem(II)Lnet/minecraft/world/item/ItemStack;"); try { return handler.extractItem(slot, amount, false); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#removeItem(II)Lnet/minecraft/world/item/ItemStack;", throwable, null); throw throwable; } }
    /**
     * Integer.MAX_VALUE asks for as much as one extraction from the handler will give.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#removeItemNoUpdate(I)Lnet/minecraft/world/item/ItemStack;"); try { return removeItem(slot, Integer.MAX_VALUE); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#removeItemNoUpdate(I)Lnet/minecraft/world/item/ItemStack;", throwable, null); throw throwable; } }
    @Override public void setItem(int slot, ItemStack stack) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#setItem(ILnet/minecraft/world/item/ItemStack;)V"); try { throw new UnsupportedOperationException("Use capability insert/extract transactions"); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#setItem(ILnet/minecraft/world/item/ItemStack;)V", throwable, null); throw throwable; } }
    /**
     * Does nothing, because removals and inserts already act on the handler directly.
     */
    @Override public void setChanged() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#setChanged()V"); try { } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#setChanged()V", throwable, null); throw throwable; } }
    /**
     * With a level, the container stays valid only while the chunk holding position is loaded.
     */
    @Override public boolean stillValid(Player player) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#stillValid(Lnet/minecraft/world/entity/player/Player;)Z"); try { return level == null || level.hasChunkAt(position); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#stillValid(Lnet/minecraft/world/entity/player/Player;)Z", throwable, null); throw throwable; } }
    /**
     * The removed stacks are thrown away, not returned or dropped, so clearing destroys the items.
     */
    @Override public void clearContent() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#clearContent()V"); try { for (int slot = 0; slot < getContainerSize(); slot++) removeItemNoUpdate(slot); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#clearContent()V", throwable, null); throw throwable; } }
    /**
     * The handler's own slot rules decide this.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#canPlaceItem(ILnet/minecraft/world/item/ItemStack;)Z"); try { return handler.isItemValid(slot, stack); } catch (Throwable throwable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#canPlaceItem(ILnet/minecraft/world/item/ItemStack;)Z", throwable, null); throw throwable; } }

    /** Puts a stack back into the handler, trying every slot and dropping what is left at the position. */
    public void refund(int slot, ItemStack stack) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#refund(ILnet/minecraft/world/item/ItemStack;)V");
        try {
        // The copy keeps the caller's stack from being changed by the handler, and simulate is
        // false, so this insert really happens.
        ItemStack remainder = handler.insertItem(slot, stack.copy(), false);
        // The scan starts again at slot 0, including the first slot, and stops once nothing is
        // left: a 20-item stack whose slot takes 5 carries 15 into the scan.
        for (int other = 0; other < handler.getSlots() && !remainder.isEmpty(); other++) {
            remainder = handler.insertItem(other, remainder, false);
        }
        // Leftovers become an item dropped at position; without a level there is nowhere to drop
        // them, so an IllegalStateException is thrown, reported and rethrown.
        if (!remainder.isEmpty() && level != null) Block.popResource(level, position, remainder);
        else if (!remainder.isEmpty()) throw new IllegalStateException("Inventory rejected transaction rollback");
        } catch (Throwable throwable) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.HandlerContainer#refund(ILnet/minecraft/world/item/ItemStack;)V", throwable, null);
            throw throwable;
        }
    }
}
