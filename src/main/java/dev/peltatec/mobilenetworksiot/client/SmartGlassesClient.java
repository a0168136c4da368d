/*
 * Drives the smart-glasses heads-up display and hotkeys on the client. While the glasses are worn,
 * tick asks the server for a "glasses" snapshot every 10 ticks; the reply arrives through accept
 * and is kept in the shared static snapshot that render reads each frame. When the glasses are not
 * worn, the snapshot is reset to empty. Hotkeys are handled only while no screen is open. render
 * draws position, clock and biome at the top left and signal at the top right. When the snapshot
 * names a target, it adds a centred column of that target's data, then draws navigation.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import org.lwjgl.glfw.GLFW;

@DiagnosticsInstrumented
@EventBusSubscriber(modid = "mobilenetworksiot", value = Dist.CLIENT)
public final class SmartGlassesClient {
    public static final KeyMapping DEVICES = new KeyMapping("key.iot.glasses.devices", InputConstants.KEY_I, "key.categories.mobilenetworksiot");
    public static final KeyMapping STORAGE = new KeyMapping("key.iot.glasses.storage", InputConstants.KEY_O, "key.categories.mobilenetworksiot");
    public static final KeyMapping HELPER = new KeyMapping("key.iot.glasses.helper", InputConstants.KEY_H, "key.categories.mobilenetworksiot");
    public static final KeyMapping CANCEL_GPS = new KeyMapping("key.iot.glasses.cancel_gps", GLFW.GLFW_KEY_F7, "key.categories.mobilenetworksiot");
    /**
     * Always replaced as a whole, never edited in place. An empty compound reads as 0 bars, an
     * empty tier and a blank name, so only the basic lines are drawn.
     */
    public static CompoundTag snapshot = new CompoundTag();
    private static int ticks;

    /**
     * Copies the tag so later changes to the received tag cannot alter what render reads.
     */
    public static void accept(CompoundTag t) { snapshot = t.copy(); }

    @SubscribeEvent public static void tick(ClientTickEvent.Post post) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing here means stale target data is not shown when the glasses are put back on
        // before the next reply. The tick counter is also left unchanged.
        if (mc.player == null || !SmartGlasses.worn(mc.player)) { snapshot = new CompoundTag(); return; }
        // Ask the server for a fresh snapshot every 10 ticks
        ticks++; if (ticks % 10 == 0) IoTNetwork.request("glasses", new UUID(0, 0), new CompoundTag());
        // Returning before consumeClick leaves any pending key clicks unconsumed while a screen is
        // open.
        if (mc.screen != null) return;
        if (DEVICES.consumeClick()) IoTClient.openList();
        if (STORAGE.consumeClick()) StoragePhoneApp.open();
        if (HELPER.consumeClick()) mc.setScreen(new IoTHelperScreen());
        if (CANCEL_GPS.consumeClick()) MapsNavigation.clear();
    }

    private static void text(GuiGraphics g, String value, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        // Draws a translucent backing box with 2 pixels of padding on each side, spanning from y-1
        // to y+10 around the text line.
        g.fill(x - 2, y - 1, x + mc.font.width(value) + 2, y + 10, 0x990A1714);
        g.drawString(mc.font, value, x, y, 0xFFC9F9E8, false);
    }

    @SubscribeEvent public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The overlay is skipped when the GUI is hidden or any screen is open.
        if (mc.player == null || mc.level == null || mc.options.hideGui || mc.screen != null || !SmartGlasses.worn(mc.player)) return;
        GuiGraphics g = event.getGuiGraphics(); LocalPlayer p = mc.player;
        int w = mc.getWindow().getGuiScaledWidth();
        text(g, p.getBlockX() + " / " + p.getBlockY() + " / " + p.getBlockZ(), 8, 8);
        // Day time 0 corresponds to 06:00
        long clock = (mc.level.getDayTime() + 6000) % 24000;
        // Example: a day time of 13500 gives clock 19500, so the hour is 19 and the minutes are
        // 500*60/1000 = 30, which prints as "19:30".
        String time = String.format(Locale.ROOT, "%02d:%02d", clock / 1000, (clock % 1000) * 60 / 1000);
        // Uses the translation of biome.<namespace>.<path> if that key exists. Otherwise it uses
        // the path with underscores turned into spaces, so "dark_forest" becomes "dark forest". If
        // the biome has no key, the result is an empty string.
        String biome = mc.level.getBiome(p.blockPosition()).unwrapKey().map(k -> { String key = "biome." + k.location().getNamespace() + "." + k.location().getPath(); return I18n.exists(key) ? Component.translatable(key).getString() : k.location().getPath().replace('_', ' '); }).orElse("");
        text(g, time + "  " + biome, 8, 21);
        // If the keys are missing, this reads 0 and an empty string, giving "0/4 ".
        String signal = snapshot.getInt("bars") + "/4 " + snapshot.getString("tier");
        // Right-aligned with an 8-pixel margin.
        text(g, signal, w - mc.font.width(signal) - 8, 8);
        String name = snapshot.getString("name");
        // The name is used as a translation key. Target rows start at y=35, below the lines at 8
        // and 21, and each row is 12 pixels apart.
        if (!name.isBlank()) {
            String title = Component.translatable(name).getString();
            text(g, title, (w - mc.font.width(title)) / 2, 8);
            int y = 35;
            if (snapshot.contains("health")) {
                String health = Component.translatable("iot.glasses.health", snapshot.getFloat("health"), snapshot.getFloat("maxHealth")).getString();
                text(g, health, (w - mc.font.width(health)) / 2, y); y += 12;
            }
            if (snapshot.contains("adultTicks")) {
                // Converts ticks to whole seconds, rounding up: 21 ticks gives (21+19)/20 = 2.
                String adult = Component.translatable("iot.glasses.adult", (snapshot.getInt("adultTicks") + 19) / 20).getString();
                text(g, adult, (w - mc.font.width(adult)) / 2, y); y += 12;
            }
            if (snapshot.contains("bees")) {
                String bees = Component.translatable("iot.glasses.bees", snapshot.getInt("bees")).getString();
                text(g, bees, (w - mc.font.width(bees)) / 2, y); y += 12;
            }
            // A list of another type reads as empty.
            for (var t : snapshot.getList("items", Tag.TAG_COMPOUND)) {
                CompoundTag item = (CompoundTag) t;
                ItemStack stack = ItemStack.parseOptional(mc.level.registryAccess(), item.getCompound("stack"));
                String itemName = stack.isEmpty() ? Component.translatable("iot.glasses.empty").getString() : stack.getHoverName().getString();
                // Furnace slots are labelled by a per-slot translation key, and the count is left
                // off for an empty stack. Other containers use the generic slot format, which
                // shows a count of 0 for empty stacks.
                String label = snapshot.getBoolean("furnace") ? Component.translatable("iot.glasses.furnace." + item.getInt("slot")).getString() + ": " + itemName + (stack.isEmpty() ? "" : " ×" + stack.getCount())
                        : Component.translatable("iot.glasses.slot", item.getInt("slot"), itemName, stack.getCount()).getString();
                text(g, label, (w - mc.font.width(label)) / 2, y); y += 12;
                // Stops once y passes 140. Starting at 35, at most 9 rows are drawn (at 35 through
                // 131), after which y is 143.
                if (y > 140) break;
            }
            if (snapshot.getBoolean("sealed")) {
                String sealed = Component.translatable("iot.glasses.sealed").getString();
                text(g, sealed, (w - mc.font.width(sealed)) / 2, y); y += 12;
            }
            int count = 0;
            for (var t : snapshot.getList("details", Tag.TAG_COMPOUND)) {
                // The post-increment lets five details through and breaks on the sixth.
                if (count++ >= 5) break;
                CompoundTag detail = (CompoundTag) t;
                // Text is shown in preference to the numeric value, and a missing value reads as
                // 0.
                String label = Component.translatable("iot.inspector." + detail.getString("key")).getString() + ": " + (detail.contains("text") ? detail.getString("text") : detail.getLong("value"));
                text(g, label, (w - mc.font.width(label)) / 2, y); y += 12;
            }
        }
        // Drawn whether or not a target is named.
        MapsNavigation.render(g, w);
    }
}
