/*
 * Registers a client reload listener that clears television state on each resource reload and, if
 * a camera view is active, ends it: it asks the server to close the session when connected, stops
 * the local view, and replaces an open camera view screen with the camera list showing an ended
 * error.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "mobilenetworksiot", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class ClientReloadEvents {
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TelevisionClient.clear();
            // With no active view, only the television state is cleared.
            if (!IoTClient.viewing()) return;
            // Release the server session and fall back to the camera list.
            if (Minecraft.getInstance().getConnection() != null)
                IoTNetwork.request("close", new UUID(0, 0), new CompoundTag());
            IoTClient.stopView();
            // Only a screen still showing the camera view is replaced; other open screens are left
            // alone.
            if (Minecraft.getInstance().screen instanceof CameraViewScreen) {
                IoTClient.openList();
                IoTClient.error = "iot.error.ended";
            }
        });
    }
}
