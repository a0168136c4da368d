/*
 * Draws the charger's container screen: a 276 by 260 panel with a sun icon, a bar for the
 * charger's energy buffer against ChargerBlockEntity.CAPACITY, and five device cards, each with an
 * energy bar and a percentage. All energy, capacity and solar values are read from the menu on
 * every frame, so the screen holds no state of its own. The OK button closes the screen. render
 * adds hover tooltips over the lower part of each card when no item is being carried.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.tools.ChargerBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.ChargerMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

@DiagnosticsInstrumented
public final class ChargerScreen extends AbstractContainerScreen<ChargerMenu> {
    private static final int GREEN = 0xFF78B6A9;
    private static final int INK = 0xFFF2F0E9;
    private static final int MUTED = 0xFFA5B5B0;
    private static final int PANEL = 0xFF182521;
    private static final int EDGE = 0xFF395149;
    private static final int SOLAR = 0xFFE4BC70;

    public ChargerScreen(ChargerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
        imageHeight = 260;
    }

    @Override protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable("gui.ok"), button -> onClose()).bounds(leftPos + 226, topPos + 230, 44, 20).build());
    }

    /**
     * Draws an 8-pixel-high bar whose inner fill is stored as a share of width minus 2.
     */
    private void bar(GuiGraphics g, int x, int y, int width, int stored, int total) {
        g.fill(x, y, x + width, y + 8, 0xFF0C1512);
        g.renderOutline(x, y, width, 8, EDGE);
        // Computed in long so large values cannot overflow; stored below 0 counts as 0, total of 0
        // or less gives an empty bar, and the fill is capped at the inner width. Example: width
        // 244, stored 500, total 1000 gives 500 × 242 / 1000 = 121 pixels.
        int filled = total <= 0 ? 0 : (int) Math.min(width - 2, (long) Math.max(0, stored) * (width - 2) / total);
        if (filled > 0) {
            g.fill(x + 1, y + 1, x + 1 + filled, y + 7, GREEN);
            g.fill(x + 1, y + 1, x + 1 + filled, y + 2, 0xFFB1E1CE);
        }
    }

    @Override protected void renderBg(GuiGraphics g, float dt, int mouseX, int mouseY) {
        g.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF080E0C);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, EDGE);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 27, 0xFF243A32);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 3, GREEN);
        // Sun icon: a 6-pixel square with four 2-pixel rays placed above, below, left and right of
        // it.
        int sunX = leftPos + 251, sunY = topPos + 12;
        g.fill(sunX, sunY, sunX + 6, sunY + 6, SOLAR);
        g.fill(sunX + 2, sunY - 3, sunX + 4, sunY - 1, SOLAR);
        g.fill(sunX + 2, sunY + 7, sunX + 4, sunY + 9, SOLAR);
        g.fill(sunX - 3, sunY + 2, sunX - 1, sunY + 4, SOLAR);
        g.fill(sunX + 7, sunY + 2, sunX + 9, sunY + 4, SOLAR);
        bar(g, leftPos + 16, topPos + 50, 244, menu.energy(), ChargerBlockEntity.CAPACITY);
        for (int slot = 0; slot < 5; slot++) {
            // Cards sit 50 pixels apart, starting at offsets 14, 64, 114, 164 and 214, each 40
            // wide; menu slots 0 to 4 are treated as the device slots.
            int x = leftPos + 14 + slot * 50;
            boolean present = !menu.slots.get(slot).getItem().isEmpty();
            g.fill(x, topPos + 90, x + 40, topPos + 154, 0xFF101C17);
            g.renderOutline(x, topPos + 90, 40, 64, present ? GREEN : EDGE);
            g.fill(x + 1, topPos + 91, x + 39, topPos + 93, present ? GREEN : EDGE);
            bar(g, x + 4, topPos + 125, 32, menu.deviceEnergy(slot), menu.deviceCapacity(slot));
        }
        // Dark backing areas below the player-inventory label.
        g.fill(leftPos + 53, topPos + 169, leftPos + 221, topPos + 225, 0xFF101C17);
        g.fill(leftPos + 53, topPos + 227, leftPos + 221, topPos + 251, 0xFF101C17);
    }

    @Override protected void renderSlot(GuiGraphics g, Slot slot) {
        // Flushing after the cell outline makes it draw before the slot's item, so the item
        // appears on top.
        ContainerCells.draw(g, slot.x - 1, slot.y - 1, 18, EDGE); g.flush(); super.renderSlot(g, slot);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Cut to 222 pixels so the title ends before the sun icon at offset 251.
        g.drawString(font, font.plainSubstrByWidth(title.getString(), 222), 16, 12, INK, false);
        g.drawString(font, Component.translatable("iot.charger.buffer", menu.energy()), 16, 35, INK, false);
        // Solar status 0 selects the sun colour and reports SOLAR_PER_TICK as the rate; any other
        // status reports a rate of 0.
        g.drawString(font, Component.translatable("iot.charger.solar." + menu.solarStatus()), 16, 64, menu.solarStatus() == 0 ? SOLAR : MUTED, false);
        g.drawString(font, Component.translatable("iot.charger.rate", menu.solarStatus() == 0 ? ChargerBlockEntity.SOLAR_PER_TICK : 0), 16, 77, MUTED, false);
        for (int slot = 0; slot < 5; slot++) {
            int total = menu.deviceCapacity(slot), stored = menu.deviceEnergy(slot);
            // An empty slot shows a dash and an unknown capacity shows "?"; otherwise the value is
            // stored × 100 / total in long, capped at 100, so 750 of 1000 gives 75%.
            String value = menu.slots.get(slot).getItem().isEmpty() ? "—" : total > 0 ? Math.min(100L, stored * 100L / total) + "%" : "?";
            // Turns green once stored reaches capacity; x is 34 + slot × 50, the centre of each
            // card.
            g.drawCenteredString(font, value, 34 + slot * 50, 140, total > 0 && stored >= total ? GREEN : INK);
        }
        g.drawString(font, Component.translatable("iot.storage.player_inventory"), 57, 160, MUTED, false);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float dt) {
        super.render(g, mx, my, dt);
        renderTooltip(g, mx, my);
        // Card tooltips are skipped while an item is carried, so they don't cover the dragged
        // stack.
        if (!menu.getCarried().isEmpty()) return;
        for (int slot = 0; slot < 5; slot++) {
            int x = leftPos + 14 + slot * 50;
            // Hover area spans the card width from offset 123 to 154, covering its bar and
            // percentage.
            if (mx >= x && mx < x + 40 && my >= topPos + 123 && my < topPos + 154)
                if (menu.slots.get(slot).getItem().isEmpty())
                    g.renderComponentTooltip(font, List.of(Component.translatable("iot.charger.devices")), mx, my);
                else g.renderComponentTooltip(font, List.of(Component.translatable("iot.charger.device_energy", menu.deviceEnergy(slot), menu.deviceCapacity(slot)), Component.translatable("iot.charger.devices")), mx, my);
        }
    }
}
