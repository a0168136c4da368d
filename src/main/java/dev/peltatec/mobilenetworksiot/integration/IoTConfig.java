/*
 * Declares the NeoForge config spec with one integer setting, the energy drawn per mobile-machine
 * work cycle, bounded 0 to 1000.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Mod configuration. The default consumes no energy. */
@DiagnosticsInstrumented
public final class IoTConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue MACHINE_ENERGY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        MACHINE_ENERGY = builder.comment("FE consumed per active mobile-machine work cycle. Zero preserves energy-free automation.")
                .defineInRange("machineEnergyPerCycle", 0, 0, 1000);
        // SPEC is built after the define call, so it includes MACHINE_ENERGY.
        SPEC = builder.build();
    }
    public IoTConfig() {}
}
