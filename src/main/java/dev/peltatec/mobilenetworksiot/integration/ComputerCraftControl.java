/*
 * Exposes miner block entities to ComputerCraft computers as a generic peripheral. The register
 * method defines a block capability that, on the server, looks up the block entity's deviceId and
 * yields a ComputerControl only when the device record has type "storage". It then registers that
 * capability and an instance of this class with ComputerCraft. Each Lua function receives the
 * resolved ComputerControl as its first argument and forwards the call to it, and every method
 * first reports a hit to IoTDiagnostics.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.ForgeComputerCraftAPI;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.GenericPeripheral;
import dan200.computercraft.api.peripheral.PeripheralType;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Generic ComputerCraft peripheral for miner block entities backed by a storage device record. */
@DiagnosticsInstrumented
public final class ComputerCraftControl implements GenericPeripheral {
    /**
     * Sided capability key under which a miner offers its ComputerControl; a null result means no
     * control is offered.
     */
    private static final BlockCapability<ComputerControl, Direction> CONTROL = BlockCapability.createSided(
        ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "computer_control"),
        ComputerControl.class);

    public ComputerCraftControl() {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#<init>()V");
    }

    public static void register(RegisterCapabilitiesEvent event) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#register(Lnet/neoforged/neoforge/capabilities/RegisterCapabilitiesEvent;)V");
        // The provider ignores the side argument, so every face of the miner gives the same
        // result.
        event.registerBlockEntity(CONTROL, IoTAddon.MINER_ENTITY.get(), (be, side) -> {
            // Client-side levels get no control, because the device lookup below needs a
            // ServerLevel.
            if (!(be.getLevel() instanceof ServerLevel level)) {
                return null;
            }
            DeviceRecord miner = DeviceCapabilities.record(level, be.deviceId);
            // An unknown device id (null record) or any type other than "storage" yields null, so
            // those miners show no job-control methods.
            return miner == null || !miner.type.equals("storage")
                ? null
                : new ComputerControl(level, miner.id);
        });
        // Makes ComputerCraft query CONTROL on block entities, which is how the ComputerControl
        // parameter of the Lua functions below gets bound.
        ForgeComputerCraftAPI.registerGenericCapability(CONTROL);
        ComputerCraftAPI.registerGenericSource(new ComputerCraftControl());
    }

    @Override
    public String id() {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#id()Ljava/lang/String;");
        return "mobilenetworksiot:job_control";
    }

    @Override
    public PeripheralType getType() {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#getType()Ldan200/computercraft/api/peripheral/PeripheralType;");
        // Added as an additional type, so the block keeps its own peripheral type and also reports
        // "iot_controller".
        return PeripheralType.ofAdditional("iot_controller");
    }

    /**
     * Runs on the server main thread; when the Lua caller omits the offset, paging starts at 0.
     */
    @LuaFunction(mainThread = true)
    public Map<String, Object> getDevices(ComputerControl control, Optional<Integer> offset) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#getDevices(Ldev/peltatec/mobilenetworksiot/integration/ComputerControl;Ljava/util/Optional;)Ljava/util/Map;");
        return control.getDevices(offset.orElse(0));
    }

    @LuaFunction(mainThread = true)
    public Map<String, Object> getDevice(ComputerControl control, String id) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#getDevice(Ldev/peltatec/mobilenetworksiot/integration/ComputerControl;Ljava/lang/String;)Ljava/util/Map;");
        return control.getDevice(id);
    }

    /**
     * Passes the device id and command text through unchanged; ComputerControl decides what they
     * mean.
     */
    @LuaFunction(mainThread = true)
    public Map<String, Object> runJob(ComputerControl control, String id, String command) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl#runJob(Ldev/peltatec/mobilenetworksiot/integration/ComputerControl;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Map;");
        return control.runJob(id, command);
    }
}
