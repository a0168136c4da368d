/*
 * Client screen for a remote storage hub: it shows one page of stock in a 20 by 7 grid and keeps
 * it fresh by sending a poll every 10 ticks with the current query, sort and offset. Each reply
 * arrives through update, which drops answers to an older query, sort or page, so reply, offset,
 * query and sort must stay consistent with the request that produced the grid. Grid clicks become
 * stockClick requests. Craftable entries can instead open a modal quantity dialog that sends
 * storageCraft and stays locked until craftResult matches this hub and menu.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

@DiagnosticsInstrumented
public final class StorageHubScreen extends AbstractContainerScreen<StorageMenu> {
    /**
     * One page holds COLUMNS * ROWS = 140 cells, which is also the request limit. Cells are 18
     * pixels drawn on a 19 pixel pitch.
     */
    public static final int COLUMNS = 20;
    public static final int ROWS = 7;
    public static final int CELL = 19;

    /**
     * The last accepted reply. Its "stock" list is page-relative, and each row carries "stack",
     * "count", "craftable" and "entry". "stockTotal" counts all matching entries and drives
     * maxRow.
     */
    private CompoundTag reply;
    private EditBox search;
    private String query = "";
    private String sort = "id";
    private int ticks;
    /**
     * Index of the first entry on the page. scrollTo sets it to a row times COLUMNS, and update
     * takes it from the reply's "stockOffset".
     */
    private int offset;
    private boolean draggingScroll;
    private boolean craftDialog;
    /**
     * True from submitCraft sending until craftResult arrives. While set, the dialog cannot be
     * closed or submitted again.
     */
    private boolean craftPending;
    private String craftEntry = "";
    private ItemStack craftItem = ItemStack.EMPTY;
    private Component craftError = Component.empty();
    private EditBox quantity;
    private Button craftOk;
    private Button craftCancel;
    private Button computerControl;
    private static final int INK = 0xFFF2F0E9;
    private static final int MUTED = 0xFFABA59A;
    private static final int GREEN = 0xFF78B6A9;

    public StorageHubScreen(StorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 420;
        imageHeight = 266;
        reply = menu.initial.copy();
        String saved = menu.initial.getString("storageSort");
        // A saved sort is only taken if it is one of the three values the sort button cycles
        // through; anything else leaves "id".
        if (Set.of("id", "quantity", "alphabetical").contains(saved)) sort = saved;
        StoragePhoneApp.opened();
    }

    public UUID deviceId() {
        return menu.hub;
    }

    public boolean local() {
        return menu.local;
    }

    public int stockX() {
        return leftPos + 12;
    }

    public int stockY() {
        return topPos + 33;
    }

    public void update(CompoundTag data) {
        // Drops replies to an older page request. For example, if the user scrolled from offset 0
        // to 40 while the reply for 0 was in flight, that reply is ignored. The check only applies
        // when the reply carries the key.
        if (data.contains("stockRequestedOffset") && data.getInt("stockRequestedOffset") != offset) return;
        // The same guard for query and sort. A reply with "stockQuery" but no "stockSort" reads an
        // empty sort, which never equals the nonempty current sort, so it is dropped.
        if (data.contains("stockQuery") && (!data.getString("stockQuery").equals(query) || !data.getString("stockSort").equals(sort)))
            return;
        reply = data.copy();
        // Offset comes from the reply rather than staying as requested, so the server's value
        // wins.
        offset = data.getInt("stockOffset");
    }

    /**
     * Builds the common payload that polls, craft submissions and grid clicks all start from.
     */
    private CompoundTag request() {
        CompoundTag t = new CompoundTag();
        if (menu.initial.hasUUID("token")) t.putUUID("token", menu.initial.getUUID("token"));
        t.putString("query", query);
        t.putString("sort", sort);
        t.putInt("offset", offset);
        t.putInt("limit", COLUMNS * ROWS);
        // Lowercases the query, splits it on whitespace and drops tokens starting with @ or #. For
        // example, "@mod Iron ingot" gives ["iron", "ingot"].
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
                .filter(v -> !v.isEmpty() && !v.startsWith("@") && !v.startsWith("#")).toList();
        if (!words.isEmpty()) {
            ListTag names = new ListTag();
            int bytes = 0;
            // Scans the client item registry. An item matches only if every word appears in its
            // registry id or its lowercased display name, so "iron ingot" matches
            // minecraft:iron_ingot through the id.
            for (Item item : BuiltInRegistries.ITEM) {
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                String name = item.getDescription().getString().toLowerCase(Locale.ROOT);
                if (!words.stream().allMatch(v -> id.contains(v) || name.contains(v))) continue;
                // Caps the list at 64 ids and under 1600 id characters. Because it uses continue,
                // a shorter id can still fit after a longer one was skipped: at 1590 bytes an id
                // of 20 is skipped, but a later id of 9 reaches 1599 and is added.
                if (names.size() >= 64 || bytes + id.length() >= 1_600) continue;
                names.add(StringTag.valueOf(id));
                bytes += id.length();
            }
            // nameMatches is only sent when at least one plain word remains.
            t.put("nameMatches", names);
        }
        return t;
    }

    private void poll() {
        IoTNetwork.request("minerPoll", menu.hub, request());
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize and rebuilds every widget, so the search text is restored from
        // query and the dialog state from craftDialog at the end.
        search = addRenderableWidget(new EditBox(font, leftPos + 82, topPos + 9, 270, 18, Component.translatable("iot.storage.search")));
        search.setMaxLength(64);
        search.setValue(query);
        search.setHint(Component.translatable("iot.storage.search"));
        // Every edit returns to the first page and polls at once, without waiting for the next
        // tick poll.
        search.setResponder(v -> {
            query = v;
            offset = 0;
            poll();
        });
        addRenderableWidget(Button.builder(Component.literal(sortLabel()), b -> {
            // Cycles id, quantity, alphabetical and back to id, and resets to the first page.
            sort = sort.equals("id") ? "quantity" : sort.equals("quantity") ? "alphabetical" : "id";
            offset = 0;
            b.setMessage(Component.literal(sortLabel()));
            poll();
        }).bounds(leftPos + 360, topPos + 8, 46, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iot.back"), button -> onClose())
                .bounds(leftPos + 334, topPos + 226, 72, 20).build());
        // Reset so containerTick skips the label refresh when the button is not built, which
        // happens unless the menu is local and computercraft is loaded.
        computerControl = null;
        if (menu.local && ModList.get().isLoaded("computercraft")) {
            // Button ids 2, 1 and 0 are sent to the server-side container through
            // handleInventoryButtonClick. Their meaning lives in that menu.
            computerControl = addRenderableWidget(Button.builder(computerControlLabel(), button ->
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2))
                    .bounds(leftPos + 306, topPos + 202, 100, 16)
                    .tooltip(Tooltip.create(Component.translatable("iot.computer.permission")))
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal("\u2191"), button ->
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1))
                .bounds(leftPos + 82, topPos + 180, 17, 17)
                .tooltip(Tooltip.create(Component.translatable("iot.storage.grid_to_storage"))).build());
        addRenderableWidget(Button.builder(Component.literal("\u2192"), button ->
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0))
                .bounds(leftPos + 82, topPos + 222, 17, 17)
                .tooltip(Tooltip.create(Component.translatable("iot.storage.grid_to_inventory"))).build());
        quantity = addRenderableWidget(new EditBox(font, leftPos + 148, topPos + 108, 124, 18, Component.translatable("iot.crafting.amount")));
        quantity.setMaxLength(4);
        // Digits only and at most 4 characters, so the box can hold up to 9999. submitCraft then
        // rejects anything above 4096.
        quantity.setFilter(v -> v.isEmpty() || v.chars().allMatch(Character::isDigit));
        quantity.setValue("1");
        craftOk = addRenderableWidget(Button.builder(Component.literal("OK"), button -> submitCraft())
                .bounds(leftPos + 140, topPos + 167, 64, 20).build());
        craftCancel = addRenderableWidget(Button.builder(Component.translatable("iot.back"), button -> closeCraft())
                .bounds(leftPos + 216, topPos + 167, 64, 20).build());
        // Must run after every widget is added, because showCraftWidgets walks children() to
        // toggle them.
        showCraftWidgets(craftDialog);
    }

    private Component computerControlLabel() {
        return Component.translatable("iot.computer.toggle",
                Component.translatable(menu.computerControl.get() != 0 ? "options.on" : "options.off"));
    }

    /**
     * When visible is true, it first deactivates every widget, including the dialog's own, and
     * then re-enables the three dialog widgets. Reversing the order would leave the dialog dead.
     */
    private void showCraftWidgets(boolean visible) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) widget.active = !visible;
        }
        quantity.visible = craftOk.visible = craftCancel.visible = visible;
        quantity.active = craftOk.active = craftCancel.active = visible;
    }

    private void closeCraft() {
        // Closing is refused while a craft is pending, so Escape and Back do nothing until
        // craftResult.
        if (craftPending) return;
        craftDialog = false;
        quantity.setFocused(false);
        // Clearing focus sends key input back to the screen instead of the hidden quantity box.
        setFocused(null);
        showCraftWidgets(false);
    }

    private void submitCraft() {
        if (craftPending) return;
        int amount;
        try {
            // An empty box throws here, becomes 0 and is reported as a quantity error.
            amount = Integer.parseInt(quantity.getValue());
        } catch (NumberFormatException ignored) {
            amount = 0;
        }
        // Accepts 1 to 4096. For example, "5000" shows the error and leaves the dialog open
        // without sending anything.
        if (amount < 1 || amount > 4_096) {
            craftError = Component.translatable("iot.error.quantity");
            return;
        }
        // Starts from request() so the craft carries the token, query, sort and offset, then adds
        // the menu id, entry and amount.
        CompoundTag data = request();
        data.putInt("menu", menu.containerId);
        data.putString("entry", craftEntry);
        data.putInt("amount", amount);
        craftPending = true;
        craftOk.active = false;
        craftError = Component.translatable("iot.crafting.processing");
        IoTNetwork.request("storageCraft", menu.hub, data);
    }

    public void craftResult(CompoundTag data) {
        // Ignores results meant for another hub or another container instance.
        if (!menu.hub.equals(data.getUUID("hub")) || data.getInt("menu") != menu.containerId) return;
        // Cleared before closeCraft, which would otherwise return early because a craft is still
        // pending.
        craftPending = false;
        craftOk.active = true;
        if (data.getBoolean("success")) {
            closeCraft();
            // Polls right away so the grid shows the new counts.
            poll();
        } else {
            // The error key is translated with the detail string as its argument, and the dialog
            // stays open.
            craftError = Component.translatable(data.getString("error"), data.getString("detail"));
        }
    }

    private String sortLabel() {
        return sort.equals("quantity") ? "QNT" : sort.equals("alphabetical") ? "A-Z" : "ID";
    }

    @Override
    public void containerTick() {
        if (computerControl != null) computerControl.setMessage(computerControlLabel());
        ticks++;
        // Polls on ticks 1, 11, 21 and so on, so the first tick after opening already polls.
        if (ticks % 10 == 1) poll();
    }

    /**
     * The index is relative to the current page, not to offset. Anything outside the reply's list,
     * including -1 from stockAt, gives an empty stack.
     */
    private ItemStack stock(int index) {
        ListTag list = reply.getList("stock", Tag.TAG_COMPOUND);
        return index >= 0 && index < list.size()
                ? ItemStack.parseOptional(minecraft.level.registryAccess(), list.getCompound(index).getCompound("stack"))
                : ItemStack.EMPTY;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF0B100F);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF202A26);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, GREEN);
        // Flushes the buffered background fills before items are rendered over them.
        g.flush();
        ListTag list = reply.getList("stock", Tag.TAG_COMPOUND);
        // All 140 cells are drawn, even empty ones. For example, index 45 is column 5, row 2,
        // which places it at stockX+95, stockY+38.
        for (int index = 0; index < COLUMNS * ROWS; index++) {
            int x = stockX() + index % COLUMNS * CELL;
            int y = stockY() + index / COLUMNS * CELL;
            cell(g, x, y, 18);
            ItemStack stack = stock(index);
            if (stack.isEmpty()) continue;
            g.renderItem(stack, x + 1, y + 1);
            g.renderItemDecorations(font, stack, x + 1, y + 1, "");
            CompoundTag row = list.getCompound(index);
            // A "*" after the count marks a craftable entry.
            String count = DisplayNumbers.items(row.getLong("count")) + (row.getBoolean("craftable") ? "*" : "");
            g.pose().pushPose();
            // The count is right-aligned 2 pixels inside the cell edge and drawn at z 200 over the
            // item. It moves to the top when a durability bar is shown so the bar stays visible.
            // After scaling by 0.65, it is drawn at minus its width so its right edge lands on
            // that point.
            g.pose().translate(x + 19 - 2, y + (stack.isBarVisible() ? 1 : 12), 200.0F);
            g.pose().scale(0.65F, 0.65F, 1.0F);
            g.drawString(font, count, -font.width(count), 0, INK, true);
            g.pose().popPose();
        }
        int barX = leftPos + 397;
        int barY = stockY();
        int barH = ROWS * CELL;
        g.fill(barX, barY, barX + 7, barY + barH, 0xFF101714);
        int max = maxRow();
        // The thumb is the page's share of all rows, with a minimum of 16. For example, with
        // stockTotal 300 there are 15 rows and max is 8. barH is 133, so thumbH = max(16,
        // 133*7/15) = 62. At offset 160 (row 8) the thumb sits at barY + 71*8/8, the bottom.
        int thumbH = Math.max(16, barH * ROWS / Math.max(ROWS, max + ROWS));
        int y = barY + (max == 0 ? 0 : (barH - thumbH) * (offset / COLUMNS) / max);
        g.fill(barX + 1, y, barX + 6, y + thumbH, GREEN);
        // A network error is shown in red, clipped to 394 pixels.
        if (!IoTClient.error.isBlank()) {
            g.drawString(font, font.plainSubstrByWidth(Component.translatable(IoTClient.error).getString(), 394),
                    leftPos + 12, topPos + 166, 0xFFFF9A89, false);
        }
    }

    private void cell(GuiGraphics g, int x, int y, int size) {
        ContainerCells.draw(g, x, y, size, 0xFF46574E);
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Draws the screen's cell frame behind each player slot and flushes it before the slot's
        // item.
        cell(g, slot.x - 1, slot.y - 1, 18);
        g.flush();
        super.renderSlot(g, slot);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, "Storage", 12, 13, INK, false);
        g.drawString(font, Component.translatable("iot.storage.player_inventory"), 136, 171, MUTED, false);
        g.drawString(font, Component.translatable("iot.storage.crafting"), 24, 170, MUTED, false);
        g.drawString(font, "\u2192", 86, 203, GREEN, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        super.render(g, mx, my, dt);
        // The dialog is drawn at z 500 with a dimming overlay. Its three widgets were already
        // drawn by super.render underneath, so they are rendered again here on top. The return
        // skips every tooltip while the dialog is open.
        if (craftDialog) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 500.0F);
            g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xBB000000);
            int x = leftPos + 92;
            int y = topPos + 68;
            g.fill(x, y, x + 236, y + 128, 0xFF202A26);
            g.renderOutline(x, y, 236, 128, GREEN);
            g.drawCenteredString(font, Component.translatable("iot.crafting.request"), x + 118, y + 10, INK);
            g.drawCenteredString(font, craftItem.getHoverName(), x + 118, y + 25, MUTED);
            quantity.render(g, mx, my, dt);
            craftOk.render(g, mx, my, dt);
            craftCancel.render(g, mx, my, dt);
            g.drawWordWrap(font, craftError, x + 10, y + 66, 216, 0xFFFF9A89);
            g.pose().popPose();
            return;
        }
        renderTooltip(g, mx, my);
        int index = stockAt(mx, my);
        // The stock tooltip only appears with an empty cursor over a nonempty cell.
        if (!menu.getCarried().isEmpty() || index < 0 || stock(index).isEmpty()) return;
        CompoundTag row = reply.getList("stock", Tag.TAG_COMPOUND).getCompound(index);
        ItemStack stack = stock(index);
        List<Component> lines = new ArrayList<>(getTooltipFromItem(minecraft, stack));
        // Adds the raw stored count under the item's own tooltip lines, next to the grid's
        // formatted label.
        lines.add(Component.translatable("iot.storage.exact_count", row.getLong("count")).withStyle(ChatFormatting.GRAY));
        if (row.getBoolean("craftable")) lines.add(Component.translatable("iot.storage.craftable"));
        g.renderTooltip(font, lines, stack.getTooltipImage(), stack, mx, my);
    }

    private int stockAt(double x, double y) {
        // Returns a page-relative cell index, or -1 outside the grid. For example, a point 100
        // pixels right and 40 pixels down from the grid's corner gives row 2 and column 5, which
        // is index 45.
        if (x < stockX() || x >= stockX() + COLUMNS * CELL || y < stockY() || y >= stockY() + ROWS * CELL) return -1;
        return ((int) (y - stockY()) / CELL) * COLUMNS + (int) (x - stockX()) / CELL;
    }

    public ItemStack jeiItemAt(double x, double y) {
        // Reports no stack under the cursor while the dialog covers the grid.
        return craftDialog ? ItemStack.EMPTY : stock(stockAt(x, y));
    }

    private int maxRow() {
        // The number of rows beyond one page, never negative. For example, 141 entries need 8
        // rows, giving 1. Any total up to 140 gives 0.
        return Math.max(0, (reply.getInt("stockTotal") + COLUMNS - 1) / COLUMNS - ROWS);
    }

    private void scrollTo(int row) {
        // Clamping keeps offset a multiple of COLUMNS within the valid pages.
        offset = Math.clamp(row, 0, maxRow()) * COLUMNS;
        poll();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Reacts over the grid or over the scroll strip from leftPos+395 to 407, which is a little
        // wider than the 7 pixel bar drawn at 397.
        if (stockAt(x, y) >= 0 || x >= leftPos + 395 && x < leftPos + 407 && y >= stockY() && y < stockY() + ROWS * CELL) {
            // Each notch moves two rows, and a positive dy scrolls toward the top.
            scrollTo(offset / COLUMNS - (int) Math.signum(dy) * 2);
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    private void dragScroll(double y) {
        // Maps the cursor position along the bar to a row. For example, with maxRow 8, a cursor
        // halfway down gives round(0.5*8) = 4, which is offset 80. Positions past either end are
        // clamped.
        scrollTo((int) Math.round((y - stockY()) / (ROWS * CELL) * maxRow()));
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Passes the live Ctrl state into the overload below, which can also be called with an
        // explicit value.
        return mouseClicked(x, y, button, hasControlDown());
    }

    public boolean mouseClicked(double x, double y, int button, boolean controlDown) {
        // The dialog is modal, so every click is consumed. OK and Back only receive clicks while
        // no craft is pending.
        if (craftDialog) {
            if (quantity.mouseClicked(x, y, button)) setFocused(quantity);
            else if (!craftPending) {
                craftOk.mouseClicked(x, y, button);
                craftCancel.mouseClicked(x, y, button);
            }
            return true;
        }
        // A left click on the scroll strip starts a drag and jumps there immediately.
        if (button == 0 && x >= leftPos + 395 && x < leftPos + 407 && y >= stockY() && y < stockY() + ROWS * CELL) {
            draggingScroll = true;
            dragScroll(y);
            return true;
        }
        int index = stockAt(x, y);
        // Only left and right clicks on the grid are handled here. Everything else, including
        // player slots, goes to the default container handling.
        if ((button != 0 && button != 1) || index < 0) return super.mouseClicked(x, y, button);
        CompoundTag row = reply.getList("stock", Tag.TAG_COMPOUND).getCompound(index);
        // A left click opens the craft dialog for craftable entries when Ctrl is held, or when the
        // cursor is empty and the stored count is 0. For example, a craftable entry with count 5
        // gets a normal click unless Ctrl is held.
        if (button == 0 && row.getBoolean("craftable") && (controlDown || menu.getCarried().isEmpty() && row.getLong("count") == 0)) {
            craftDialog = true;
            craftPending = false;
            craftEntry = row.getString("entry");
            craftItem = stock(index).copy();
            craftError = Component.translatable("iot.crafting.amount_hint");
            quantity.setValue("1");
            showCraftWidgets(true);
            setFocused(quantity);
            quantity.setFocused(true);
            return true;
        }
        CompoundTag t = request();
        t.putInt("menu", menu.containerId);
        t.putInt("button", button);
        t.putBoolean("shift", hasShiftDown());
        // A click on an empty cell is sent without an entry.
        if (!stock(index).isEmpty()) t.putString("entry", reply.getList("stock", Tag.TAG_COMPOUND).getCompound(index).getString("entry"));
        IoTNetwork.request("stockClick", menu.hub, t);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // The dialog swallows drags so nothing behind it moves.
        if (craftDialog) return true;
        if (draggingScroll) {
            dragScroll(y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (craftDialog) return true;
        if (draggingScroll) {
            // Any button release ends a scrollbar drag.
            draggingScroll = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        // After closing the container, it goes to no screen for local, tablet or terminal use, to
        // the phone screen for the storage app, and otherwise to IoTClient's list.
        if (menu.local || menu.initial.getBoolean("tablet") || menu.initial.hasUUID("terminal")) minecraft.setScreen(null);
        else if (menu.initial.getBoolean("storageApp")) minecraft.setScreen(new PhoneScreen());
        else IoTClient.openList();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (craftDialog) {
            // Enter submits the craft; other keys go to the quantity box.
            if (key == InputConstants.KEY_ESCAPE) closeCraft();
            else if (key == GLFW.GLFW_KEY_ENTER) submitCraft();
            else quantity.keyPressed(key, scan, mods);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
