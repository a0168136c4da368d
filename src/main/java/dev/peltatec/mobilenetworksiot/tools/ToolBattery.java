/*
 * Exposes a multitool stack's charge as FE storage that accepts energy but gives none. The charge
 * is read through `SmartMultitool.battery`. Receiving energy lowers the stack's damage value, so
 * damage stands for spent charge.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/// Energy storage view of the multitool's internal battery.
/// This lets FE sources recharge it; the battery can't be drained through it.
@DiagnosticsInstrumented
public final class ToolBattery implements IEnergyStorage {
    private final ItemStack stack;

    public ToolBattery(ItemStack stack) { this.stack = stack; }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // The amount accepted is clamped to the free space and never goes negative; with 100 free
        // and a request of 250, 100 is accepted.
        int accepted = Math.max(0, Math.min(maxReceive, SmartMultitool.CAPACITY - SmartMultitool.battery(stack)));
        // A simulated call returns the same amount without touching the stack. The damage value is
        // floored at zero.
        if (!simulate) stack.setDamageValue(Math.max(0, stack.getDamageValue() - accepted));
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) { return 0; }

    @Override
    public int getEnergyStored() { return SmartMultitool.battery(stack); }

    @Override
    public int getMaxEnergyStored() { return SmartMultitool.CAPACITY; }

    @Override
    public boolean canExtract() { return false; }

    @Override
    public boolean canReceive() { return true; }
}
