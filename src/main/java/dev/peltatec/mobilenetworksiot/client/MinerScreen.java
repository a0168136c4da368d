/*
 * Shows a phone-styled client screen for one miner device, built from an NBT snapshot whose
 * "device" compound holds a "machine" compound with the miner's state, program and items. Four
 * tabs (status, inventory, program, filter) share one area. initPhone rebuilds the widgets for the
 * current tab, and remember copies typed text into draft strings before each rebuild so it
 * survives tab switches. Buttons send commands through IoTNetwork.request on the "miner" channel,
 * adding the token when one is held. tick polls every 20 ticks, update swaps in a new snapshot,
 * and content draws each tab's read-only parts.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.mixin.PhoneChromeInvoker;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

@DiagnosticsInstrumented
public final class MinerScreen extends PhoneStyleScreen {

    /**
     * Copy of the snapshot's "device" compound. update replaces it wholesale, and edits made on
     * screen stay in drafts and fields until they are sent.
     */
    private CompoundTag device;
    /**
     * Null when no snapshot has carried one, and update never clears it once set. Whether it is
     * present decides if set_home is offered and where closing the screen leads.
     */
    private UUID token;
    /**
     * tab is 0 status, 1 inventory, 2 program, 3 filter; ticks counts screen ticks for polling;
     * filterPage is the zero-based page of five filter matches.
     */
    private int tab, ticks, filterPage;
    private String mode, filterMode;
    private Direction heading;
    /**
     * Registry id strings picked for the item filter, kept in the order they were picked;
     * mouseClicked caps the set at 54.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private EditBox name, search, layer, length;
    /**
     * Rows are corner a, corner b and chest; columns are X, Y and Z. Every entry is null while the
     * program tab is not built.
     */
    private final EditBox[][] coordinates = new EditBox[3][3];
    /**
     * Text of the coordinate fields, in the same layout, so it outlives the widgets.
     */
    private final String[][] drafts = new String[3][3];
    private String draftName, draftLayer, draftLength, draftSearch = "";
    /**
     * Items matching draftSearch, recomputed by rebuildMatches and paged five at a time.
     */
    private List<Item> matches = List.of();
    private List<ItemStack> inventory = List.of();

    /**
     * Defaults: heading comes from the machine's "direction" as a 3D data value, else from the
     * device's "facing" name, and falls back to NORTH when that is null or vertical. Mode defaults
     * to "tunnel", filter mode to "off", layer to the device's own Y and length to 16. Each
     * coordinate row defaults to the device position, e.g. no "a" key and a device at (10, 64, -5)
     * gives drafts[0] = {"10", "64", "-5"}.
     */
    public MinerScreen(CompoundTag data) {
        super(Component.translatable("iot.type.miner"));
        device = data.getCompound("device").copy();
        token = data.hasUUID("token") ? data.getUUID("token") : null;
        var t = device.getCompound("machine");
        heading = t.contains("direction") ? Direction.from3DDataValue(t.getInt("direction")) : Direction.byName(device.getString("facing"));
        if (heading == null || !heading.getAxis().isHorizontal()) heading = Direction.NORTH;
        mode = t.getString("mode").isBlank() ? "tunnel" : t.getString("mode");
        filterMode = t.getString("filterMode").isBlank() ? "off" : t.getString("filterMode");
        // Non-string entries in "filter" are skipped.
        for (Tag v : t.getList("filter", Tag.TAG_STRING)) selected.add(v.getAsString());
        draftName = device.getString("name");
        draftLayer = Integer.toString(t.contains("layer") ? t.getInt("layer") : position().getY());
        draftLength = Integer.toString(t.contains("length") ? t.getInt("length") : 16);
        String[] keys = {"a", "b", "chest"};
        for (int i = 0; i < 3; i++) {
            BlockPos p = t.contains(keys[i]) ? BlockPos.of(t.getLong(keys[i])) : position();
            drafts[i] = new String[]{p.getX() + "", p.getY() + "", p.getZ() + ""};
        }
        update(data);
    }

    /**
     * True once any snapshot has supplied a token.
     */
    public boolean local() { return token != null; }

    public UUID deviceId() { return device.getUUID("id"); }

    private BlockPos position() { return BlockPos.of(device.getLong("position")); }

    /**
     * Keeps the current token when the new data lacks one. Inventory is reparsed only when a
     * client level exists; otherwise the previous list stays.
     */
    public void update(CompoundTag data) {
        device = data.getCompound("device").copy();
        if (data.hasUUID("token")) token = data.getUUID("token");
        if (minecraft != null && minecraft.level != null)
            inventory = device.getCompound("machine").getList("items", Tag.TAG_COMPOUND).stream()
                    .map(v -> ItemStack.parseOptional(minecraft.level.registryAccess(), (CompoundTag) v)).toList();
    }

    /**
     * Fields that are null because their tab is not shown leave their drafts untouched, so values
     * typed on other tabs persist.
     */
    private void remember() {
        if (name != null) draftName = name.getValue();
        if (layer != null) draftLayer = layer.getValue();
        if (length != null) draftLength = length.getValue();
        if (search != null) draftSearch = search.getValue();
        for (int a = 0; a < 3; a++) for (int b = 0; b < 3; b++) if (coordinates[a][b] != null)
            drafts[a][b] = coordinates[a][b].getValue();
    }

    private void changeTab(int next) { remember(); tab = next; initPhone(); }

    @Override
    protected void initPhone() {
        // Must run before the widgets are cleared below, or text typed since the last rebuild
        // would be lost.
        remember();
        clearWidgets(); name = layer = length = search = null;
        for (var row : coordinates) Arrays.fill(row, null);
        String[] tabs = {"status", "inventory", "program", "filter"};
        // The four tab buttons split the width minus 16 px and each keeps a 2 px gap, e.g. sw() =
        // 200 gives w = 46 and buttons 44 px wide.
        int w = (sw() - 16) / 4;
        for (int i = 0; i < 4; i++) {
            int target = i;
            button("iot.miner.tab." + tabs[i], sx() + 8 + i * w, top(), w - 2, 18, () -> changeTab(target));
        }
        int y = top() + 28;
        if (tab == 0) {
            button("iot.miner.start", sx() + 8, y + 92, (sw() - 20) / 2, 20, () -> command("resume"));
            button("iot.miner.stop", sx() + 12 + (sw() - 20) / 2, y + 92, (sw() - 20) / 2, 20, () -> command("stop"));
            button("iot.miner.return", sx() + 8, y + 120, sw() - 16, 20, () -> command("home"));
            button("iot.miner.deposit_now", sx() + 8, y + 178, sw() - 16, 20, () -> command("depositNow"));
            if (token != null) button("iot.miner.set_home", sx() + 8, y + 148, sw() - 16, 20, () -> command("setHome"));
        } else if (tab == 2) {
            name = edit(sx() + 8, y + 12, sw() - 16, draftName, 96);
            styledButton(Component.translatable("iot.miner.mode." + mode), sx() + 8, y + 38, (sw() - 20) / 2, 18,
                    b -> { mode = switch (mode) { case "tunnel" -> "flatten"; case "flatten" -> "mine"; default -> "tunnel"; };
                        b.setMessage(Component.translatable("iot.miner.mode." + mode)); });
            styledButton(Component.translatable("iot.miner.direction." + heading.getName()), sx() + 12 + (sw() - 20) / 2, y + 38, (sw() - 20) / 2, 18,
                    b -> { heading = heading.getClockWise(); b.setMessage(Component.translatable("iot.miner.direction." + heading.getName())); });
            // A fast_miner gets only the a and b rows and no chest-selection button, but drafts[2]
            // still keeps its value and saveProgram still sends it.
            int rows = device.getString("type").equals("fast_miner") ? 2 : 3;
            for (int a = 0; a < rows; a++) for (int b = 0; b < 3; b++)
                coordinates[a][b] = edit(sx() + 66 + b * ((sw() - 80) / 3), y + 72 + a * 30, (sw() - 86) / 3, drafts[a][b], 10);
            layer = edit(sx() + 42, y + 174, 65, draftLayer, 6);
            length = edit(sx() + sw() - 77, y + 174, 65, draftLength, 4);
            button("iot.selection.area", sx() + 8, y + 198, (sw() - 20) / 2, 18, () -> beginSelection(false));
            if (!device.getString("type").equals("fast_miner"))
                button("iot.selection.chest", sx() + 12 + (sw() - 20) / 2, y + 198, (sw() - 20) / 2, 18, () -> beginSelection(true));
            button("iot.save", sx() + 8, bottom() - 22, sw() - 16, 19, this::saveProgram);
        } else if (tab == 3) {
            styledButton(Component.translatable("iot.miner.filter." + filterMode), sx() + 8, y, sw() - 16, 18,
                    b -> { filterMode = switch (filterMode) { case "off" -> "yes"; case "yes" -> "no"; default -> "off"; };
                        b.setMessage(Component.translatable("iot.miner.filter." + filterMode)); });
            search = edit(sx() + 8, y + 25, sw() - 16, draftSearch, 64);
            search.setHint(Component.translatable("iot.miner.search"));
            // Any edit returns to the first page before refiltering, so the page index stays in
            // range for the new match list.
            search.setResponder(v -> { draftSearch = v; filterPage = 0; rebuildMatches(); });
            rebuildMatches();
            button("iot.previous", sx() + 8, y + 169, 70, 18, () -> { filterPage = Math.max(0, filterPage - 1); rebuildMatches(); });
            button("iot.next", sx() + sw() - 78, y + 169, 70, 18, () -> {
                // The upper bound is the last page index, e.g. 12 matches give (12 - 1) / 5 = 2,
                // so pages run 0 to 2. Zero matches give -1 / 5 = 0 under Java's truncating
                // division.
                filterPage = Math.min(Math.max(0, (matches.size() - 1) / 5), filterPage + 1); rebuildMatches();
            });
            button("iot.save", sx() + 8, bottom() - 22, sw() - 16, 19, this::saveProgram);
        }
        button("iot.back", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
        if (minecraft != null) updateDeviceInventory();
    }

    private void updateDeviceInventory() {
        if (minecraft.level != null)
            inventory = device.getCompound("machine").getList("items", Tag.TAG_COMPOUND).stream()
                    .map(v -> ItemStack.parseOptional(minecraft.level.registryAccess(), (CompoundTag) v)).toList();
    }

    /**
     * Builds an 18 px high field with the given text and character limit and registers it for
     * rendering and input.
     */
    private EditBox edit(int x, int y, int width, String value, int max) {
        var e = field(x, y, width, 18, Component.empty());
        e.setMaxLength(max); e.setValue(value); addRenderableWidget(e); return e;
    }

    /**
     * An empty query matches every item except air, because every string contains "". An exact
     * registry-id match sorts first and the rest sort by display name. For example, the query
     * "minecraft:stone" puts stone ahead of other ids that contain it.
     */
    private void rebuildMatches() {
        String q = draftSearch.toLowerCase(Locale.ROOT);
        matches = BuiltInRegistries.ITEM.stream().filter(i -> i != Items.AIR && (BuiltInRegistries.ITEM.getKey(i).toString().contains(q)
                || i.getDescription().getString().toLowerCase(Locale.ROOT).contains(q)))
                .sorted(Comparator.comparingInt((Item i) -> BuiltInRegistries.ITEM.getKey(i).toString().equals(q) ? 0 : 1)
                        .thenComparing(i -> i.getDescription().getString())).toList();
    }

    /**
     * Base payload for every request; the token is included only when held.
     */
    private CompoundTag requestData() {
        var t = new CompoundTag(); if (token != null) t.putUUID("token", token); return t;
    }

    /**
     * Clears the shared error string first, so a stale message is not shown for this request.
     */
    private void command(String command) {
        IoTClient.error = "";
        var t = requestData(); t.putString("command", command);
        IoTNetwork.request("miner", deviceId(), t);
    }

    /**
     * Sends the current program settings with a "select" command. Only length is parsed here, so a
     * non-numeric length sets the coordinates error and sends nothing. Coordinates and layer are
     * not included.
     */
    private void beginSelection(boolean chestOnly) {
        remember();
        try {
            var t = requestData(); t.putString("command", "select");
            t.putString("selection", chestOnly ? "chest" : "area"); t.putString("name", draftName);
            t.putString("mode", mode); t.putInt("direction", heading.get3DDataValue());
            t.putInt("length", Integer.parseInt(draftLength)); t.putString("filterMode", filterMode);
            ListTag filter = new ListTag(); selected.forEach(id -> filter.add(StringTag.valueOf(id))); t.put("filter", filter);
            IoTClient.error = "";
            IoTNetwork.request("miner", deviceId(), t);
        } catch (NumberFormatException ignored) { IoTClient.error = "iot.error.coordinates"; }
    }

    private void saveProgram() {
        remember();
        try {
            // The filter tab sends "filter" without coordinates, layer or length; other tabs send
            // "configure" with all of them.
            var t = requestData(); t.putString("command", tab == 3 ? "filter" : "configure");
            t.putString("name", draftName); t.putString("mode", mode); t.putInt("direction", heading.get3DDataValue());
            t.putString("filterMode", filterMode); ListTag filter = new ListTag();
            selected.forEach(id -> filter.add(StringTag.valueOf(id)));
            t.put("filter", filter);
            if (tab != 3) {
                String[] keys = {"a", "b", "chest"};
                // All three rows are parsed and sent, including the chest row that a fast_miner
                // never shows.
                for (int a = 0; a < 3; a++) {
                    int x = Integer.parseInt(drafts[a][0]), y = Integer.parseInt(drafts[a][1]),
                            z = Integer.parseInt(drafts[a][2]);
                    // Out-of-range coordinates are reported the same way as unparsable ones
                    if (Math.abs((long) x) > Level.MAX_LEVEL_SIZE || Math.abs((long) z) > Level.MAX_LEVEL_SIZE || y < -2048 || y > 2047) throw new NumberFormatException();
                    t.putLong(keys[a], new BlockPos(x, y, z).asLong());
                }
                // Parsed after the coordinates, so a bad layer or length produces the same
                // coordinates error.
                t.putInt("layer", Integer.parseInt(draftLayer)); t.putInt("length", Integer.parseInt(draftLength));
            }
            IoTClient.error = "";
            IoTNetwork.request("miner", deviceId(), t);
        } catch (NumberFormatException ignored) { IoTClient.error = "iot.error.coordinates"; }
    }

    @Override
    public void tick() {
        // Polls once every 20 screen ticks with the same token payload as commands.
        if (++ticks % 20 == 0) IoTNetwork.request("minerPoll", deviceId(), requestData());
    }

    @Override
    protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = top() + 28;
        var t = device.getCompound("machine");
        if (tab == 0) {
            g.drawString(font, Component.translatable("iot.miner.state." + t.getString("state")), sx() + 8, y, INK, false);
            BlockPos p = position();
            g.drawString(font, "X " + p.getX() + "  Y " + p.getY() + "  Z " + p.getZ(), sx() + 8, y + 18, MUTED, false);
            g.drawString(font, Component.translatable("iot.miner.mode." + t.getString("mode")), sx() + 8, y + 36, INK, false);
            // With a sector plan the line shows cursor against plannedWork; otherwise it shows the
            // cursor alone.
            g.drawString(font, t.getBoolean("sectorPlan")
                            ? Component.translatable("iot.miner.assigned_progress", t.getLong("cursor"), t.getLong("plannedWork"))
                            : Component.translatable("iot.miner.progress", t.getLong("cursor")),
                    sx() + 8, y + 54, MUTED, false);
            PhoneChromeInvoker.iot$bars(g, sx() + 8, y + 82, device.getInt("bars"), GREEN, MUTED);
            g.drawString(font, font.plainSubstrByWidth(device.getString("networkName") + " / " + device.getString("tier"), sw() - 50),
                    sx() + 34, y + 72, GREEN, false);
            g.drawWordWrap(font, Component.translatable("iot.miner.autonomous"), sx() + 8, y + 183, sw() - 16, MUTED);
        } else if (tab == 1) {
            g.drawString(font, Component.translatable("iot.miner.inventory"), sx() + 8, y, INK, false);
            // 27 slots in a 9 by 3 grid at a 24 px pitch, 216 px wide and centred. Index 10 lands
            // in column 10 % 9 = 1, row 10 / 9 = 1. Stacks past the 27th are not drawn.
            int x0 = sx() + (sw() - 216) / 2;
            for (int index = 0; index < 27; index++) {
                int x = x0 + index % 9 * 24, py = y + 25 + index / 9 * 24;
                g.fill(x, py, x + 22, py + 22, 0xFF444C3C); g.fill(x + 1, py + 1, x + 21, py + 21, 0xFF141B14);
                if (index < inventory.size()) {
                    ItemStack stack = inventory.get(index); g.renderItem(stack, x + 3, py + 3); g.renderItemDecorations(font, stack, x + 3, py + 3);
                    // The tooltip uses the same 22 px box as the slot frame.
                    if (mouseX >= x && mouseX < x + 22 && mouseY >= py && mouseY < py + 22) g.renderTooltip(font, stack, mouseX, mouseY);
                }
            }
            g.drawWordWrap(font, Component.translatable("iot.miner.inventory_hint"), sx() + 8, y + 110, sw() - 16, MUTED);
        } else if (tab == 2) {
            g.drawString(font, Component.translatable("iot.name"), sx() + 8, y, INK, false);
            g.drawString(font, "X                 Y                 Z", sx() + 72, y + 60, MUTED, false);
            String[] labels = {"iot.miner.corner_a", "iot.miner.corner_b", "iot.miner.chest"};
            // Uses the same row count as the program tab's fields, so each label lines up with its
            // inputs.
            for (int a = 0; a < (device.getString("type").equals("fast_miner") ? 2 : 3); a++)
                g.drawString(font, Component.translatable(labels[a]), sx() + 8, y + 77 + a * 30, MUTED, false);
            g.drawString(font, "Y", sx() + 8, y + 179, INK, false);
            g.drawString(font, Component.translatable("iot.miner.length"), sx() + 116, y + 179, MUTED, false);
        } else if (tab == 3) {
            // Row a is drawn at top() + 78 + a * 23, the geometry mouseClicked relies on to map
            // clicks back to matches.
            for (int a = 0; a < 5; a++) {
                int index = filterPage * 5 + a;
                if (index >= matches.size()) break;
                Item item = matches.get(index); String id = BuiltInRegistries.ITEM.getKey(item).toString();
                int py = y + 50 + a * 23;
                g.fill(sx() + 8, py, sx() + sw() - 8, py + 21, selected.contains(id) ? 0xFF435F4D : 0xFF20261F);
                g.renderItem(new ItemStack(item), sx() + 11, py + 2);
                g.drawString(font, font.plainSubstrByWidth(item.getDescription().getString(), sw() - 60), sx() + 34, py + 7, INK, false);
                if (selected.contains(id)) g.drawString(font, "+", sx() + sw() - 23, py + 7, GREEN, false);
            }
            // The divisor matches the 54-entry cap enforced in mouseClicked.
            g.drawCenteredString(font, selected.size() + " / 54", sx() + sw() / 2, y + 175, MUTED);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Map the mouse position into the phone's scaled content space
        double scale = minecraft.getWindow().getGuiScale() / 2.0, x = mouseX * scale, y = mouseY * scale;
        // The hit area covers five 23 px rows from top() + 78 to top() + 193, e.g. y = top() + 124
        // gives (46 / 23) = row 2 and index filterPage * 5 + 2.
        if (tab == 3 && button == 0 && x >= sx() + 8 && x < sx() + sw() - 8 && y >= top() + 78 && y < top() + 193) {
            int index = filterPage * 5 + (int) ((y - top() - 78) / 23.0);
            if (index < matches.size()) {
                String id = BuiltInRegistries.ITEM.getKey(matches.get(index)).toString();
                // remove returns true when the id was present, which turns it off; otherwise it is
                // added only while fewer than 54 are selected.
                if (!selected.remove(id) && selected.size() < 54) selected.add(id);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Without a token the screen returns to DeviceListScreen; with one it closes to the game.
        minecraft.setScreen(token == null ? new DeviceListScreen() : null);
    }
}
