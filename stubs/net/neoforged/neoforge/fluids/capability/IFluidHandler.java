// Stand-in for NeoForge's IFluidHandler (net.neoforged.neoforge.fluids.capability): tank-based fluid access.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    // Returns the amount filled (or that would be).
    int fill(FluidStack resource, FluidAction action);

    // Returns the fluid drained (or that would be).
    FluidStack drain(FluidStack resource, FluidAction action);

    FluidStack drain(int maxDrain, FluidAction action);
}
