// Stand-in for NeoForge's IEnergyStorage (net.neoforged.neoforge.energy): an FE buffer that can receive and give energy.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    // Returns how much was (or would be) accepted.
    int receiveEnergy(int toReceive, boolean simulate);

    // Returns how much was (or would be) removed.
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
