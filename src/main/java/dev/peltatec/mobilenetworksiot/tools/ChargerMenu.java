/*
 * Runs the charger's screen, pairing its five battery slots with the player's inventory and
 * reporting energy readings through container data. The server constructor wraps the charger in
 * data that is recomputed on every read. The client constructor starts with blank data that synced
 * values fill in. Both build slots in a fixed order (charger 0–4, main inventory 5–31, hotbar
 * 32–40), and quickMoveStack's index ranges depend on that order.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The charger's UI: five battery slots over the charger's energy, every battery's level, and the
 * sun reading, synced to the client through 22 container data values — the charger's energy and
 * sun reading first, then each battery's stored and maximum energy split into low/high 16-bit halves.
 */
@DiagnosticsInstrumented
public final class ChargerMenu extends AbstractContainerMenu {
    public final BlockPos position;
    private final Container inventory;
    private final ContainerData data;

    /** Client-side: empty placeholders, filled in from synced data. */
    public ChargerMenu(int id, Inventory player, BlockPos pos) {
        this(id, player, pos, new SimpleContainer(5), new SimpleContainerData(22));
    }

    /** Server-side: live views of the charger's inventory and the energy it reads out. */
    public ChargerMenu(int id, Inventory player, ChargerBlockEntity charger) {
        this(id, player, charger.getBlockPos(), charger.inventory,
                new ContainerData() {
                    @Override public int get(int index) {
                        if (index == 0) return charger.energy.getEnergyStored();
                        if (index == 1) return charger.solarStatus();
                        // Each battery takes four indices starting at 2. For example, index 7
                        // gives slot (7-2)/4 = 1, and (7-2)%4 = 1 selects stored energy, while
                        // index 8 gives (8-2)%4 = 2 and selects capacity.
                        IEnergyStorage battery = charger.inventory.getItem((index - 2) / 4)
                                .getCapability(Capabilities.EnergyStorage.ITEM);
                        // An empty slot or an item without an energy capability reports 0 for all
                        // four of its values, so the screen reads 0 of 0.
                        if (battery == null) return 0;
                        int value = (index - 2) % 4 < 2 ? battery.getEnergyStored()
                                : battery.getMaxEnergyStored();
                        // Even offsets carry the low 16 bits and odd offsets the high 16. For
                        // example, 70000 splits into 4464 and 1. The unsigned shift keeps the sign
                        // bit from filling the high half.
                        return (index - 2) % 2 == 0 ? value & 0xFFFF : value >>> 16;
                    }

                    // Writes are ignored because every value is recomputed from the charger on
                    // each read.
                    @Override public void set(int index, int value) {}

                    @Override public int getCount() { return 22; }
                });
    }

    private ChargerMenu(int id, Inventory player, BlockPos pos, Container inventory, ContainerData data) {
        super(IoTAddon.CHARGER_MENU.get(), id);
        this.position = pos;
        this.inventory = inventory;
        this.data = data;
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(inventory, i, 25 + i * 50, 99) {
                // Only items whose energy storage accepts charge can go in, one per slot.
                @Override public boolean mayPlace(ItemStack stack) { return chargeable(stack); }

                @Override public int getMaxStackSize() { return 1; }
            });
        }
        // Screen slots: 5..31 main inventory, 32..40 hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(player, 9 + row * 9 + col, 57 + col * 18, 173 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(player, col, 57 + col * 18, 231));
        addDataSlots(data);
    }

    public static boolean chargeable(ItemStack stack) {
        IEnergyStorage battery = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        return battery != null && battery.canReceive();
    }

    public int energy() { return data.get(0); }

    /** The sun reading as reported by the charger. */
    public int solarStatus() { return data.get(1); }

    private int reading(int index) {
        // Both halves are masked before they are combined, so a half stored with extra high bits
        // cannot corrupt the result. For example, 4464 | (1 << 16) gives 70000.
        return (data.get(index) & 0xFFFF) | ((data.get(index + 1) & 0xFFFF) << 16);
    }

    /**
     * For battery slot 0, stored energy is at indices 2–3 and capacity is at indices 4–5.
     */
    public int deviceEnergy(int slot) { return reading(2 + slot * 4); }

    public int deviceCapacity(int slot) { return reading(4 + slot * 4); }

    @Override
    public boolean stillValid(Player player) {
        // The limit of 64 is squared distance, so the player must be within 8 blocks of the
        // block's center.
        return player.level().getBlockState(position).is(IoTAddon.CHARGER.get())
                && position.distToCenterSqr(player.position()) <= 64;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < 5) {
            // Batteries leave the charger into slots 5–40, filling from the hotbar end first
            // because the search runs in reverse.
            if (!moveItemStackTo(stack, 5, 41, true)) return ItemStack.EMPTY;
        } else if (chargeable(stack)) {
            if (!moveItemStackTo(stack, 0, 5, false)) return ItemStack.EMPTY;
        } else if (index < 32) {
            if (!moveItemStackTo(stack, 32, 41, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 5, 32, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        // A moved stack returns its pre-move copy, while a failed move returns EMPTY.
        return original;
    }
}
