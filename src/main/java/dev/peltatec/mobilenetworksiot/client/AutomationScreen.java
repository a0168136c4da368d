/*
 * Shows a phone-style panel for one automated device (farmer, caretaker or storage type) and sends
 * its commands to the server. Server replies arrive through update, which copies the device and
 * stock data that content draws each frame and that the button callbacks read. initPhone rebuilds
 * the widgets for the current tab, and remember copies typed text into draft fields first, so
 * edits survive rebuilds and tab switches. Every outgoing message starts from request(), which
 * carries the token, the search query, matching item ids and the stock offset. tick polls the
 * server every 20 ticks to refresh the reply.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.mixin.PhoneChromeInvoker;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class AutomationScreen extends PhoneStyleScreen {

    /**
     * Last full server reply, kept as a copy; it holds the stock page, stockTotal and is passed on
     * to StorageRuleScreen.
     */
    private CompoundTag reply;
    private CompoundTag device;
    /**
     * Only set when a reply carries a token and never cleared afterwards; its presence decides
     * local(), the set-home button and where onClose goes.
     */
    private UUID token;
    /**
     * tab selects the page (3 exists only for storage), ticks drives polling, offset is the first
     * stock index shown, and portPage is the page of four output links.
     */
    private int tab, ticks, offset, portPage;
    private String draftName, crop;
    private String query = "";
    /**
     * Species limits as typed text, kept in SPECIES order; text is only parsed when settings()
     * builds a message.
     */
    private final Map<String, String> limits = new LinkedHashMap<>();
    private final Map<String, EditBox> limitInputs = new HashMap<>();
    private EditBox name, search;

    /**
     * update must run before the draft fields are read, because it is what sets device from the
     * response.
     */
    public AutomationScreen(CompoundTag response) {
        super(Component.translatable("iot.type." + response.getCompound("device").getString("type")));
        update(response);
        draftName = device.getString("name");
        crop = device.getCompound("machine").getString("crop");

        for (String species : AutomationRuntime.SPECIES) {
            limits.put(species, Integer.toString(device.getCompound("machine").getCompound("limits").getInt(species)));
        }
    }

    public boolean local() { return token != null; }
    public UUID deviceId() { return device.getUUID("id"); }

    public void update(CompoundTag response) {
        // The old outputs are captured before device is replaced so they can be compared with the
        // new list below.
        ListTag previousOutputs = device == null ? new ListTag() : device.getCompound("machine").getList("outputs", Tag.TAG_COMPOUND).copy();
        reply = response.copy();
        device = response.getCompound("device").copy();
        // A reply without a token leaves the earlier token in place.
        if (response.hasUUID("token")) token = response.getUUID("token");
        // The server's stock offset replaces any local paging value, so paging follows what the
        // server actually returned.
        offset = response.getInt("stockOffset");
        // Rebuild the port buttons when the linked outputs changed while their tab is open.
        if (tab == 3 && minecraft != null && !previousOutputs.equals(device.getCompound("machine")
                .getList("outputs", Tag.TAG_COMPOUND))) {
            // The port buttons' callbacks hold copies of each rule taken when they were built, so
            // a changed list needs fresh buttons; minecraft being non-null means the screen has
            // already been initialised.
            initPhone();
        }
    }

    private String type() { return device.getString("type"); }

    private void remember() {
        // The name box only exists on the settings tab; when it is absent the last remembered
        // draft is kept.
        if (name != null) draftName = name.getValue();
        limitInputs.forEach((key, field) -> limits.put(key, field.getValue()));
    }

    private void tab(int next) {
        // Text is saved before the tab changes because initPhone drops all widgets.
        remember();
        tab = next;
        initPhone();
    }

    private CompoundTag request() {
        CompoundTag tag = new CompoundTag();
        if (token != null) tag.putUUID("token", token);
        tag.putString("query", query);
        // Words starting with @ or # are dropped from the name search. For example, "Iron @x
        // ingot" gives [iron, ingot], and an item matches only if both words appear in its id or
        // its lowercased display name.
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
                .filter(word -> !word.isEmpty() && !word.startsWith("@") && !word.startsWith("#"))
                .toList();
        if (!words.isEmpty()) {
            ListTag names = new ListTag();
            for (var item : BuiltInRegistries.ITEM) {
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                String localized = item.getDescription().getString().toLowerCase(Locale.ROOT);
                // Each word may match either the registry id or the localized name, independently
                // of the other words.
                if (!words.stream().allMatch(word -> id.contains(word) || localized.contains(word))) continue;
                names.add(StringTag.valueOf(id));
                // The list is capped at 512 ids, in registry iteration order.
                if (names.size() == 512) break;
            }
            tag.put("nameMatches", names);
        }
        tag.putInt("offset", offset);
        return tag;
    }

    /**
     * Integer.parseInt throws NumberFormatException on empty or non-numeric limit text; save and
     * select catch it and show a population error instead of sending.
     */
    private CompoundTag settings() {
        remember();
        CompoundTag tag = request();
        tag.putString("name", draftName);
        tag.putString("crop", crop);
        CompoundTag population = new CompoundTag();
        for (String species : AutomationRuntime.SPECIES) {
            // Every species has an entry because the constructor fills all of them, so get never
            // returns null here.
            population.putInt(species, Integer.parseInt(limits.get(species)));
        }
        tag.put("limits", population);
        return tag;
    }

    private void command(String value) {
        // The error is cleared before sending, so only a fresh failure shows.
        IoTClient.error = "";
        CompoundTag tag = request();
        tag.putString("command", value);
        IoTNetwork.request("miner", deviceId(), tag);
    }

    private void save() {
        try {
            CompoundTag tag = settings();
            tag.putString("command", "settings");
            IoTClient.error = "";
            IoTNetwork.request("miner", deviceId(), tag);
        } catch (NumberFormatException ignored) {
            IoTClient.error = "iot.error.population";
        }
    }

    private void select(String value) {
        try {
            CompoundTag tag = settings();
            tag.putString("command", "select");
            tag.putString("selection", value);
            IoTClient.error = "";
            IoTNetwork.request("miner", deviceId(), tag);
        } catch (NumberFormatException ignored) {
            IoTClient.error = "iot.error.population";
        }
    }

    /**
     * remember runs before clearWidgets so the old boxes' text is read before they are discarded;
     * the references are then nulled so remember does not read stale widgets later.
     */
    @Override
    protected void initPhone() {
        remember();
        clearWidgets();
        search = null;
        name = null;
        limitInputs.clear();
        int tabCount = type().equals("storage") ? 4 : 3;
        // Tabs split the inner width evenly. For example, if sw() were 176, storage gives 160 / 4
        // = 40 per tab, and each button is 38 wide, leaving a 2-pixel gap.
        int width = (sw() - 16) / tabCount;
        for (int i = 0; i < tabCount; i++) {
            int next = i;
            button("iot.automation.tab." + i, sx() + 8 + i * width, top(), width - 2, 18, () -> tab(next));
        }

        int y = top() + 28;
        if (tab == 0) {
            button("iot.miner.start", sx() + 8, y + 130, (sw() - 20) / 2, 20, () -> command("resume"));
            button("iot.miner.stop", sx() + 12 + (sw() - 20) / 2, y + 130, (sw() - 20) / 2, 20, () -> command("stop"));
            // Storage devices have no home, so only the other types get return and set-home;
            // set-home is offered only when a token is held.
            if (!type().equals("storage")) {
                button("iot.miner.return", sx() + 8, y + 158, sw() - 16, 20, () -> command("home"));
                if (token != null) {
                    button("iot.miner.set_home", sx() + 8, y + 186, sw() - 16, 20, () -> command("setHome"));
                }
            }
        } else if (tab == 1 && type().equals("storage")) {
            search = edit(sx() + 8, y + 12, sw() - 16, query, 64);
            search.setHint(Component.translatable("iot.storage.search"));
            // Changing the query resets paging to 0 but sends nothing; the next poll from tick
            // carries the new query.
            search.setResponder(value -> { query = value; offset = 0; });
            // A page holds 27 stock slots (3 rows of 9), so paging moves by 27 and stops at zero.
            button("iot.previous", sx() + 8, y + 118, 80, 18, () -> { offset = Math.max(0, offset - 27); poll(); });
            button("iot.next", sx() + sw() - 88, y + 118, 80, 18, () -> {
                // The offset only advances while another page exists. With stockTotal 60 it goes
                // 0, 27, 54, then stays at 54 because 81 is not below 60.
                if (offset + 27 < reply.getInt("stockTotal")) offset += 27;
                poll();
            });
        } else if (tab == 3 && type().equals("storage")) {
            ListTag links = device.getCompound("machine").getList("outputs", Tag.TAG_COMPOUND);
            // The page is clamped to the last page. 9 links give (9 - 1) / 4 = 2, so pages 0 to 2;
            // an empty list gives (0 - 1) / 4 = 0 under integer division.
            portPage = Math.min(portPage, Math.max(0, (links.size() - 1) / 4));
            for (int row = 0; row < 4; row++) {
                int index = portPage * 4 + row;
                if (index >= links.size()) break;
                // Each button holds its own copy of the rule, so later changes to device do not
                // alter what it edits or unlinks.
                CompoundTag rule = links.getCompound(index).copy();
                button("iot.storage.edit", sx() + 8, y + 26 + row * 47,
                        (sw() - 20) / 2, 18, () -> minecraft.setScreen(new StorageRuleScreen(reply.copy(), draftName, rule)));
                button("iot.storage.unlink", sx() + 12 + (sw() - 20) / 2, y + 26 + row * 47,
                        (sw() - 20) / 2, 18, () -> {
                            CompoundTag unlink = request();
                            unlink.putString("command", "removePort");
                            // The link is identified by its packed chest position.
                            unlink.putLong("chest", rule.getLong("pos"));
                            IoTNetwork.request("miner", deviceId(), unlink);
                        });
            }
            button("iot.previous", sx() + 8, bottom() - 22, 80, 18, () -> {
                portPage = Math.max(0, portPage - 1);
                initPhone();
            });
            button("iot.next", sx() + sw() - 88, bottom() - 22, 80, 18, () -> {
                // This uses the links list captured when the buttons were built; update rebuilds
                // the buttons when that list changes.
                portPage = Math.min(Math.max(0, (links.size() - 1) / 4), portPage + 1);
                initPhone();
            });
        } else if (tab == 2) {
            name = edit(sx() + 8, y + 12, sw() - 16, draftName, 48);
            if (type().equals("farmer")) {
                styledButton(Component.translatable("iot.crop." + crop), sx() + 8, y + 42, sw() - 16, 20, b -> {
                    // If the current crop is not in CROPS, indexOf gives -1 and the next index is
                    // 0, so the cycle restarts at the first crop.
                    int index = AutomationRuntime.CROPS.indexOf(crop);
                    crop = AutomationRuntime.CROPS.get((index + 1) % AutomationRuntime.CROPS.size());
                    b.setMessage(Component.translatable("iot.crop." + crop));
                });
                button("iot.farmer.select", sx() + 8, y + 75, sw() - 16, 20, () -> select("area"));
                button("iot.save", sx() + 8, y + 105, sw() - 16, 20, this::save);
            } else if (type().equals("caretaker")) {
                int row = 0;
                for (String species : AutomationRuntime.SPECIES) {
                    // Limit boxes allow at most two characters; they start from the remembered
                    // text, not from the server values.
                    limitInputs.put(species, edit(sx() + sw() - 83, y + 48 + row * 26, 75, limits.get(species), 2));
                    row++;
                }
                button("iot.caretaker.select", sx() + 8, y + 158, sw() - 16, 20, () -> select("area"));
                button("iot.save", sx() + 8, y + 188, sw() - 16, 20, this::save);
            } else {
                button("iot.storage.input", sx() + 8, y + 43, sw() - 16, 20, () -> select("input"));
                button("iot.storage.output", sx() + 8, y + 70, sw() - 16, 20, () -> {
                    // remember is called here because the draft name is handed to the new screen
                    // before any rebuild would save it.
                    remember();
                    minecraft.setScreen(new StorageRuleScreen(reply.copy(), draftName));
                });
                button("iot.storage.clear", sx() + 8, y + 97, sw() - 16, 20, () -> command("clearPorts"));
                button("iot.save", sx() + 8, y + 124, sw() - 16, 20, this::save);
            }
        }
        button("iot.back", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
    }

    private EditBox edit(int x, int y, int width, String value, int max) {
        // The max length is set before the value, so the initial text is held to the same limit as
        // typing.
        EditBox field = field(x, y, width, 18, Component.empty());
        field.setMaxLength(max);
        field.setValue(value);
        addRenderableWidget(field);
        return field;
    }

    private void poll() { IoTNetwork.request("minerPoll", deviceId(), request()); }

    @Override
    public void tick() { if (++ticks % 20 == 0) poll(); }

    private void line(GuiGraphics graphics, String key, int y, Object... arguments) {
        graphics.drawString(font, Component.translatable(key, arguments), sx() + 8, y, INK, false);
    }

    private String coordinates(String key) {
        CompoundTag machine = device.getCompound("machine");
        // Shows a dash when the machine has no stored position under that key, instead of decoding
        // a missing long.
        if (!machine.contains(key)) return "—";
        BlockPos pos = BlockPos.of(machine.getLong(key));
        // The stored long is a packed BlockPos, decoded here into "x, y, z".
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    @Override
    protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = top() + 28;
        CompoundTag machine = device.getCompound("machine");
        if (tab == 0) {
            line(graphics, "iot.miner.state." + machine.getString("state"), y);
            BlockPos position = BlockPos.of(device.getLong("position"));
            graphics.drawString(font, "X " + position.getX() + "  Y " + position.getY() + "  Z " + position.getZ(),
                    sx() + 8, y + 18, MUTED, false);
            PhoneChromeInvoker.iot$bars(graphics, sx() + 8, y + 48, device.getInt("bars"), GREEN, MUTED);
            // The network label is cut to fit sw() - 50 pixels so it does not run past the panel.
            graphics.drawString(font, font.plainSubstrByWidth(device.getString("networkName") + " / "
                    + device.getString("tier"), sw() - 50), sx() + 34, y + 38, GREEN, false);

            if (type().equals("farmer")) {
                line(graphics, "iot.farmer.harvested", y + 64, machine.getLong("harvested"));
                line(graphics, "iot.farmer.supply", y + 82, coordinates("supply"));
                line(graphics, "iot.farmer.delivery", y + 100, coordinates("chest"));
            } else if (type().equals("caretaker")) {
                CompoundTag counts = device.getCompound("counts");
                int row = 0;
                for (String species : AutomationRuntime.SPECIES) {
                    // Each species line shows the live count from device counts next to the saved
                    // limit from machine limits, 15 pixels apart.
                    line(graphics, "iot.caretaker.count", y + 62 + row * 15,
                            Component.translatable("iot.species." + species), counts.getInt(species),
                            machine.getCompound("limits").getInt(species));
                    row++;
                }
            } else {
                line(graphics, "iot.storage.connected", y + 64, device.getInt("connectedChests"));
                line(graphics, "iot.storage.rules", y + 82, machine.getList("outputs", Tag.TAG_COMPOUND).size());
                line(graphics, "iot.storage.moved", y + 100, DisplayNumbers.items(machine.getLong("moved")));
            }
            graphics.drawWordWrap(font, Component.translatable("iot.automation.autonomous"),
                    sx() + 8, y + 219, sw() - 16, MUTED);
        } else if (tab == 1) {
            line(graphics, type().equals("storage") ? "iot.storage.stock" : "iot.miner.inventory", y);
            // The grid is 9 slots at a 24-pixel pitch, so 216 pixels wide, centred in the panel.
            int gridX = sx() + (sw() - 216) / 2;
            ListTag inventory = machine.getList("items", Tag.TAG_COMPOUND);
            ListTag stock = reply.getList("stock", Tag.TAG_COMPOUND);
            for (int index = 0; index < 27; index++) {
                // Storage starts the grid 40 below the label to leave room for the search box;
                // other types use 25.
                int x = gridX + (index % 9) * 24, slotY = y + (type().equals("storage") ? 40 : 25) + (index / 9) * 24;
                graphics.fill(x, slotY, x + 22, slotY + 22, 0xFF444C3C);
                graphics.fill(x + 1, slotY + 1, x + 21, slotY + 21, 0xFF141B14);
                ItemStack item = ItemStack.EMPTY;
                String count = "";
                // Storage shows the server's current stock page with a formatted count; other
                // types show the machine's own item list, using the stack's normal decorations.
                if (type().equals("storage") && index < stock.size()) {
                    CompoundTag entry = stock.getCompound(index);
                    item = ItemStack.parseOptional(minecraft.level.registryAccess(), entry.getCompound("stack"));
                    count = DisplayNumbers.items(entry.getLong("count"));
                } else if (!type().equals("storage") && index < inventory.size()) {
                    item = ItemStack.parseOptional(minecraft.level.registryAccess(), inventory.getCompound(index));
                }
                if (!item.isEmpty()) {
                    graphics.renderItem(item, x + 3, slotY + 3);
                    if (count.isEmpty()) {
                        graphics.renderItemDecorations(font, item, x + 3, slotY + 3);
                    } else {
                        graphics.renderItemDecorations(font, item, x + 3, slotY + 3, count);
                    }
                    if (mouseX >= x && mouseX < x + 22 && mouseY >= slotY && mouseY < slotY + 22) {
                        graphics.renderTooltip(font, Component.literal(item.getHoverName().getString()
                                + (count.isEmpty() ? "" : " × " + count)), mouseX, mouseY);
                    }
                }
            }
            if (type().equals("storage")) {
                line(graphics, "iot.storage.player_inventory", y + 143);
                for (int index = 0; index < 36; index++) {
                    // Indices 0 to 26 show main inventory slots 9 to 35, and 27 to 35 show hotbar
                    // slots 0 to 8, so the hotbar is drawn as the bottom row.
                    int slot = index < 27 ? index + 9 : index - 27;
                    // The player grid is 9 slots at an 18-pixel pitch, 162 pixels wide, centred.
                    int x = sx() + (sw() - 162) / 2 + (index % 9) * 18;
                    int slotY = y + 157 + (index / 9) * 18;
                    graphics.fill(x, slotY, x + 18, slotY + 18, 0xFF444C3C);
                    graphics.fill(x + 1, slotY + 1, x + 17, slotY + 17, 0xFF141B14);
                    ItemStack item = minecraft.player.getInventory().getItem(slot);
                    if (!item.isEmpty()) {
                        graphics.renderItem(item, x + 1, slotY + 1);
                        graphics.renderItemDecorations(font, item, x + 1, slotY + 1);
                        if (mouseX >= x && mouseX < x + 18 && mouseY >= slotY && mouseY < slotY + 18) {
                            graphics.renderTooltip(font, item, mouseX, mouseY);
                        }
                    }
                }
                graphics.drawWordWrap(font, Component.translatable("iot.storage.physical"),
                        sx() + 8, y + 232, sw() - 16, MUTED);
            } else {
                graphics.drawWordWrap(font, Component.translatable("iot.miner.inventory_hint"),
                        sx() + 8, y + 110, sw() - 16, MUTED);
            }
        } else if (tab == 3 && type().equals("storage")) {
            ListTag links = machine.getList("outputs", Tag.TAG_COMPOUND);
            for (int row = 0; row < 4; row++) {
                int index = portPage * 4 + row;
                if (index >= links.size()) break;
                // Each rule takes a 47-pixel block: position line, filter count, then the edit and
                // unlink buttons built in initPhone at row * 47 + 26.
                CompoundTag rule = links.getCompound(index);
                BlockPos position = BlockPos.of(rule.getLong("pos"));
                graphics.drawString(font, "#" + (index + 1) + "  " + position.getX() + ", "
                        + position.getY() + ", " + position.getZ(), sx() + 8, y + row * 47, INK, false);
                line(graphics, "iot.storage.filter_count", y + 12 + row * 47, rule.getList("filter", Tag.TAG_STRING).size());
            }
        } else {
            line(graphics, "iot.name", y);
            if (type().equals("farmer")) {
                graphics.drawWordWrap(font, Component.translatable("iot.farmer.selection_hint"),
                        sx() + 8, y + 141, sw() - 16, MUTED);
                line(graphics, "iot.automation.area", y + 198, coordinates("a"), coordinates("b"));
            } else if (type().equals("caretaker")) {
                int row = 0;
                for (String species : AutomationRuntime.SPECIES) {
                    line(graphics, "iot.species." + species, y + 53 + row * 26);
                    row++;
                }
                line(graphics, "iot.caretaker.zero", y + 219);
            } else {
                line(graphics, "iot.storage.input_pos", y + 160, coordinates("input"));
                graphics.drawWordWrap(font, Component.translatable("iot.storage.setup_hint"),
                        sx() + 8, y + 181, sw() - 16, MUTED);
            }
        }
    }

    @Override
    public boolean mouseClicked(double screenX, double screenY, int button) {
        // Incoming coordinates are multiplied by guiScale / 2 before hit-testing; at GUI scale 4 a
        // click at 100 becomes 200, the same space content lays out in.
        double scale = minecraft.getWindow().getGuiScale() / 2.0;
        double x = screenX * scale, y = screenY * scale;
        if (tab == 1 && type().equals("storage") && (button == 0 || button == 1)) {
            int contentY = top() + 28;
            int gridX = sx() + (sw() - 216) / 2;
            ListTag stock = reply.getList("stock", Tag.TAG_COMPOUND);
            // This hit test must use the same geometry as the stock grid in content (contentY +
            // 40, 24-pixel pitch, 22-pixel cells), or clicks land on the wrong entry.
            for (int index = 0; index < stock.size(); index++) {
                int slotX = gridX + (index % 9) * 24, slotY = contentY + 40 + (index / 9) * 24;
                if (x >= slotX && x < slotX + 22 && y >= slotY && y < slotY + 22) {
                    CompoundTag entry = stock.getCompound(index);
                    ItemStack stored = ItemStack.parseOptional(minecraft.level.registryAccess(), entry.getCompound("stack"));
                    // A click on a stock entry that parses to an empty stack is consumed without
                    // sending anything.
                    if (stored.isEmpty()) return true;
                    CompoundTag tag = request();
                    tag.putString("command", "withdraw");
                    tag.put("stack", entry.getCompound("stack").copy());
                    // Shift withdraws up to 9 * 256 = 2304 items, right-click half a max stack but
                    // at least one (64 gives 32, 1 gives 1), and left-click one full max stack.
                    tag.putInt("amount", hasShiftDown() ? 9 * 256 : button == 1
                            ? Math.max(1, stored.getMaxStackSize() / 2) : stored.getMaxStackSize());
                    IoTClient.error = "";
                    IoTNetwork.request("miner", deviceId(), tag);
                    return true;
                }
            }
            for (int index = 0; index < 36; index++) {
                int itemX = sx() + (sw() - 162) / 2 + (index % 9) * 18;
                int itemY = contentY + 157 + (index / 9) * 18;
                if (x >= itemX && x < itemX + 18 && y >= itemY && y < itemY + 18) {
                    CompoundTag tag = request();
                    tag.putString("command", "deposit");
                    // The slot mapping matches the player grid in content, so the clicked cell
                    // deposits from the inventory slot shown there.
                    tag.putInt("slot", index < 27 ? index + 9 : index - 27);
                    // Right-click deposits one item; any other accepted button asks for up to
                    // 2304.
                    tag.putInt("amount", button == 1 ? 1 : 9 * 256);
                    IoTClient.error = "";
                    IoTNetwork.request("miner", deviceId(), tag);
                    return true;
                }
            }
        }
        // Clicks outside both grids, or on any other tab, go to the normal widget handling using
        // the original unscaled coordinates.
        return super.mouseClicked(screenX, screenY, button);
    }

    @Override
    public void onClose() { minecraft.setScreen(token == null ? new DeviceListScreen() : null); }
}
