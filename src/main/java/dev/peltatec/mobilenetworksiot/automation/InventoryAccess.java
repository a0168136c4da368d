/*
 * Finds item storage at block positions for automation devices and moves items between storages.
 * find tries the block capability first, then a one-slot adapter for lecterns, then the vanilla
 * container lookup. container and external add checks before they expose a block's storage: device
 * permission, personal loot (container only), chest and container locks, and a simulated
 * right-click event that listeners can deny. move previews what the source can give and sizes it
 * to what the target accepts. Only then does it remove items, insert them, and refund whatever the
 * target did not take.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.PersonalLoot;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

@DiagnosticsInstrumented
public final class InventoryAccess {
    private InventoryAccess() {
    }

    /** Resolves block inventories through public capability or vanilla inventory APIs only. */
    public static IItemHandler find(Level level, BlockPos pos, Direction side) {
        // An unloaded chunk yields null, so a lookup never goes on to touch block entities or
        // capabilities at that position.
        if (!level.hasChunkAt(pos)) return null;

        // Personal loot containers are not automation targets.
        if (PersonalLoot.container(level.getBlockEntity(pos))) return null;

        // A registered capability wins, so the lectern and vanilla fallbacks below apply only to
        // blocks without one.
        IItemHandler capability = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        if (capability != null) return capability;

        if (level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            // Exposes the lectern as a single slot that holds at most one writable or written
            // book.
            return new IItemHandler() {
                @Override public int getSlots() { return 1; }
                @Override public ItemStack getStackInSlot(int slot) { return slot == 0 ? lectern.getBook() : ItemStack.EMPTY; }
                @Override public int getSlotLimit(int slot) { return 1; }
                @Override public boolean isItemValid(int slot, ItemStack stack) {
                    return slot == 0 && (stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK));
                }
                private void set(ItemStack book) {
                    lectern.setBook(book);
                    // Besides storing the book, this updates the lectern's block state so the
                    // world reflects whether a book is present.
                    LecternBlock.resetBookState(null, level, pos, level.getBlockState(pos),
                        !book.isEmpty());
                }
                @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                    // A lectern that already holds a book rejects the whole stack. Otherwise one
                    // book is placed and the rest returned, e.g. inserting 3 writable books leaves
                    // 2.
                    if (!isItemValid(slot, stack) || !lectern.getBook().isEmpty()) return stack;
                    if (!simulate) set(stack.copyWithCount(1));
                    return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
                }
                @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    // Any positive amount extracts exactly one book. Under simulate, the lectern
                    // is left untouched.
                    if (slot != 0 || amount <= 0 || lectern.getBook().isEmpty()) return ItemStack.EMPTY;
                    ItemStack book = lectern.getBook().copyWithCount(1);
                    if (!simulate) set(ItemStack.EMPTY);
                    return book;
                }
            };
        }

        // The vanilla hopper lookup, which merges both halves of a double chest into one
        // container.
        Container container = HopperBlockEntity.getContainerAt(level, pos);
        // Side-aware containers keep their per-face slot rules through SidedInvWrapper; plain
        // containers expose all slots.
        return container instanceof net.minecraft.world.WorldlyContainer sided
                ? new net.neoforged.neoforge.items.wrapper.SidedInvWrapper(sided, side)
                : container == null
                        ? null
                        : new net.neoforged.neoforge.items.wrapper.InvWrapper(container);
    }

    /**
     * An ender chest counts as available without checking its owner. Any other block needs storage
     * on at least one of the six faces.
     */
    public static boolean available(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof EnderChestBlockEntity) return true;
        for (Direction side : Direction.values()) {
            if (find(level, pos, side) != null) return true;
        }
        return false;
    }

    /**
     * Checks the device's permissions, chest and container locks and the right-click
     * event before the inventory is exposed as a Container.
     */
    public static Container container(
        net.minecraft.server.level.ServerLevel level, DeviceRecord device, BlockPos pos, Direction side) {
        // Checks run in this order: device permission, personal loot, locks, then the right-click
        // event. Storage is resolved only after all of them pass, so any one of them can refuse
        // access.
        if (!MinerRuntime.allowed(level, device, pos)) return null;
        if (PersonalLoot.container(level.getBlockEntity(pos))) return null;
        net.neoforged.neoforge.common.util.FakePlayer actor =
            MinerRuntime.actor(level, device);
        if (locked(level, device, pos, actor)) return null;
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
            new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                actor, InteractionHand.MAIN_HAND, pos,
                new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(pos), side, pos, false));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        // A cancelled event, or a listener that set block use to FALSE, counts as a refusal, just
        // as it would for a real player.
        if (event.isCanceled() || event.getUseBlock() == net.neoforged.neoforge.common.util.TriState.FALSE) {
            return null;
        }
        IItemHandler handler = find(level, pos, side);
        // An ender chest resolves to the device owner's ender inventory, if the owner is online.
        if (level.getBlockEntity(pos) instanceof EnderChestBlockEntity) {
            // The ender inventory is looked up by the device owner's id. An owner who is not
            // online on this server gives null.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(device.owner);
            return owner == null ? null : owner.getEnderChestInventory();
        }
        return handler == null ? null : new HandlerContainer(handler, level, pos);
    }

    /** Non-mutating preview of what can be extracted from a slot. */
    public static ItemStack extractable(Container source, int slot, int maximum) {
        // Handler-backed sources answer with a simulated extraction. Plain containers return a
        // copy of the slot capped at maximum, e.g. 10 items with maximum 64 gives a copy of 10.
        // Neither path changes the source.
        return source instanceof HandlerContainer h
                ? h.handler.extractItem(slot, maximum, true)
                : source.getItem(slot).copyWithCount(Math.min(maximum, source.getItem(slot).getCount()));
    }

    /** The underlying inventory, so that two views of the same storage compare as identical. */
    public static Object stockIdentity(Container source) {
        if (source instanceof HandlerContainer wrapped) {
            // Only an exact InvWrapper is unwrapped to its Container. Two wrappers over the same
            // chest then compare equal to each other and to the bare container.
            return wrapped.handler.getClass() == InvWrapper.class
                    ? ((InvWrapper) wrapped.handler).getInv()
                    : wrapped.handler;
        }
        return source;
    }

    /** Puts back items that were removed from the source but not moved. */
    public static void refund(Container source, int slot, ItemStack stack) {
        // An empty stack needs no refund.
        if (stack.isEmpty()) return;
        if (source instanceof HandlerContainer wrapped) {
            wrapped.refund(slot, stack);
        } else if (source instanceof dev.peltatec.mobilenetworksiot.rack.RackInventory rack) {
            // The rack must take back the full count. Anything less throws rather than losing
            // items.
            if (rack.insert(stack, stack.getCount()) != stack.getCount()) {
                throw new IllegalStateException("Drive capacity changed during transaction");
            }
        } else {
            // An empty slot receives a copy and a matching slot grows. A slot now holding a
            // different item throws, since the refund has nowhere to go.
            ItemStack existing = source.getItem(slot);
            if (existing.isEmpty()) source.setItem(slot, stack.copy());
            else if (ItemStack.isSameItemSameComponents(existing, stack))
                existing.grow(stack.getCount());
            else throw new IllegalStateException("Inventory slot changed during transaction");
            source.setChanged();
        }
    }

    /**
     * Returns exactly the number inserted; anything removed but not accepted by the
     * target is refunded to the source.
     */
    public static int move(Container source, int slot, Container target, int maximum) {
        // Moving between two views of the same storage returns 0 without removing anything.
        if (maximum <= 0 || stockIdentity(source) == stockIdentity(target)) return 0;
        ItemStack preview = extractable(source, slot, maximum);
        if (preview.isEmpty()) return 0;
        // Worked case: preview 32, target accepts 20, so 20 are removed. If the real insert then
        // takes only 15, the other 5 are refunded and 15 is returned.
        int accepted = insertable(target, preview, preview.getCount());
        if (accepted <= 0) return 0;
        ItemStack removed = source.removeItem(slot, Math.min(accepted, preview.getCount()));
        int moved = AutomationRuntime.insert(target, removed, removed.getCount());
        removed.shrink(moved);
        refund(source, slot, removed);
        return moved;
    }

    private static int insertable(Container target, ItemStack stack, int maximum) {
        // Clamps the request to between 0 and both maximum and the stack's count.
        int wanted = Math.max(0, Math.min(maximum, stack.getCount()));
        if (target instanceof dev.peltatec.mobilenetworksiot.rack.RackInventory rack) {
            // Rack space is clamped to zero or more and capped by wanted before the narrowing
            // cast.
            return (int) Math.min(wanted, Math.max(0, rack.availableSpace()));
        }
        // Handler targets are sized by a simulated insert, so nothing changes here.
        if (target instanceof HandlerContainer wrapped) return insert(wrapped.handler, stack, wanted, true);
        int remaining = wanted;
        // Estimates space in slots that accept the item and are empty or hold the same item and
        // components. For example, a slot with 60 of a 64-stack item adds 4, and an empty slot
        // adds up to 64.
        for (int slot = 0; slot < target.getContainerSize() && remaining > 0; slot++) {
            if (!target.canPlaceItem(slot, stack)) continue;
            ItemStack existing = target.getItem(slot);
            if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) continue;
            int limit = Math.min(target.getMaxStackSize(), stack.getMaxStackSize());
            remaining -= Math.min(remaining, Math.max(0, limit - existing.getCount()));
        }
        return wanted - remaining;
    }

    /** The chest and container locks, for the device's actor; true when they refuse it. */
    private static boolean locked(net.minecraft.server.level.ServerLevel level, DeviceRecord device, BlockPos pos,
            net.neoforged.neoforge.common.util.FakePlayer actor) {
        // The lock test compares against the actor's main-hand item. Emptying the hand means
        // nothing the actor happens to hold can satisfy a lock key.
        actor.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock) {
            if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest)
                    || !chest.canOpen(actor)) return true;
            // For a double chest, the connected half must also be permitted for the device and
            // openable by the actor.
            if (state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                    != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
                BlockPos second = pos.relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state));
                if (!MinerRuntime.allowed(level, device, second)
                        || !(level.getBlockEntity(second)
                            instanceof net.minecraft.world.level.block.entity.ChestBlockEntity other)
                        || !other.canOpen(actor)) return true;
            }
        } else if (level.getBlockEntity(pos)
                    instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity locked
                && !locked.canOpen(actor)) {
            return true;
        }
        return false;
    }

    public static IItemHandler external(
            net.minecraft.server.level.ServerLevel level, DeviceRecord port, BlockPos pos) {
        // Only blocks directly adjacent to the port on one axis qualify (Manhattan distance 1).
        if (port.position.distManhattan(pos) != 1 || !MinerRuntime.allowed(level, port, pos)) return null;
        // The face of the target that points at the port. For example, a port at (5,64,5) with a
        // target at (5,63,5) gives delta (0,1,0), which is UP.
        Direction side = Direction.fromDelta(
                port.position.getX() - pos.getX(),
                port.position.getY() - pos.getY(),
                port.position.getZ() - pos.getZ());
        net.neoforged.neoforge.common.util.FakePlayer actor = MinerRuntime.actor(level, port);
        if (locked(level, port, pos, actor)) return null;
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
            new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                actor, InteractionHand.MAIN_HAND, pos,
                new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(pos), side, pos, false));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getUseBlock()
                == net.neoforged.neoforge.common.util.TriState.FALSE) return null;
        if (level.getBlockEntity(pos) instanceof EnderChestBlockEntity) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(port.owner);
            // Unlike container, the owner's ender inventory is returned wrapped as a handler.
            return owner == null ? null : new InvWrapper(owner.getEnderChestInventory());
        }
        return find(level, pos, side);
    }

    public static int insert(IItemHandler handler, ItemStack stack, int maximum, boolean simulate) {
        // Works on a capped copy, so the caller's stack is never modified.
        ItemStack copy = stack.copyWithCount(Math.min(maximum, stack.getCount()));
        int initial = copy.getCount();
        // Offers the remainder to each slot in turn and stops once it is empty. For example, 20
        // items with slot 0 taking 12 and slot 1 taking 8 returns 20.
        for (int slot = 0; slot < handler.getSlots() && !copy.isEmpty(); slot++) {
            copy = handler.insertItem(slot, copy, simulate);
        }
        return initial - copy.getCount();
    }
}
