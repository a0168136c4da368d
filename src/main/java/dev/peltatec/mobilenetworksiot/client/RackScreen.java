/*
 * Client-side rack screen: it draws one page of blade drive slots above the player inventory in a
 * phone-style layout, and turns mouse and key input into vanilla container click and button
 * packets. tick sends a rackPoll request every 10 ticks, and update stores the reply for this
 * rack. content and renderFixed then draw usage figures and drive tooltips from that status and
 * the menu's slots. The mouse handlers share pendingSlot and dragSlots for a drag-to-spread
 * gesture: mouseClicked starts it, mouseDragged extends it, and mouseReleased or removed ends it.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.HardDriveItem;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.rack.RackMenu;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Rack screen showing the blade drives and the player inventory, with usage polled from the rack. */
@DiagnosticsInstrumented
public final class RackScreen extends PhoneStyleScreen implements MenuAccess<RackMenu> {
    private final RackMenu menu;
    /**
     * Latest polled status for this rack; it starts empty, so the usage figures read as zero until
     * the first reply arrives.
     */
    private CompoundTag status = new CompoundTag();
    private int ticks;
    /**
     * hovered is recomputed every frame by content; pendingSlot is -1 unless a drag with a carried
     * stack is in progress, and dragButton is the button that started it.
     */
    private int hovered = -1, pendingSlot = -1, dragButton;
    /**
     * Insertion order is kept so QUICK_CRAFT sends slots in the order they were dragged over, and
     * revisiting a slot adds nothing.
     */
    private final Set<Integer> dragSlots = new LinkedHashSet<>();
    private Button previous, next, remove;
    /**
     * lastClick and lastSlot let mouseClicked detect a left double-click on the same slot.
     */
    private long lastClick;
    private int lastSlot = -1;

    public RackScreen(RackMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public RackMenu getMenu() { return menu; }

    public void update(CompoundTag tag) {
        // Replies for any other rack are ignored, so several open rack screens never mix their
        // usage figures.
        if (tag.getUUID("rack").equals(menu.rackId)) status = tag;
    }

    @Override protected void initPhone() {
        clearWidgets();
        // Button indices 0, 1 and 2 are sent to the server through clickButton; the menu decides
        // what each index does.
        previous = button("iot.previous", sx() + 8, top() + 20, 64, 20, () -> clickButton(0));
        next = button("iot.next", sx() + sw() - 72, top() + 20, 64, 20, () -> clickButton(1));
        remove = button("iot.rack.remove_blade", sx() + 8, bottom() - 23, sw() - 16, 20, () -> clickButton(2));
        button("gui.done", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
    }

    private void clickButton(int button) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button); }

    @Override
    public void tick() {
        ticks++;
        // The remainder test of 1 makes the first poll go out on the first tick, then on every
        // tenth tick after it.
        if (ticks % 10 == 1) {
            CompoundTag request = new CompoundTag();
            request.putInt("menu", menu.containerId);
            IoTNetwork.request("rackPoll", menu.rackId, request);
        }
        previous.active = menu.page.get() > 0;
        next.active = menu.page.get() + 1 < menu.blades.get();
        remove.active = menu.blades.get() > 0;
    }

    /**
     * Drive slots (index below PER_BLADE) sit in rows of 5 at a 40-pixel pitch inside a centred
     * 200-pixel block; other slots are player inventory, 9 per row at 18 pixels inside a 162-pixel
     * block. For example, drive slot 7 is column 2, row 1, so it is 80 pixels right and 28 pixels
     * down.
     */
    private int slotX(int slot) { return slot < RackBlockEntity.PER_BLADE ? sx() + (sw() - 200) / 2 + slot % 5 * 40 : sx() + (sw() - 162) / 2 + (slot - RackBlockEntity.PER_BLADE) % 9 * 18; }
    /**
     * Indices of 37 and above get 4 extra pixels of vertical offset, which leaves a gap before
     * that last group of slots.
     */
    private int slotY(int slot) { return slot < RackBlockEntity.PER_BLADE ? top() + 51 + slot / 5 * 28 : top() + 157 + (slot - RackBlockEntity.PER_BLADE) / 9 * 18 + (slot >= 37 ? 4 : 0); }
    /**
     * Linear hit test that returns the first slot whose 18x18 box holds the point, or -1 if none
     * does.
     */
    private int slotAt(double x, double y) {
        for (int slot = 0; slot < menu.slots.size(); slot++) {
            if (x >= slotX(slot) && x < slotX(slot) + 18 && y >= slotY(slot) && y < slotY(slot) + 18) return slot;
        }
        return -1;
    }

    @Override protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hovered = slotAt(mouseX, mouseY);
        g.drawString(font, Component.translatable("iot.rack.hardware"), sx() + 8, top(), INK, false);
        // The page is shown 1-based, and as 0 when there are no blades, so an empty rack reads "0
        // of 0".
        g.drawCenteredString(font, Component.translatable("iot.rack.blade_page", menu.blades.get() == 0 ? 0 : menu.page.get() + 1, menu.blades.get()), sx() + sw() / 2, top() + 26, MUTED);
        card(g, sx() + 8, top() + 103, sw() - 16, 31);
        g.drawString(font, Component.translatable("iot.rack.used", DisplayNumbers.bytes(status.getLong("used"))), sx() + 14, top() + 108, GREEN, false);
        // Free percentage is (capacity - used) / capacity: with capacity 1000 and used 250 it
        // shows 75.0. A zero capacity shows 0.0 rather than dividing by zero, and the max(0, ...)
        // clamps the result to 0 when used exceeds capacity.
        g.drawString(font, Component.translatable("iot.rack.capacity", DisplayNumbers.bytes(status.getLong("capacity")) + " - "
            + Component.translatable("iot.rack.free", String.format(Locale.ROOT, "%.1f", status.getLong("capacity") == 0 ? 0.0 : 100.0 * Math.max(0, status.getLong("capacity") - status.getLong("used")) / status.getLong("capacity"))).getString()),
            sx() + 14, top() + 120, MUTED, false);
        g.drawString(font, Component.translatable("iot.storage.player_inventory"), sx() + 8, top() + 143, MUTED, false);

        for (int i = 0; i < menu.slots.size(); i++) {
            int x = slotX(i), y = slotY(i);
            card(g, x, y, 18, 18);
            // With no blades, the drive slots are shaded dark to show that nothing can go there.
            if (i < RackBlockEntity.PER_BLADE && menu.blades.get() == 0) g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF30332E);
            ItemStack stack = menu.slots.get(i).getItem();
            if (!stack.isEmpty()) {
                g.renderItem(stack, x + 1, y + 1);
                g.renderItemDecorations(font, stack, x + 1, y + 1);
            }
            if (i == hovered || dragSlots.contains(i)) g.renderOutline(x, y, 18, 18, GREEN);
        }
    }

    @Override protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float deltaTicks) {
        super.renderFixed(g, mouseX, mouseY, deltaTicks);
        // The carried stack is drawn at z 300 so it sits above the slot items, and no tooltip is
        // shown while something is carried.
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 300.0F);
            g.renderItem(carried, mouseX - 8, mouseY - 8);
            g.renderItemDecorations(font, carried, mouseX - 8, mouseY - 8);
            g.pose().popPose();
        } else if (hovered >= 0 && menu.slots.get(hovered).hasItem()) {
            ItemStack stack = menu.slots.get(hovered).getItem();
            List<Component> lines = new ArrayList<>(getTooltipFromItem(minecraft, stack));
            ListTag entries = status.getList("drives", Tag.TAG_COMPOUND);
            // Drive entries are indexed by slot within a page, so they are used only when the
            // polled page matches the page on screen; otherwise they would describe a different
            // blade.
            if (hovered < RackBlockEntity.PER_BLADE && hovered < entries.size() && status.getInt("page") == menu.page.get()) {
                CompoundTag entry = entries.getCompound(hovered);
                // The UUID match also guards against an entry that is out of date because a drive
                // has just been moved.
                if (entry.hasUUID("id") && entry.getUUID("id").equals(HardDriveItem.id(stack))) {
                    // Show the polled live usage when the entry belongs to the hovered drive.
                    lines = HardDriveItem.withLiveUsage(lines, entry.getLong("used"), entry.getLong("capacity"));
                }
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void clickSlot(int slot, int button, ClickType type) { minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot, button, type, minecraft.player); }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Event coordinates are multiplied by half the GUI scale before hit-testing, so they line
        // up with the slot positions used for drawing.
        double scale = minecraft.getWindow().getGuiScale() / 2.0;
        int slot = slotAt(mouseX * scale, mouseY * scale);
        // Shift-click quick-moves the stack. A left click on the same slot within 250 ms while
        // carrying collects all matching items. Any other click while carrying starts a possible
        // drag, and a click with an empty cursor picks up.
        if (slot >= 0 && (button == 0 || button == 1)) {
            if (hasShiftDown()) clickSlot(slot, button, ClickType.QUICK_MOVE);
            else if (button == 0 && slot == lastSlot && Util.getMillis() - lastClick < 250 && !menu.getCarried().isEmpty()) clickSlot(slot, button, ClickType.PICKUP_ALL);
            else if (!menu.getCarried().isEmpty()) { pendingSlot = slot; dragButton = button; dragSlots.clear(); dragSlots.add(slot); }
            else clickSlot(slot, button, ClickType.PICKUP);
            lastSlot = slot; lastClick = Util.getMillis();
            return true;
        }
        // A click outside the panel while carrying sends the vanilla outside-slot click, which
        // drops the carried stack.
        if ((button == 0 || button == 1) && !menu.getCarried().isEmpty() && (mouseX * scale < px() || mouseX * scale >= px() + pw() || mouseY * scale < py() || mouseY * scale >= py() + ph())) {
            clickSlot(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ClickType.PICKUP);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (pendingSlot >= 0 && button == dragButton) {
            double scale = minecraft.getWindow().getGuiScale() / 2.0;
            int slot = slotAt(mouseX * scale, mouseY * scale);
            // Only slots that accept the carried stack join the drag, so the stack is never spread
            // into slots that would refuse it.
            if (slot >= 0 && menu.slots.get(slot).mayPlace(menu.getCarried())) dragSlots.add(slot);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pendingSlot >= 0 && button == dragButton) {
            // A drag that never left its first slot becomes an ordinary place. Otherwise the
            // vanilla three-stage QUICK_CRAFT sequence is sent: a start at slot -999, one add per
            // dragged slot, then an end at -999.
            if (dragSlots.size() == 1) clickSlot(pendingSlot, dragButton, ClickType.PICKUP);
            else {
                clickSlot(-999, AbstractContainerMenu.getQuickcraftMask(0, dragButton), ClickType.QUICK_CRAFT);
                for (int slot : dragSlots) clickSlot(slot, AbstractContainerMenu.getQuickcraftMask(1, dragButton), ClickType.QUICK_CRAFT);
                clickSlot(-999, AbstractContainerMenu.getQuickcraftMask(2, dragButton), ClickType.QUICK_CRAFT);
            }
            pendingSlot = -1;
            dragSlots.clear();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key closes this screen, as it does for vanilla containers.
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) { onClose(); return true; }
        if (hovered >= 0) {
            // Hotbar keys swap the hovered slot with hotbar slot i. The drop key throws one item,
            // or the whole stack with Ctrl (button 1). The pick-item key sends a CLONE click.
            for (int i = 0; i < 9; i++) if (minecraft.options.keyHotbarSlots[i].matches(keyCode, scanCode)) { clickSlot(hovered, i, ClickType.SWAP); return true; }
            if (minecraft.options.keyDrop.matches(keyCode, scanCode)) { clickSlot(hovered, hasControlDown() ? 1 : 0, ClickType.THROW); return true; }
            if (minecraft.options.keyPickItem.matches(keyCode, scanCode)) { clickSlot(hovered, 0, ClickType.CLONE); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * closeContainer tells the server the menu is closed before the screen is cleared.
     */
    @Override public void onClose() { minecraft.player.closeContainer(); minecraft.setScreen(null); }

    @Override public void removed() {
        // Resetting here keeps an unfinished drag from surviving the screen's removal.
        pendingSlot = -1;
        dragSlots.clear();
    }
}
