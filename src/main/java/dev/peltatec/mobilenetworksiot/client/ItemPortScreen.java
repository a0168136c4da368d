/*
 * Client screen for an item port device, drawn inside a phone-style frame. It shows 54 port slots
 * (menu slots 36 to 89) as a 9 by 6 grid and the 36 player inventory slots below them, and it
 * turns mouse input into vanilla container clicks. Server state lives in the reply tag: it starts
 * as a copy of menu.initial, is replaced by update, and is refreshed by polling every 10 ticks.
 * Every outgoing request starts from request(), and mouse coordinates are scaled into the phone's
 * fixed scale-2 layout before hit testing. A press with a carried stack opens a drag (pendingSlot,
 * dragButton, dragSlots), which grows in mouseDragged and is sent in mouseReleased.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.automation.ItemPortMenu;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class ItemPortScreen extends PhoneStyleScreen implements MenuAccess<ItemPortMenu> {
    private final ItemPortMenu menu;
    /**
     * Latest device state; it is replaced whole on each update, never merged.
     */
    private CompoundTag reply;
    private EditBox amount;
    private Button runButton;
    /**
     * selected is the port slot index (0 to 53) last clicked in the grid; ticks counts tick calls
     * to space out polls.
     */
    private int selected, ticks;
    /**
     * A value of -1 means no drag is in progress; otherwise it is the inventory slot where a press
     * with a carried stack began.
     */
    private int pendingSlot = -1;
    private int dragButton;
    /**
     * Insertion order keeps the QUICK_CRAFT adds in drag order, and the set ignores a slot that is
     * entered twice.
     */
    private final Set<Integer> dragSlots = new LinkedHashSet<>();

    public ItemPortScreen(ItemPortMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        reply = menu.initial.copy();
    }

    public ItemPortMenu getMenu() {
        return menu;
    }

    public UUID deviceId() {
        return menu.deviceId;
    }

    public boolean local() {
        return menu.local;
    }

    private boolean exporter() {
        // Missing NBT keys give an empty compound and an empty string, so before any device data
        // arrives this is false.
        return reply.getCompound("device").getString("type").equals("exporter");
    }

    public void update(CompoundTag data) {
        reply = data.copy();
        // runButton is null until initPhone has run; only the label is refreshed here, and the
        // quantity field keeps its text.
        if (runButton != null)
            runButton.setMessage(Component.translatable(running() ? "iot.miner.stop" : "iot.miner.start"));
    }

    private boolean running() {
        return !reply.getCompound("device").getCompound("machine").getString("job").isEmpty();
    }

    private CompoundTag request() {
        CompoundTag data = new CompoundTag();
        // The token always comes from the initial tag, never from the latest reply.
        if (local())
            data.putUUID("token", menu.initial.getUUID("token"));
        data.putInt("menu", menu.containerId);
        return data;
    }

    /**
     * A rule row without a "slot" key applies to the slot equal to its list position; a slot with
     * no rule shows 64.
     */
    private int quantity(int slot) {
        var rules = reply.getCompound("device").getCompound("machine").getList("rules", Tag.TAG_COMPOUND);
        for (int i = 0; i < rules.size(); i++) {
            var row = rules.getCompound(i);
            // The first matching row wins. For rules [{amount:16},{slot:5,amount:8}], slot 0 gives
            // 16 and slot 5 gives 8, while slot 1 gives 64 because row 1 carries slot 5.
            if ((row.contains("slot") ? row.getInt("slot") : i) == slot)
                return row.getInt("amount");
        }
        return 64;
    }

    @Override
    protected void initPhone() {
        // Clearing first stops a re-init, such as after a resize, from stacking duplicate widgets.
        clearWidgets();
        // The quantity field exists only if the device was an exporter when the widgets were
        // built; a later type change shows nothing until initPhone runs again.
        if (exporter()) {
            amount = addRenderableWidget(field(sx() + 8, top() + 163, 80, 18, Component.translatable("iot.port.quantity")));
            amount.setMaxLength(7);
            // With digits only and at most 7 characters, parseInt cannot overflow an int.
            amount.setFilter(v -> v.isEmpty() || v.chars().allMatch(Character::isDigit));
            amount.setValue(Integer.toString(quantity(selected)));
            button("iot.save", sx() + 94, top() + 162, 80, 19, () -> {
                try {
                    int n = Integer.parseInt(amount.getValue());
                    // Out-of-range values reuse the parse-failure path, so an empty field, 0 and
                    // 2000000 all set the same error key.
                    if (n < 1 || n > 1_000_000)
                        throw new NumberFormatException();
                    var data = request();
                    data.putString("command", "portAmount");
                    data.putInt("slot", selected);
                    data.putInt("amount", n);
                    IoTNetwork.request("miner", deviceId(), data);
                } catch (NumberFormatException ex) {
                    IoTClient.error = "iot.error.quantity";
                }
            });
        }
        runButton = styledButton(Component.translatable(running() ? "iot.miner.stop" : "iot.miner.start"),
                sx() + sw() - 88, top() + 162, 80, 19, button -> {
            var data = request();
            // Chosen from the current reply: an empty job sends resume, anything else sends stop,
            // matching the label.
            data.putString("command", reply.getCompound("device").getCompound("machine").getString("job").isEmpty() ? "resume" : "stop");
            IoTNetwork.request("miner", deviceId(), data);
        });
        button("iot.back", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
    }

    @Override
    public void tick() {
        // The pre-increment makes the first tick (ticks = 1) poll at once, then ticks 11, 21 and
        // so on.
        if (++ticks % 10 == 1)
            IoTNetwork.request("minerPoll", deviceId(), request());
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float f) {
        g.drawString(font, font.plainSubstrByWidth(reply.getString("wiredHub"), sw() - 16), sx() + 8, top(), INK, false);
        g.drawString(font, Component.translatable("iot.port.ghost_hint"), sx() + 8, top() + 15, MUTED, false);
        // Nine 24-pixel columns make a 216-wide grid, centred. Cell i sits at column i % 9, row i
        // / 9, so i = 10 lands at x + 24, top + 56.
        int x = sx() + (sw() - 216) / 2;
        for (int i = 0; i < 54; i++) {
            int xx = x + i % 9 * 24, yy = top() + 36 + i / 9 * 20;
            g.fill(xx, yy, xx + 23, yy + 19, i == selected ? 0xFF789C68 : 0xFF444C3C);
            g.fill(xx + 1, yy + 1, xx + 22, yy + 18, 0xFF141B14);
            // Port slots follow the 36 player slots in the menu's slot list.
            ItemStack stack = menu.slots.get(36 + i).getItem();
            if (stack.isEmpty())
                continue;
            g.renderItem(stack, xx + 3, yy + 1);
            if (exporter()) {
                // Exporters overlay the configured quantity instead of the stack's own count.
                String count = DisplayNumbers.items(quantity(i));
                g.renderItemDecorations(font, stack, xx + 3, yy + 1, count);
            }
            // No tooltip while a stack is carried, so it does not cover the carried item.
            if (menu.getCarried().isEmpty() && mx >= xx && mx < xx + 23 && my >= yy && my < yy + 19)
                g.renderTooltip(font, stack, mx, my);
        }
        g.drawString(font, Component.translatable("iot.storage.player_inventory"), sx() + 8, top() + 186, MUTED, false);
        for (int i = 0; i < 36; i++) {
            // The inventory grid is 9 × 18 = 162 wide and starts below the label drawn at top +
            // 186.
            int xx = sx() + (sw() - 162) / 2 + i % 9 * 18, yy = top() + 198 + i / 9 * 18;
            Slot slot = menu.slots.get(i);
            g.fill(xx, yy, xx + 18, yy + 18, 0xFF444C3C);
            g.fill(xx + 1, yy + 1, xx + 17, yy + 17, 0xFF141B14);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty())
                continue;
            g.renderItem(stack, xx + 1, yy + 1);
            g.renderItemDecorations(font, stack, xx + 1, yy + 1);
            if (menu.getCarried().isEmpty() && mx >= xx && mx < xx + 18 && my >= yy && my < yy + 18)
                g.renderTooltip(font, stack, mx, my);
        }
    }

    @Override
    protected void renderFixed(GuiGraphics g, int mx, int my, float dt) {
        super.renderFixed(g, mx, my, dt);
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty())
            return;
        g.pose().pushPose();
        // Raising z draws the carried stack above the items drawn in content.
        g.pose().translate(0, 0, 300);
        g.renderItem(carried, mx - 8, my - 8);
        g.renderItemDecorations(font, carried, mx - 8, my - 8);
        g.pose().popPose();
    }

    /**
     * The returned index 0 to 35 is also the menu slot index, and -1 means a miss. It expects
     * layout coordinates, so callers scale first.
     */
    private int inventoryAt(double x, double y) {
        for (int i = 0; i < 36; i++) {
            int xx = sx() + (sw() - 162) / 2 + i % 9 * 18, yy = top() + 198 + i / 9 * 18;
            if (x >= xx && x < xx + 18 && y >= yy && y < yy + 18)
                return i;
        }
        return -1;
    }

    public net.minecraft.client.renderer.Rect2i jeiFilterArea(int slot) {
        // The phone layout is drawn at a fixed GUI scale of 2; convert to the window's actual scale
        var scale = 2.0 / minecraft.getWindow().getGuiScale();
        int x = sx() + (sw() - 216) / 2 + slot % 9 * 24, y = top() + 36 + slot / 9 * 20;
        return new net.minecraft.client.renderer.Rect2i((int) (x * scale), (int) (y * scale),
                (int) Math.ceil(23 * scale), (int) Math.ceil(19 * scale));
    }

    public ItemStack jeiItemAt(double x, double y) {
        // minecraft is null until the screen is initialised.
        if (minecraft == null) return ItemStack.EMPTY;
        for (int slot = 0; slot < 54; slot++)
            if (jeiFilterArea(slot).contains((int) x, (int) y))
                return menu.slots.get(36 + slot).getItem();
        // This reverses jeiFilterArea's scale so inventoryAt gets layout coordinates.
        double scale = minecraft.getWindow().getGuiScale() / 2.0;
        int slot = inventoryAt(x * scale, y * scale);
        return slot < 0 ? ItemStack.EMPTY : menu.slots.get(slot).getItem();
    }

    public void jeiGhost(int slot, ItemStack stack) {
        var data = request();
        data.putInt("slot", slot);
        // The ghost is always sent with a count of 1; saving needs the level's registry access.
        data.put("stack", stack.copyWithCount(1).save(minecraft.level.registryAccess()));
        IoTNetwork.request("portGhost", deviceId(), data);
    }

    private void clickSlot(int slot, int button, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot, button, type, minecraft.player);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Mouse coordinates are mapped into the phone's fixed scale-2 layout space
        double f = minecraft.getWindow().getGuiScale() / 2.0, mx = x * f, my = y * f;
        if ((button == 0 || button == 1)) {
            int slot = inventoryAt(mx, my);
            if (slot >= 0) {
                // With an empty hand, a slot that refuses pickup swallows the click.
                if (!menu.slots.get(slot).mayPickup(minecraft.player) && menu.getCarried().isEmpty())
                    return true;
                if (hasShiftDown()) {
                    clickSlot(slot, button, ClickType.QUICK_MOVE);
                    return true;
                }
                // With a carried stack the click waits for release, so that a drag across slots
                // can turn into a split.
                if (!menu.getCarried().isEmpty()) {
                    pendingSlot = slot;
                    dragButton = button;
                    dragSlots.clear();
                    dragSlots.add(slot);
                    return true;
                }
                clickSlot(slot, button, ClickType.PICKUP);
                return true;
            }
            int xx = sx() + (sw() - 216) / 2;
            // The port area is 216 wide and 6 rows × 20 = 120 tall. A point 50 right of xx and 45
            // below top + 36 gives row 2, column 2, slot 20; the 1-pixel gap after each cell
            // counts as that cell.
            if (mx >= xx && mx < xx + 216 && my >= top() + 36 && my < top() + 156) {
                selected = (int) ((my - top() - 36) / 20) * 9 + (int) ((mx - xx) / 24);
                clickSlot(36 + selected, button, ClickType.PICKUP);
                if (amount != null)
                    amount.setValue(Integer.toString(quantity(selected)));
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (pendingSlot >= 0 && button == dragButton) {
            double f = minecraft.getWindow().getGuiScale() / 2.0;
            int slot = inventoryAt(x * f, y * f);
            // Only slots that accept the carried stack join the drag; the slot where the press
            // began is always in the set.
            if (slot >= 0 && menu.slots.get(slot).mayPlace(menu.getCarried()))
                dragSlots.add(slot);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (pendingSlot >= 0) {
            // If the drag stayed on one slot, the deferred click becomes a plain pickup with the
            // original button.
            if (dragSlots.size() == 1) {
                clickSlot(pendingSlot, dragButton, ClickType.PICKUP);
            } else {
                // Vanilla drag-split protocol: start (-999), add each slot, then end (-999)
                clickSlot(-999, AbstractContainerMenu.getQuickcraftMask(0, dragButton), ClickType.QUICK_CRAFT);
                for (int slot : dragSlots)
                    clickSlot(slot, AbstractContainerMenu.getQuickcraftMask(1, dragButton), ClickType.QUICK_CRAFT);
                clickSlot(-999, AbstractContainerMenu.getQuickcraftMask(2, dragButton), ClickType.QUICK_CRAFT);
            }
            // Resetting here keeps a later release without a press from replaying the drag.
            pendingSlot = -1;
            dragSlots.clear();
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        // Local menus return to the world; others go back to the device list.
        minecraft.setScreen(menu.local ? null : new DeviceListScreen());
    }

    @Override
    public void removed() {
        // Drops any half-finished drag so it cannot leak into a later open of this screen.
        pendingSlot = -1;
        dragSlots.clear();
    }
}
