/*
 * Tracks on the client whether the phone's storage app is offered, and handles the request to open
 * it. refresh asks the server for "phoneApps". update stores the "storage" flag together with the
 * player UUID and connection it belongs to. available reports true only while both still match, so
 * a change of player or connection hides the app until a new reply arrives. open sends
 * "storageOpen" and marks a pending open. opened or error clears the pending open, and error shows
 * an action-bar message only when a PhoneScreen is showing.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

@DiagnosticsInstrumented
public final class StoragePhoneApp {
    private static UUID owner; private static Object connection; private static boolean available, opening;
    /**
     * The connection is compared by identity, so a new connection object fails the check.
     */
    public static boolean available() { LocalPlayer p = Minecraft.getInstance().player; return p != null && p.getUUID().equals(owner) && Minecraft.getInstance().getConnection() == connection && available; }
    /**
     * On a player or connection change, the flag is reset before the request so a stale true is
     * not kept. Nothing is sent without both a player and a connection.
     */
    public static void refresh() { Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.getConnection() == null) return; if (!mc.player.getUUID().equals(owner) || connection != mc.getConnection()) { connection = mc.getConnection(); owner = mc.player.getUUID(); available = false; } IoTNetwork.request("phoneApps", new UUID(0, 0), new CompoundTag()); }
    /**
     * The phone screen is refreshed only when the flag changed. The exact class comparison
     * excludes subclasses of PhoneScreen.
     */
    public static void update(CompoundTag reply) { Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return; owner = mc.player.getUUID(); connection = mc.getConnection(); boolean changed = available != reply.getBoolean("storage"); available = reply.getBoolean("storage"); if (changed && mc.screen != null && mc.screen.getClass() == PhoneScreen.class) ((PhoneScreen) mc.screen).refresh(); }
    /**
     * Clears the shared error string before sending the open request.
     */
    public static void open() { IoTClient.error = ""; opening = true; IoTNetwork.request("storageOpen", new UUID(0, 0), new CompoundTag()); }
    public static void opened() { opening = false; }
    /**
     * opening is cleared even when no message is shown, so a later error with no pending open
     * stays silent.
     */
    public static void error(String key) { Minecraft mc = Minecraft.getInstance(); if (opening && mc.player != null && mc.screen != null && mc.screen.getClass() == PhoneScreen.class) mc.player.displayClientMessage(Component.translatable(key), true); opening = false; }
}
