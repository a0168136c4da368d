/*
 * Client screen for choosing up to 54 item ids as the filter of a storage output and sending that
 * filter to a device's "miner" endpoint. Editing the search box recomputes the matching registry
 * items and returns to the first page. content draws five matches per page, and mouseClicked
 * toggles the clicked row in the selection. The confirm button sends "select" for a new output, or
 * "rule" with the chest position when editing one. While the screen is open, tick polls
 * "minerPoll", and update swaps in a copy of fresh device data.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@DiagnosticsInstrumented
public final class StorageRuleScreen extends PhoneStyleScreen {
    /**
     * Device data that holds an optional "token" UUID and a "device" compound whose "id" addresses
     * every request.
     */
    private CompoundTag parent;
    private final String name;
    /**
     * Null for a new output and set only by the rule constructor; it picks "select" or "rule" and
     * decides whether confirming leaves the screen.
     */
    private BlockPos existingPort;
    /**
     * Insertion order is kept, so the sent filter lists ids in the order they were picked.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private List<Item> matches = List.of();
    private String query = "";
    /**
     * Zero-based page of five rows.
     */
    private int page;
    private int ticks;

    public StorageRuleScreen(CompoundTag data, String draft) {
        super(Component.translatable("iot.storage.output"));
        this.parent = data;
        this.name = draft;
    }

    public StorageRuleScreen(CompoundTag data, String draft, CompoundTag rule) {
        this(data, draft);
        existingPort = BlockPos.of(rule.getLong("pos"));
        // Only string entries are read.
        for (Tag tag : rule.getList("filter", Tag.TAG_STRING)) selected.add(tag.getAsString());
    }

    public boolean local() { return parent.hasUUID("token"); }
    public UUID deviceId() { return parent.getCompound("device").getUUID("id"); }
    public void update(CompoundTag data) { parent = data.copy(); }

    @Override
    protected void initPhone() {
        clearWidgets();
        EditBox search = field(sx() + 8, top() + 30, sw() - 16, 18, Component.empty());
        search.setMaxLength(64);
        search.setValue(query);
        search.setHint(Component.translatable("iot.miner.search"));
        // Resetting to page 0 keeps the page index inside a possibly shorter result list.
        search.setResponder(value -> { query = value; page = 0; matches(); });
        addRenderableWidget(search);
        // The responder is attached after setValue, so the stored query has to be matched here
        // explicitly.
        matches();
        button("iot.previous", sx() + 8, top() + 180, 80, 18,
            () -> page = Math.max(0, page - 1));
        button("iot.next", sx() + sw() - 88, top() + 180, 80, 18,
            () -> page = Math.min(Math.max(0, (matches.size() - 1) / 5), page + 1));
        button("iot.storage.mark_output", sx() + 8, bottom() - 22, sw() - 16, 19, () -> {
            var request = new CompoundTag();
            if (parent.hasUUID("token")) request.putUUID("token", parent.getUUID("token"));
            request.putString("command", existingPort == null ? "select" : "rule");
            if (existingPort != null) request.putLong("chest", existingPort.asLong());
            request.putString("selection", "output");
            request.putString("name", name);
            var filter = new ListTag();
            selected.forEach(id -> filter.add(StringTag.valueOf(id)));
            request.put("filter", filter);
            // When editing, the screen switches back before the request is sent, while a new
            // output stays on this screen.
            if (existingPort != null) minecraft.setScreen(new AutomationScreen(parent));
            IoTClient.error = "";
            IoTNetwork.request("miner", parent.getCompound("device").getUUID("id"), request);
        });
        button("iot.back", sx() + 8, bottom() + 7, sw() - 16, 19,
            () -> minecraft.setScreen(new AutomationScreen(parent)));
    }

    private void matches() {
        var q = query.toLowerCase(Locale.ROOT);
        // The query is matched against the registry id and the lowercased display name. An empty
        // query keeps every item except air. An exact id match sorts first, then the rest sort by
        // display name.
        matches = BuiltInRegistries.ITEM.stream()
            .filter(item -> item != Items.AIR && (BuiltInRegistries.ITEM.getKey(item).toString().contains(q)
                || item.getDescription().getString().toLowerCase(Locale.ROOT).contains(q)))
            .sorted(Comparator.<Item>comparingInt(item -> BuiltInRegistries.ITEM
                    .getKey(item).toString().equals(q) ? 0 : 1)
                .thenComparing(item -> item.getDescription().getString()))
            .toList();
    }

    @Override
    public void tick() {
        // Polls once every 20 ticks.
        if (++ticks % 20 == 0) {
            var request = new CompoundTag();
            if (parent.hasUUID("token")) request.putUUID("token", parent.getUUID("token"));
            IoTNetwork.request("minerPoll", parent.getCompound("device").getUUID("id"), request);
        }
    }

    @Override
    protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawWordWrap(font, Component.translatable("iot.storage.filter_hint"),
            sx() + 8, top(), sw() - 16, MUTED);
        for (int row = 0; row < 5; row++) {
            // For example, page 2, row 3 gives index 13.
            int index = page * 5 + row;
            if (index >= matches.size()) break;
            Item item = matches.get(index);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // Rows sit 23 apart and are 21 tall, which leaves a 2-pixel gap.
            int y = top() + 58 + row * 23;
            graphics.fill(sx() + 8, y, sx() + sw() - 8, y + 21,
                selected.contains(id) ? 0xFF435F4D : 0xFF20261F);
            graphics.renderItem(new ItemStack(item), sx() + 11, y + 2);
            graphics.drawString(font, font.plainSubstrByWidth(item.getDescription().getString(),
                sw() - 60), sx() + 34, y + 7, INK, false);
            if (selected.contains(id)) {
                graphics.drawString(font, "+", sx() + sw() - 23, y + 7, GREEN, false);
            }
        }
        // The 54 matches the cap enforced in mouseClicked.
        graphics.drawCenteredString(font, selected.size() + " / 54",
            sx() + sw() / 2, top() + 205, MUTED);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Hit-test in the phone's own coordinate space, which is laid out for GUI scale 2
        double factor = minecraft.getWindow().getGuiScale() / 2.0;
        // At GUI scale 3 the factor is 1.5, so x = 100 becomes 150.
        double scaledX = x * factor;
        double scaledY = y * factor;
        if (button == 0 && scaledX >= sx() + 8 && scaledX < sx() + sw() - 8
                && scaledY >= top() + 58 && scaledY < top() + 58 + 23 * 5) {
            // For example, scaledY = top() + 58 + 50 gives row 2.
            int row = (int) ((scaledY - top() - 58) / 23);
            if (page * 5 + row < matches.size()) {
                String id = BuiltInRegistries.ITEM.getKey(matches.get(page * 5 + row)).toString();
                // remove returns true for an id that is already selected, so that click deselects
                // it. Otherwise the id is added only below 54, and at the cap the click is
                // consumed without any change.
                if (!selected.remove(id) && selected.size() < 54)
                    selected.add(id);
                return true;
            }
        }
        // Clicks outside the rows or past the last match go on to the widgets.
        return super.mouseClicked(x, y, button);
    }
    @Override
    public void onClose() {
        // Closing returns to the automation screen with the current data instead of leaving the
        // GUI.
        minecraft.setScreen(new AutomationScreen(parent));
    }
}
