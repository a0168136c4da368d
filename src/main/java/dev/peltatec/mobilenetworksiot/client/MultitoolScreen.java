/*
 * Edits the smart multitool's settings through two views that share this screen's fields: a main
 * view with the energy bar, three speed buttons and the vein toggle, and a filter view with
 * whitelist and blacklist tabs, a search box and a 9 by 7 grid of blocks. initPhone rebuilds the
 * widgets for whichever view `filters` selects, and refreshMatches recomputes the searched, sorted
 * block list that content and the mouse handlers index as row * 9 + cell. Every change calls save,
 * which sends the whole current state as one "toolSettings" request.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

@DiagnosticsInstrumented
public final class MultitoolScreen extends PhoneStyleScreen {
    /**
     * Selected speed index, 0 to 2 from the speed buttons; it is shown as mode + 1 and saved under
     * "speed".
     */
    private int mode;

    /**
     * First visible grid row in the filter view, in rows of nine blocks; reset to 0 whenever the
     * tab, query or view changes.
     */
    private int row;

    private boolean veins;

    /**
     * True shows the filter view; onClose then returns to the main view instead of closing.
     */
    private boolean filters;

    private boolean blacklist;

    private String query = "";

    /**
     * Insertion-ordered sets, so saved lists keep the order in which ids were added.
     */
    private final Set<String> allowed = new LinkedHashSet<>();

    private final Set<String> denied = new LinkedHashSet<>();

    private List<Block> matches = List.of();

    public MultitoolScreen(ItemStack tool) {
        super(Component.translatable("item.mobilenetworksiot.smart_multitool"));
        this.mode = SmartMultitool.mode(tool);
        this.veins = SmartMultitool.settings(tool).getBoolean("veins");
        this.allowed.addAll(SmartMultitool.whitelist(tool));
        this.denied.addAll(SmartMultitool.blacklist(tool));
        // Both ore tags are dropped from the editable whitelist, so the next save sends the list
        // without them.
        this.allowed.remove("#c:ores");
        this.allowed.remove("#mobilenetworksiot:ores");
    }

    @Override
    protected void initPhone() {
        // initPhone runs again after every button press, so the old widgets must be cleared first
        // or they would pile up.
        this.clearWidgets();
        if (!this.filters) {
            for (int i = 0; i < 3; i++) {
                final int speed = i;
                // Three equal columns across sw() - 16; if sw() were 260, each is 81 wide at x
                // offsets 8, 89 and 170.
                Button b = this.button("iot.tool.speed." + i, this.sx() + 8 + i * (this.sw() - 16) / 3, this.top() + 49, (this.sw() - 16) / 3, 22, () -> {
                    this.mode = speed;
                    this.save();
                    this.initPhone();
                });
                // The speed already in use is disabled, leaving the other two clickable.
                b.active = this.mode != speed;
            }
            this.button(this.veins ? "iot.tool.veins_on" : "iot.tool.veins_off", this.sx() + 8, this.top() + 85, 118, 22, () -> {
                this.veins = !this.veins;
                this.save();
                this.initPhone();
            });
            this.button("iot.tool.allowed_blocks", this.sx() + 134, this.top() + 85, 118, 22, () -> {
                this.filters = true;
                this.row = 0;
                this.refreshMatches();
                this.initPhone();
            });
        } else {
            this.button("iot.tool.whitelist", this.sx() + 8, this.top() + 9, 118, 20, () -> {
                this.blacklist = false;
                this.row = 0;
                this.initPhone();
            });
            this.button("iot.tool.blacklist", this.sx() + 134, this.top() + 9, 118, 20, () -> {
                this.blacklist = true;
                this.row = 0;
                this.initPhone();
            });
            EditBox search = this.addRenderableWidget(this.field(this.sx() + 10, this.top() + 41, this.sw() - 24, 18, Component.translatable("iot.tool.search_blocks")));
            search.setHint(Component.translatable("iot.tool.search_blocks"));
            search.setMaxLength(64);
            // The query is restored before the responder is attached, so rebuilding the view does
            // not fire a refresh or reset the row.
            search.setValue(this.query);
            search.setResponder(v -> {
                this.query = v;
                this.row = 0;
                this.refreshMatches();
            });
            // Re-sorting here also covers the tab buttons, whose rebuild changes which list is
            // sorted to the front.
            this.refreshMatches();
        }

        // Done and Back both go through onClose, which decides whether to leave the filter view or
        // the screen.
        this.button(this.filters ? "iot.back" : "gui.done", this.sx() + 8, this.bottom() + 7, this.sw() - 16, 19, this::onClose);
    }

    private void refreshMatches() {
        String q = this.query.toLowerCase(Locale.ROOT).trim();
        ArrayList<Block> result = new ArrayList<>();

        for (Block block : BuiltInRegistries.BLOCK) {
            // Blocks without an item form are skipped because each cell draws an item stack; the
            // query may match the registry id or the lowercased display name.
            if (block.asItem() != Items.AIR && (q.isEmpty() || BuiltInRegistries.BLOCK.getKey(block).toString().contains(q) || block.getName().getString().toLowerCase(Locale.ROOT).contains(q))) {
                result.add(block);
            }
        }

        // Blocks already in the active list come first, then alphabetical by id.
        result.sort(Comparator.<Block, Boolean>comparing(b -> !(this.blacklist ? this.denied : this.allowed).contains(BuiltInRegistries.BLOCK.getKey(b).toString())).thenComparing(b -> BuiltInRegistries.BLOCK.getKey(b).toString()));
        // The sort key is a negated membership flag, and false orders before true, which is what
        // puts listed blocks first.
        this.matches = List.copyOf(result);
    }

    private void save() {
        CompoundTag data = new CompoundTag();
        // The full state is rebuilt and sent each time rather than only the field that changed.
        data.putInt("speed", this.mode);
        data.putBoolean("veins", this.veins);
        ListTag white = new ListTag();
        this.allowed.forEach(id -> white.add(StringTag.valueOf(id)));
        ListTag black = new ListTag();
        this.denied.forEach(id -> black.add(StringTag.valueOf(id)));
        data.put("whitelist", white);
        data.put("blacklist", black);
        IoTNetwork.request("toolSettings", new UUID(0L, 0L), data);
    }

    private int gridX() {
        // Nine 26-pixel columns make the grid 234 wide, centred in the screen; with sw() at 260 it
        // starts 13 pixels in.
        return this.sx() + (this.sw() - 234) / 2;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float f) {
        if (!this.filters) {
            // Energy is read from the item currently in the main hand, not from the stack passed
            // to the constructor.
            int energy = SmartMultitool.battery(this.minecraft.player.getMainHandItem());
            g.drawString(this.font, Component.translatable("iot.tool.energy", energy, this.mode + 1), this.sx() + 8, this.top() + 10, GREEN, false);
            g.fill(this.sx() + 8, this.top() + 28, this.sx() + this.sw() - 8, this.top() + 38, -14670305);
            // Fill width is energy / CAPACITY of sw() - 16, so a tool at half capacity fills half
            // the track.
            g.fill(this.sx() + 8, this.top() + 28, this.sx() + 8 + (this.sw() - 16) * energy / SmartMultitool.CAPACITY, this.top() + 38, GREEN);
            int w = (this.sw() - 16) / 3;
            g.renderOutline(this.sx() + 8 + this.mode * w, this.top() + 49, w, 22, GREEN);
            g.drawString(this.font, Component.translatable("iot.tool.base_ores"), this.sx() + 8, this.top() + 126, MUTED, false);
            g.drawString(this.font, Component.translatable("iot.tool.list_counts", this.allowed.size(), this.denied.size()), this.sx() + 8, this.top() + 143, MUTED, false);
        } else {
            g.renderOutline(this.sx() + (this.blacklist ? 134 : 8), this.top() + 9, 118, 20, this.blacklist ? -1077373 : GREEN);
            // Ceiling division by nine: 10 matches need 2 rows, 9 need 1.
            int totalRows = (this.matches.size() + 8) / 9;
            // Seven rows of 24 pixels are visible, so the scrollbar only appears past 63 blocks.
            if (totalRows > 7) {
                int bar = this.sx() + this.sw() - 8;
                // 1176 is 168 * 7, making the thumb 168 * 7 / totalRows tall; 14 rows give an
                // 84-pixel thumb, never below 12.
                int height = Math.max(12, 1176 / totalRows);
                g.fill(bar, this.top() + 73, bar + 3, this.top() + 241, -14670305);
                // The thumb moves over the free track in proportion to row / (totalRows - 7); with
                // 14 rows at row 7 it sits 84 pixels down, at the bottom.
                int thumb = this.top() + 73 + (168 - height) * this.row / (totalRows - 7);
                g.fill(bar, thumb, bar + 3, thumb + height, GREEN);
            }

            // All 63 cells are drawn as cards, including empty ones past the end of the list.
            for (int i = 0; i < 63; i++) {
                int index = this.row * 9 + i;
                int x = this.gridX() + i % 9 * 26;
                int y = this.top() + 73 + i / 9 * 24;
                this.card(g, x, y, 24, 22);
                if (index < this.matches.size()) {
                    Block block = this.matches.get(index);
                    String id = BuiltInRegistries.BLOCK.getKey(block).toString();
                    if ((this.blacklist ? this.denied : this.allowed).contains(id)) {
                        g.renderOutline(x, y, 24, 22, this.blacklist ? -1077373 : GREEN);
                    } else if (SmartMultitool.baseOre(block.defaultBlockState())) {
                        g.fill(x + 2, y + 19, x + 22, y + 20, -10057014);
                    }

                    ItemStack stack = new ItemStack(block.asItem());
                    g.renderItem(stack, x + 4, y + 2);
                    if (mx >= x && mx < x + 24 && my >= y && my < y + 22) {
                        // Status checks the blacklist first, then the whitelist, then base ore, so
                        // a blocked id reads as blocked even if it is also whitelisted.
                        g.renderTooltip(this.font, List.of(stack.getHoverName(), Component.literal(id), Component.translatable(this.denied.contains(id) ? "iot.tool.blocked" : (this.allowed.contains(id) ? "iot.tool.whitelisted" : (SmartMultitool.baseOre(block.defaultBlockState()) ? "iot.tool.base_ores" : "iot.tool.not_allowed")))), Optional.empty(), mx, my);
                    }
                }
            }

            g.drawCenteredString(this.font, Component.translatable("iot.tool.list_counts", this.allowed.size(), this.denied.size()), this.sx() + this.sw() / 2, this.top() + 251, MUTED);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Convert mouse coordinates into the phone's layout space.
        double factor = this.minecraft.getWindow().getGuiScale() / 2.0;
        double mx = x * factor;
        double my = y * factor;
        if (this.filters && button == 0 && mx >= this.gridX() && mx < this.gridX() + 234 && my >= this.top() + 73 && my < this.top() + 241) {
            // Example: at row 2, a click 30 pixels below the grid top and 60 to the right of its
            // edge gives 18 + 9 + 2 = 29.
            int index = this.row * 9 + (int)(my - this.top() - 73.0) / 24 * 9 + (int)(mx - this.gridX()) / 26;
            if (index < this.matches.size()) {
                String id = BuiltInRegistries.BLOCK.getKey(this.matches.get(index)).toString();
                Set<String> target = this.blacklist ? this.denied : this.allowed;
                Set<String> opposite = this.blacklist ? this.allowed : this.denied;
                // A click toggles the id: if it was in the active list it is removed; otherwise it
                // is added only while that list holds fewer than 256 ids, and is taken out of the
                // other list so no id ends up in both here.
                if (!target.remove(id) && target.size() < 256) {
                    opposite.remove(id);
                    target.add(id);
                }

                // The state is sent even when a full list left it unchanged.
                this.save();
            }

            // Every left click inside the grid area is consumed, including clicks on empty cells.
            return true;
        } else {
            return super.mouseClicked(x, y, button);
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (this.filters) {
            // Each wheel notch moves two rows, clamped to 0 through totalRows - 7; 100 matches
            // make 12 rows, so row stops at 5.
            this.row = Math.clamp(this.row - ((int)Math.signum(dy)) * 2, 0, Math.max(0, (this.matches.size() + 8) / 9 - 7));
            return true;
        } else {
            return super.mouseScrolled(x, y, dx, dy);
        }
    }

    @Override
    public void onClose() {
        if (this.filters) {
            // Leaving the filter view keeps the query and both lists, only switching back to the
            // main layout.
            this.filters = false;
            this.initPhone();
        } else {
            this.minecraft.setScreen(null);
        }
    }
}
