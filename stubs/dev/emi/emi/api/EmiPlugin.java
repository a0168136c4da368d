// Stand-in for EMI's EmiPlugin (dev.emi.emi.api): a plugin EMI calls to register content.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
