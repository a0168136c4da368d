/*
 * Server-side entry point that applies a player's command request to one device. It rejects anyone
 * but the device's owner, then hands the request to exactly one of DroneRuntime, MinerRuntime or
 * AutomationRuntime. The actor, record, request tag and local flag are forwarded unchanged.
 */
package dev.peltatec.mobilenetworksiot.device;

import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

@DiagnosticsInstrumented public final class DeviceCommands {
    private DeviceCommands() {IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceCommands#<init>()V");try {}
        catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceCommands#<init>()V",x,null);throw x;}
    }
    public static void execute(final ServerPlayer actor, final DeviceRecord device, final CompoundTag request, final boolean local) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceCommands#execute(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V");
        try {
            // Ownership is checked before any dispatch, so a non-owner's request changes nothing;
            // this exception carries the key "iot.error.owner" and is also reported by the catch
            // below, with the device as context, before being rethrown.
            if (!device.owner.equals(actor.getUUID())) throw new IllegalArgumentException("iot.error.owner");
            // Order matters: the drone test on the type string wins over the miner test, and
            // AutomationRuntime takes every device that neither test claims.
            if (DroneRuntime.type(device.type)) DroneRuntime.command(actor, device, request, local);
            else if (DeviceKinds.miner(device)) MinerRuntime.command(actor, device, request, local);
            else AutomationRuntime.command(actor, device, request, local);
        }
        catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceCommands#execute(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V",x,device);throw x;}
    }
}
