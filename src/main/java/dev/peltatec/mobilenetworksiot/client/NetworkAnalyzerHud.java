/*
 * Draws a client-side overlay for the network analyzer item while the local player holds it in
 * either hand. The tick handler asks the server for an "analyze" scan about once a second, and
 * clears the shared static map as soon as the item is put away. The render handler reads that map:
 * a square grid of signal-bar values, a scan origin, a service flag and a network name. It paints
 * them as a coloured grid, a player marker, a status label, origin coordinates and a legend.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.NetworkAnalyzer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "mobilenetworksiot", value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class NetworkAnalyzerHud {
    /**
     * Public, so it can be filled from outside; this class only reads it and resets it to empty.
     * An empty tag is what makes the label read "scanning".
     */
    public static CompoundTag map = new CompoundTag();
    private static int ticks;

    public static boolean held() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.getMainHandItem().is(IoTAddon.ANALYZER.get()) || p.getOffhandItem().is(IoTAddon.ANALYZER.get()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post post) {
        Minecraft mc = Minecraft.getInstance();
        // Dropping the item wipes the old scan and the counter, so picking it up again starts from
        // a blank grid.
        if (!held()) {
            map = new CompoundTag();
            ticks = 0;
            return;
        }
        // ticks is pre-incremented, so requests go out on ticks 1, 21, 41 and so on, the first one
        // right after pick-up. With no level loaded the counter does not advance.
        if (mc.level != null && ++ticks % 20 == 1) IoTNetwork.request("analyze", new UUID(0, 0), new CompoundTag());
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!held() || mc.options.hideGui || mc.screen != null) return;
        GuiGraphics g = event.getGuiGraphics();
        int size = NetworkAnalyzer.SIZE, cell = 6, w = size * cell, x = 16, y = 12;
        // The panel runs w+60 pixels below the top so it also covers the three text lines under
        // the grid.
        g.fill(x - 6, y - 6, x + w + 6, y + w + 60, 0xDD101713);
        g.drawString(mc.font, mc.font.plainSubstrByWidth(Component.translatable("item.mobilenetworksiot.network_analyzer").getString(), w), x, y, 0xFF78B6A9, false);
        y += 24;
        int[] bars = map.getIntArray("bars");
        for (int i = 0; i < size * size; i++) {
            // Cells with no entry in bars, including every cell when the map is empty, get -1 and
            // the grey no-data shade.
            int b = i < bars.length ? bars[i] : -1;
            // Values go 0, 1, 2, 3, then 4 and up, each with its own shade; a negative value means
            // no data.
            int color = b < 0 ? 0xFF454A47 : b == 0 ? 0xFFB23F36 : b <= 1 ? 0xFFD97632 : b == 2 ? 0xFFD4B94C : b == 3 ? 0xFF91BD4B : 0xFF39AE76;
            int xx = x + i % size * cell, yy = y + i / size * cell;
            g.fill(xx, yy, xx + cell - 1, yy + cell - 1, color);
        }
        // With no origin yet, the player's own position stands in, so dx and dz are 0 and the
        // marker sits on the centre cell.
        BlockPos origin = map.contains("origin") ? BlockPos.of(map.getLong("origin")) : mc.player.blockPosition();
        // player offset from the scan origin, in 4-block cells
        int dx = Math.round((mc.player.getBlockX() - origin.getX()) / (float) NetworkAnalyzer.STEP);
        int dz = Math.round((mc.player.getBlockZ() - origin.getZ()) / (float) NetworkAnalyzer.STEP);
        // The outline is drawn only while the player is within size/2 cells of the origin on both
        // axes; otherwise it is left out.
        if (Math.abs(dx) <= size / 2 && Math.abs(dz) <= size / 2) g.renderOutline(x + (size / 2 + dx) * cell, y + (size / 2 + dz) * cell, cell, cell, 0xFFF2F0E9);
        g.drawString(mc.font, "N \u2191   4m/cell", x, y - 10, 0xFFF2F0E9, false);
        // An empty map shows "scanning"; a map whose service flag is false shows no signal;
        // otherwise the network name.
        String label = map.isEmpty() ? Component.translatable("iot.analyzer.scanning").getString() : !map.getBoolean("service") ? Component.translatable("iot.state.no_signal").getString() : map.getString("networkName");
        g.drawString(mc.font, mc.font.plainSubstrByWidth(label, w), x, y + w + 3, 0xFFF2F0E9, false);
        g.drawString(mc.font, origin.getX() + " / " + origin.getY() + " / " + origin.getZ(), x, y + w + 14, 0xFFABA59A, false);
        g.drawString(mc.font, Component.translatable("iot.analyzer.legend"), x, y + w + 25, 0xFFABA59A, false);
    }
}
