/*
 * Client screen that lists IoT devices as a two-column card grid and loads them from the server in
 * pages of 16 by absolute offset. Search, filter and sort changes drop the cache and fetch from
 * offset 0. Scrolling, ticks and replies call loadVisible, which requests the page holding the
 * first uncached visible index. Only one list request is outstanding at a time: accepts matches a
 * reply's request id before update merges it into entries, keyed by absolute index. Clicks on a
 * card toggle its favorite flag, copy its coordinates, open the remote view or start GPS
 * navigation.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.DevicePaging;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** Paged, searchable two-column grid of IoT devices. */
@DiagnosticsInstrumented
public final class DeviceListScreen extends PhoneStyleScreen {
    /**
     * Card height in pixels; ROW is the vertical step between rows of two cards (141 + 6 = 147).
     */
    private static final int CARD = 141;
    private static final int GAP = 6;
    private static final int ROW = CARD + GAP;
    /**
     * PAGE is the number of entries per list request; ACTION_Y and ACTION_HEIGHT place the action
     * button row inside a card, shared by drawing, tooltips and clicks.
     */
    private static final int PAGE = 16, ACTION_Y = 121, ACTION_HEIGHT = 16;
    private static final UUID NO_DEVICE = new UUID(0L, 0L);
    /**
     * Static, so ids keep rising across screen instances and a reply to an older request can never
     * match the current one.
     */
    private static long nextRequestId;
    private final Map<Integer, CompoundTag> entries = new HashMap<>();
    /**
     * requestedAt and favoriteAt start at -4 so the 4-tick throttle already passes at tick 0 (0 -
     * (-4) = 4). total is -1 while unknown, kept apart from 0, which means no matching devices.
     */
    private int ticks, requestedAt = -4, total = -1, favoriteAt = -4;
    private boolean waiting, dragging, refreshLast;
    /**
     * requestId is 0 after invalidatePages, so no reply matches until a new request is sent.
     */
    private long revision, requestId;
    private double scroll, lastDragY;
    private String query = "";
    private DevicePaging.Filter filter = DevicePaging.Filter.ALL;
    private DevicePaging.Sort sort = DevicePaging.Sort.DEFAULT;
    private UUID pendingFavorite, copiedDevice;
    private int copiedAt;

    public DeviceListScreen() { super(Component.literal("IoT")); }

    @Override protected void initPhone() {
        // initPhone can run again, for example on resize; clearing avoids duplicate widgets, and
        // query, filter, sort and scroll live in fields so they carry over.
        clearWidgets();
        EditBox search = addRenderableWidget(field(sx() + 10, top() + 31, sw() - 26, 16, Component.translatable("iot.devices.search")));
        search.setMaxLength(64);
        search.setHint(Component.translatable("iot.devices.search"));
        // The value is set before the responder is attached, so restoring the saved query does not
        // trigger criteriaChanged.
        search.setValue(query);
        search.setResponder(value -> { query = value; criteriaChanged(); });
        int w = cardWidth();
        Button filterButton = styledButton(choice("filter", filter), sx() + 6, top() + 53, w, 17, b -> {
            // Moves to the next ordinal and wraps to 0 after the last one.
            filter = DevicePaging.Filter.fromId((filter.ordinal() + 1) % DevicePaging.Filter.values().length);
            b.setMessage(choice("filter", filter));
            criteriaChanged();
        });
        filterButton.setTooltip(Tooltip.create(Component.translatable("iot.devices.filter.hint")));
        Button sortButton = styledButton(choice("sort", sort), sx() + 6 + w + GAP, top() + 53, w, 17, b -> {
            sort = DevicePaging.Sort.fromId((sort.ordinal() + 1) % DevicePaging.Sort.values().length);
            b.setMessage(choice("sort", sort));
            criteriaChanged();
        });
        sortButton.setTooltip(Tooltip.create(Component.translatable("iot.devices.sort.hint")));
        // Re-clamped because the grid height may differ after layout.
        scroll = Math.clamp(scroll, 0.0, maxScroll());
        // Rounds the first visible index down to its page start, e.g. index 37 becomes 32.
        fetch(firstVisible() / PAGE * PAGE);
    }

    private static Component choice(String control, Enum<?> option) {
        return Component.translatable("iot.devices." + control + "." + option.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Clearing the cache also clears waiting, so fetch(0) is not blocked by an older request; if
     * the 4-tick throttle still skips it, loadVisible retries on a later tick because total is -1.
     */
    private void criteriaChanged() { IoTClient.error = ""; total = -1; scroll = 0.0; invalidatePages(); fetch(0); }
    private void invalidatePages() { entries.clear(); waiting = false; requestId = 0L; }
    private int gridTop() { return top() + 78; }
    private int gridBottom() { return bottom() + 25; }
    private int cardWidth() { return (sw() - 20) / 2; }
    /**
     * Two cards per row, e.g. scroll 300 gives row 300 / 147 = 2, so index 4.
     */
    private int firstVisible() { return (int) (scroll / ROW) * 2; }
    /**
     * Exclusive end index: two past the last row that reaches the grid's bottom edge, capped at
     * total, with an unknown total counted as 0.
     */
    private int visibleEnd() { return Math.min(Math.max(0, total), ((int) ((scroll + gridBottom() - gridTop()) / ROW) + 1) * 2); }
    /**
     * Rows are (total + 1) / 2; the content is rows * ROW less the trailing GAP, minus the
     * viewport height. E.g. 5 devices give 3 rows, 441 - 6 = 435 pixels of content.
     */
    private double maxScroll() { return Math.max(0.0, (Math.max(0, total) + 1) / 2 * ROW - GAP - (gridBottom() - gridTop())); }

    private void fetch(int offset) {
        // Allows only one list request in flight and at least 4 ticks between requests.
        if (waiting || ticks - requestedAt < 4) return;
        CompoundTag data = new CompoundTag();
        data.putInt("offset", Math.max(0, offset));
        data.putInt("limit", PAGE);
        data.putString("query", query);
        data.putInt("filter", filter.ordinal());
        data.putInt("sort", sort.ordinal());
        // The same id goes into the payload and the field so accepts can recognise the reply.
        data.putLong("requestId", requestId = ++nextRequestId);
        waiting = true;
        IoTClient.pendingList = true;
        requestedAt = ticks;
        IoTNetwork.request("list", NO_DEVICE, data);
    }

    /**
     * Rejects replies that arrive after a timeout, after invalidatePages, or for a superseded
     * request.
     */
    boolean accepts(CompoundTag reply) { return waiting && requestId == reply.getLong("requestId"); }

    void update(CompoundTag reply) {
        waiting = false;
        long updatedRevision = reply.getLong("revision");
        // A different total or revision can shift items between indices, so cached pages are
        // dropped before the new page is merged.
        if (total != IoTClient.totalDevices || revision != updatedRevision) entries.clear();
        revision = updatedRevision;
        total = IoTClient.totalDevices;
        // The page arrives through IoTClient's shared fields and is stored at absolute indices
        // from listOffset; copies keep the cache independent of later changes to that shared list.
        for (int i = 0; i < IoTClient.devices.size(); i++) entries.put(IoTClient.listOffset + i, IoTClient.devices.get(i).copy());
        scroll = Math.clamp(scroll, 0.0, maxScroll());
        loadVisible();
    }

    private void loadVisible() {
        // With the total unknown, the first page is requested to learn it.
        if (total < 0) fetch(0);
        // Only the first gap triggers a fetch; the others are filled by later calls, since fetch
        // allows one outstanding request.
        for (int i = firstVisible(); i < visibleEnd(); i++) if (!entries.containsKey(i)) { fetch(i / PAGE * PAGE); return; }
    }

    @Override public void tick() {
        ticks++;
        // A request with no answer after 100 ticks is abandoned so loading can resume; its late
        // reply then fails accepts.
        if (waiting && ticks - requestedAt >= 100) waiting = false;
        if (pendingFavorite != null && ticks - favoriteAt >= 100) pendingFavorite = null;
        loadVisible();
        // Every 40 ticks the page at the first or the last visible index is refetched,
        // alternating, so server changes reach the cache; a changed revision or total then clears
        // it.
        if (ticks % 40 == 0) { refreshLast = !refreshLast; int index = refreshLast ? Math.max(firstVisible(), visibleEnd() - 1) : firstVisible(); fetch(index / PAGE * PAGE); }
    }

    /**
     * Returns the translation key that blocks the remote view, or an empty string when opening is
     * allowed. Order matters: a rescuer with a rescue target skips every later check including the
     * enabled one, while emergency skips only the operator and signal checks.
     */
    private String remoteBlocker(CompoundTag d) {
        if (localOnly(d)) return "iot.devices.local";
        if (d.getString("type").equals("rescuer") && d.getCompound("machine").contains("rescueTarget")) return "";
        if (!d.getBoolean("enabled")) return "iot.error.off";
        if (d.getBoolean("emergency")) return "";
        if (d.getString("network").isBlank()) return "iot.devices.no_operator";
        if (!IoTClient.phoneOnline) return "iot.error.phone_signal";
        // Zero bars blocks only for loaded devices.
        if (d.getBoolean("loaded") && d.getInt("bars") == 0) return "iot.devices.no_device_signal";
        return "";
    }
    private boolean localOnly(CompoundTag d) { return Set.of("tv", "rack", "crafter").contains(d.getString("type")); }
    private boolean navigationAvailable() { return minecraft.player != null && SmartGlasses.worn(minecraft.player); }
    private void toggleFavorite(CompoundTag d) {
        // One favorite change at a time, at least 4 ticks apart; a lost confirmation is cleared by
        // tick after 100 ticks.
        if (pendingFavorite != null || ticks - favoriteAt < 4) return;
        pendingFavorite = d.getUUID("id");
        favoriteAt = ticks;
        CompoundTag data = new CompoundTag();
        data.putBoolean("favorite", !d.getBoolean("favorite"));
        IoTNetwork.request("favorite", pendingFavorite, data);
    }

    void favoriteSaved(UUID id) {
        // Ignores confirmations for other devices or ones that arrive after the 100-tick timeout.
        if (!id.equals(pendingFavorite)) return;
        pendingFavorite = null;
        invalidatePages();
        // The whole cache is dropped because favoriting may change sort order; refetching happens
        // only while this screen is shown.
        if (minecraft.screen == this) fetch(firstVisible() / PAGE * PAGE);
    }

    @Override protected void content(GuiGraphics g, int mx, int my, float f) {
        g.drawString(font, total < 0 ? Component.translatable("iot.devices.title") : Component.translatable("iot.devices", DisplayNumbers.items(total)), sx() + 8, top(), INK, false);
        g.drawString(font, Component.translatable(IoTClient.phoneOnline ? "iot.phone.online" : "iot.phone.offline"), sx() + 8, top() + 13, IoTClient.phoneOnline ? GREEN : 0xFFE8AF79, false);
        // total < 0 shows loading; 0 with no filter and a blank query shows the empty message,
        // otherwise no matches.
        if (total <= 0) {
            g.renderItem(new ItemStack(IoTAddon.ANALYZER.get()), sx() + sw() / 2 - 8, gridTop() + 30);
            g.drawWordWrap(font, Component.translatable(total < 0 ? "iot.devices.loading" : filter == DevicePaging.Filter.ALL && query.isBlank() ? "iot.empty" : "iot.devices.no_matches"), sx() + 18, gridTop() + 60, sw() - 36, MUTED);
            return;
        }
        beginClip(g, sx() + 5, gridTop(), sx() + sw() - 5, gridBottom());
        Component hovered = null;
        boolean navigation = navigationAvailable();
        for (int i = firstVisible(); i < visibleEnd(); i++) {
            // Even indices go in the left column, odd in the right; rows move up by the scroll
            // offset.
            int x = sx() + 6 + (i % 2) * (cardWidth() + GAP), y = gridTop() + (i / 2) * ROW - (int) scroll;
            CompoundTag d = entries.get(i);
            g.fill(x, y, x + cardWidth(), y + CARD, 0xFF353B32);
            g.fill(x + 1, y + 1, x + cardWidth() - 1, y + CARD - 1, 0xFF20261F);
            if (d == null) g.drawWordWrap(font, Component.translatable("iot.devices.loading"), x + 8, y + 10, cardWidth() - 16, MUTED);
            else {
                renderCard(g, d, x, y, navigation);
                // Hover is limited to the clipped grid area so a card scrolled partly out of view
                // gives no tooltip outside it.
                if (mx >= x && mx < x + cardWidth() && my >= Math.max(y, gridTop()) && my < Math.min(y + CARD, gridBottom())) hovered = cardTooltip(d, mx - x, my - y, navigation);
            }
        }
        endClip(g);
        if (maxScroll() > 0.0) {
            // The thumb is sized by viewport over content, at least 16; e.g. height 200 and
            // maxScroll 600 give 200 * 200 / 800 = 50.
            int height = gridBottom() - gridTop(), thumb = Math.max(16, (int) (height * height / (height + maxScroll()))), y = gridTop() + (int) ((height - thumb) * scroll / maxScroll());
            g.fill(sx() + sw() - 4, gridTop(), sx() + sw() - 1, gridBottom(), 0xFF353B32);
            g.fill(sx() + sw() - 4, y, sx() + sw() - 1, y + thumb, GREEN);
        }
        if (hovered != null) g.renderTooltip(font, hovered, mx, my);
    }

    private void renderCard(GuiGraphics g, CompoundTag d, int x, int y, boolean navigation) {
        int w = cardWidth();
        g.fill(x + 1, y + 1, x + w - 1, y + 33, 0xFF2C3429);
        g.renderItem(new ItemStack(IoTAddon.deviceItem(d.getString("type"))), x + 6, y + 8);
        text(g, d.getString("name"), x + 28, y + 7, w - 51, INK);
        boolean favorite = d.getBoolean("favorite");
        // The star is greyed while a favorite change for this device awaits confirmation.
        g.drawString(font, favorite ? "★" : "☆", x + w - 16, y + 7, d.getUUID("id").equals(pendingFavorite) ? MUTED : favorite ? 0xFFF4CB72 : INK, false);
        text(g, Component.translatable("iot.type." + d.getString("type")).getString(), x + 28, y + 20, w - 34, MUTED);
        text(g, dimensionName(d.getString("dimension")), x + 7, y + 40, w - 14, MUTED);
        BlockPos pos = BlockPos.of(d.getLong("position"));
        fit(g, "X " + pos.getX() + " Y " + pos.getY() + " Z " + pos.getZ(), x + 7, y + 52, w - 14, GREEN);
        // Distance is shown only when the device is in the player's current dimension.
        if (minecraft.player != null && minecraft.level != null && d.getString("dimension").equals(minecraft.level.dimension().location().toString())) {
            long distance = Math.round(Math.sqrt(pos.distToCenterSqr(minecraft.player.position())));
            text(g, Component.translatable("iot.devices.distance", DisplayNumbers.items(distance)).getString(), x + 7, y + 64, w - 14, MUTED);
        }
        int bars = d.getInt("bars");
        PhoneIcons.signalBars(g, x + 7, y + 86, bars, INK, 0xFF53594C);
        text(g, d.getString("tier"), x + 30, y + 76, w - 37, bars > 0 ? GREEN : MUTED);
        text(g, Component.translatable(d.getString("status")).getString(), x + 7, y + 91, w - 14, MUTED);
        text(g, Component.translatable(d.getString("action")).getString(), x + 7, y + 104, w - 14, MUTED);
        MutableComponent label = Component.translatable(localOnly(d) ? "iot.devices.local" : "iot.open");
        int primaryWidth = primaryWidth(navigation);
        if (localOnly(d)) fit(g, label.getString(), x + 7, y + ACTION_Y + 4, primaryWidth - 2, MUTED);
        else {
            chrome().iot$button(g, x + 6, y + ACTION_Y, primaryWidth, ACTION_HEIGHT, label.getString());
            // A blocked button is only darkened; clicking it still reports the blocker through
            // IoTClient.error.
            if (!remoteBlocker(d).isEmpty()) g.fill(x + 6, y + ACTION_Y, x + 6 + primaryWidth, y + ACTION_Y + ACTION_HEIGHT, 0x77000000);
        }
        if (navigation) chrome().iot$button(g, x + 10 + primaryWidth, y + ACTION_Y, w - 16 - primaryWidth, ACTION_HEIGHT, "GPS");
    }

    /**
     * The primary button spans the card less 12 pixels of margin; with GPS it gives up min(36,
     * half) plus a 4-pixel gap, e.g. 108 becomes 68.
     */
    private int primaryWidth(boolean navigation) { int width = cardWidth() - 12; return navigation ? width - 4 - Math.min(36, width / 2) : width; }

    private Component cardTooltip(CompoundTag d, int x, int y, boolean navigation) {
        // These regions match the ones handled in clickCard.
        if (y < 33 && x >= cardWidth() - 22) return Component.translatable(d.getBoolean("favorite") ? "iot.devices.unfavorite" : "iot.devices.favorite");
        if (y < 33) return Component.literal(d.getString("name"));
        if (y >= 49 && y < 63) return Component.translatable(d.getUUID("id").equals(copiedDevice) && ticks - copiedAt < 40 ? "iot.devices.copied" : "iot.devices.copy");
        if (y >= ACTION_Y && y < ACTION_Y + ACTION_HEIGHT) {
            if (navigation && x >= 10 + primaryWidth(true)) return Component.translatable("iot.devices.navigate");
            String blocker = remoteBlocker(d);
            if (!blocker.isEmpty()) return Component.translatable(blocker);
        }
        return null;
    }

    private void text(GuiGraphics g, String value, int x, int y, int max, int color) {
        // Text too wide is cut to fit together with a trailing ellipsis.
        String label = font.width(value) <= max ? value : font.plainSubstrByWidth(value, Math.max(0, max - font.width("…"))) + "…";
        g.drawString(font, label, x, y, color, false);
    }

    private void fit(GuiGraphics g, String text, int x, int y, int max, int color) {
        // Scales long text down instead of cutting it; the divisor is at least 1 so empty text
        // does not divide by zero.
        float scale = Math.min(1.0F, (float) max / Math.max(1, font.width(text)));
        g.pose().pushPose(); g.pose().translate(x, y, 0.0F); g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, text, 0, 0, color, false); g.pose().popPose();
    }

    @Override public boolean mouseScrolled(double x, double y, double d, double dy) {
        // Mouse coordinates are multiplied by half the GUI scale to reach the layout coordinates
        // used by sx, gridTop and the card math.
        double factor = minecraft.getWindow().getGuiScale() / 2.0;
        if (x * factor < sx() || x * factor >= sx() + sw() || y * factor < gridTop() || y * factor >= gridBottom()) return false;
        // Each wheel step moves 32 pixels, then newly visible pages are requested.
        scroll = Math.clamp(scroll - dy * 32.0, 0.0, maxScroll()); loadVisible(); return true;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        double factor = minecraft.getWindow().getGuiScale() / 2.0, mx = x * factor, my = y * factor;
        // Non-left clicks and clicks outside the grid go to the widgets through super.
        if (button != 0 || my < gridTop() || my >= gridBottom() || mx < sx() || mx >= sx() + sw()) return super.mouseClicked(x, y, button);
        // The rightmost 6 pixels act as the scrollbar.
        if (mx >= sx() + sw() - 6 && maxScroll() > 0.0) { dragging = true; lastDragY = my; return true; }
        // Clicks on gaps or loading cards are still consumed by the final return.
        for (int i = firstVisible(); i < visibleEnd(); i++) {
            int xx = sx() + 6 + (i % 2) * (cardWidth() + GAP), yy = gridTop() + (i / 2) * ROW - (int) scroll;
            CompoundTag d = entries.get(i);
            if (d != null && mx >= xx && mx < xx + cardWidth() && my >= yy && my < yy + CARD) return clickCard(d, mx - xx, my - yy);
        }
        return true;
    }

    private boolean clickCard(CompoundTag d, double x, double y) {
        if (y < 33 && x >= cardWidth() - 22) toggleFavorite(d);
        else if (y >= 49 && y < 63) {
            BlockPos pos = BlockPos.of(d.getLong("position"));
            String coordinates = pos.getX() + " " + pos.getY() + " " + pos.getZ();
            minecraft.keyboardHandler.setClipboard(coordinates);
            // Reading the clipboard back confirms the copy; on a mismatch an error key is shown
            // instead of the copied tooltip.
            boolean copied = coordinates.equals(minecraft.keyboardHandler.getClipboard());
            copiedDevice = copied ? d.getUUID("id") : null;
            copiedAt = ticks;
            IoTClient.error = copied ? "" : "iot.devices.copy_failed";
        } else if (y >= ACTION_Y && y < ACTION_Y + ACTION_HEIGHT && x >= 6 && x < cardWidth() - 6) {
            boolean navigation = navigationAvailable();
            // Navigation closes the phone entirely rather than returning to another screen.
            if (navigation && x >= 10 + primaryWidth(true)) { MapsNavigation.navigate(d.getString("name"), d.getString("dimension"), BlockPos.of(d.getLong("position"))); minecraft.setScreen(null); }
            else if (x < 6 + primaryWidth(navigation)) { IoTClient.error = remoteBlocker(d); if (IoTClient.error.isEmpty()) IoTNetwork.request("view", d.getUUID("id"), IoTClient.viewRequest()); }
        }
        return true;
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!dragging || button != 0) return super.mouseDragged(x, y, button, dx, dy);
        double my = y * minecraft.getWindow().getGuiScale() / 2.0;
        int height = gridBottom() - gridTop(), thumb = Math.max(16, (int) (height * height / (height + maxScroll())));
        // Thumb travel (height - thumb) maps to the full scroll range, so a drag moves content by
        // the proportional amount; Math.max guards a zero travel.
        scroll = Math.clamp(scroll + (my - lastDragY) * maxScroll() / Math.max(1, height - thumb), 0.0, maxScroll());
        lastDragY = my; loadVisible(); return true;
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) { dragging = false; return true; }
        return super.mouseReleased(x, y, button);
    }

    /**
     * Only the three vanilla dimensions get translated names; any other id is returned as is.
     */
    public static String dimensionName(String dimension) { return (switch (dimension) { case "minecraft:overworld" -> "iot.dimension.overworld"; case "minecraft:the_nether" -> "iot.dimension.nether"; case "minecraft:the_end" -> "iot.dimension.end"; default -> ""; }).isEmpty() ? dimension : Component.translatable(dimension.equals("minecraft:overworld") ? "iot.dimension.overworld" : dimension.equals("minecraft:the_nether") ? "iot.dimension.nether" : "iot.dimension.end").getString(); }
    /**
     * Closing returns to the main phone screen instead of leaving the GUI.
     */
    @Override public void onClose() { minecraft.setScreen(new PhoneScreen()); }
    /**
     * Clears the in-flight and drag flags when the screen is removed.
     */
    @Override public void removed() { waiting = false; dragging = false; super.removed(); }
}
