/*
 * Forwards a client chunk event to Sodium's per-level chunk tracker so Sodium learns that a chunk
 * has gained a status; the class holds no state and cannot be instantiated.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder;
import net.minecraft.client.multiplayer.ClientLevel;

@DiagnosticsInstrumented public final class SodiumCameraBridge {
    private SodiumCameraBridge() {IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.SodiumCameraBridge#<init>()V");try {}
        catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.SodiumCameraBridge#<init>()V",x,null);throw x;}
    }
    /**
     * Looks up the tracker held for this ClientLevel and adds the status flag value 2 for the
     * chunk at x, z, which are passed to Sodium as chunk coordinates.
     */
    public static void lightReady(final ClientLevel level, final int x, final int z) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.SodiumCameraBridge#lightReady(Lnet/minecraft/client/multiplayer/ClientLevel;II)V");
        try {
            ChunkTrackerHolder.get(level).onChunkStatusAdded(x, z, 2);
        }
        catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.SodiumCameraBridge#lightReady(Lnet/minecraft/client/multiplayer/ClientLevel;II)V",thrown,null);throw thrown;}
    }
}
