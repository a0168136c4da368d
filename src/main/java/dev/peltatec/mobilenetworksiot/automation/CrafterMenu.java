/*
 * Server-side editor for a crafter device's saved recipe patterns. It presents the player
 * inventory, a 3x3 ghost template with a result preview, and a 20-entry catalog of saved results.
 * Patterns live in the device record's machine tag under "recipes", one compound per page holding
 * the page, an equivalents flag, a recipe id and nine item tags. load() rebuilds both containers
 * from that list and preview() recomputes the result, while clicks, menu buttons and importPattern
 * edit the template and then save or delete the current page's entry. Page and equivalents reach
 * the client through data slots, and since record() is null on the client, loading and previewing
 * happen only on the server.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

@DiagnosticsInstrumented
public final class CrafterMenu extends AbstractContainerMenu {

    public final UUID device;
    /**
     * Current page, 0 to 19; the page buttons change it and then reload the template for the new
     * page.
     */
    public final DataSlot page = DataSlot.standalone();
    /**
     * 1 when the current pattern accepts equivalent items, 0 otherwise; stored as a boolean when
     * the page is saved.
     */
    public final DataSlot equivalents = DataSlot.standalone();
    private final Player player;
    // Slots 0-8 hold the 3x3 pattern, slot 9 the previewed result
    private final SimpleContainer template = new SimpleContainer(10);
    // One result per saved page, shown on both sides of the screen
    private final SimpleContainer catalog = new SimpleContainer(20);
    /**
     * Recipe id to try first when matching the template; manual edits clear it so the first
     * matching recipe is used instead.
     */
    private ResourceLocation preferredRecipe;

    public CrafterMenu(int id, Inventory inv, CompoundTag initial) {
        super(IoTAddon.CRAFTER_MENU.get(), id);
        device = initial.getUUID("id");
        player = inv.player;
        // Slot indices follow adding order: 0-26 main inventory, 27-35 hotbar, 36-44 pattern, 45
        // result, 46-65 catalog; clicked() relies on this numbering.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, 9 + row * 9 + col, 41 + col * 18, 167 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 41 + col * 18, 225));
        // Pattern slot i sits at column i % 3 and row i / 3, so slot 4 is the centre at (66, 54),
        // level with the result slot at (158, 54).
        for (int i = 0; i < 10; i++)
            addSlot(new Slot(template, i, i == 9 ? 158 : 48 + i % 3 * 18, i == 9 ? 54 : 36 + i / 3 * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        for (int i = 0; i < 20; i++) {
            // Catalog entries 0-9 run down the left edge and 10-19 down the right, 20 pixels
            // apart, so entry 13 sits at (222, 92).
            addSlot(new Slot(catalog, i, i < 10 ? 4 : 222, 32 + i % 10 * 20) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }
        addDataSlot(page);
        addDataSlot(equivalents);
        load();
    }

    private DeviceRecord record() {
        // Null on the client, which makes loading, previewing, saving and the device checks in
        // stillValid server-only.
        return player instanceof ServerPlayer p ? DeviceStore.get(p.getServer()).find(device) : null;
    }

    private void load() {
        DeviceRecord d = record();
        if (d == null) return;
        // Each load resets the template, preferred recipe and equivalents first, so a page with no
        // saved entry shows an empty grid.
        template.clearContent();
        preferredRecipe = null;
        equivalents.set(0);
        ListTag list = d.machine.getList("recipes", Tag.TAG_COMPOUND);
        catalog.clearContent();
        for (var tag : list) {
            CompoundTag pattern = (CompoundTag) tag;
            int savedPage = pattern.getInt("page");
            // A catalog entry needs a page in range and exactly nine stored items; its result is
            // recomputed from the recipes currently registered, so it turns empty if nothing
            // matches any more.
            if (savedPage >= 0 && savedPage < 20) {
                ListTag saved = pattern.getList("pattern", Tag.TAG_COMPOUND);
                if (saved.size() == 9 && player instanceof ServerPlayer server) {
                    List<ItemStack> items = saved.stream()
                            .map(t -> ItemStack.parseOptional(player.registryAccess(), (CompoundTag) t)).toList();
                    CraftingInput input = CraftingInput.of(3, 3, items);
                    var recipe = recipe(server, input, ResourceLocation.tryParse(pattern.getString("recipe")));
                    catalog.setItem(savedPage, recipe.map(r -> r.value().assemble(input, player.registryAccess()))
                            .orElse(ItemStack.EMPTY));
                }
            }
            // Only entries for the current page fill the template and restore their preferred
            // recipe and equivalents flag.
            if (pattern.getInt("page") != page.get()) continue;
            preferredRecipe = ResourceLocation.tryParse(pattern.getString("recipe"));
            equivalents.set(pattern.getBoolean("equivalents") ? 1 : 0);
            ListTag items = pattern.getList("pattern", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(9, items.size()); i++) template.setItem(i,
                    ItemStack.parseOptional(player.registryAccess(), items.getCompound(i)));
        }
        preview();
        broadcastChanges();
    }

    private CraftingInput input() {
        return CraftingInput.of(3, 3, IntStream.range(0, 9).mapToObj(template::getItem).toList());
    }

    private void preview() {
        if (player instanceof ServerPlayer p) {
            // The result slot is recomputed from the live grid each time, preferring the stored
            // recipe id when it still fits.
            var match = recipe(p, input(), preferredRecipe);
            template.setItem(9, match.map(r -> r.value().assemble(input(), p.registryAccess())).orElse(ItemStack.EMPTY));
        }
    }

    // Uses the preferred recipe when it still matches, otherwise the first matching crafting recipe
    private static Optional<RecipeHolder<CraftingRecipe>> recipe(
            ServerPlayer player, CraftingInput input, ResourceLocation preferred
    ) {
        // A missing or non-crafting preferred id, or one that no longer matches the grid, falls
        // through to the general lookup.
        if (preferred != null) {
            var recipe = player.getServer().getRecipeManager().byKey(preferred);
            if (recipe.isPresent() && recipe.get().value() instanceof CraftingRecipe crafting && crafting.matches(input, player.level()))
                return Optional.of(new RecipeHolder<>(preferred, crafting));
        }
        return player.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, player.level());
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        if (!stillValid(player)) return;
        // Template slots act as ghost slots: copy one of the carried item or clear on right click
        if (index >= 36 && index < 46) {
            // The result slot cannot be edited, and only plain clicks edit the pattern;
            // shift-clicks, drags and other click types on these slots do nothing.
            if (index == 45 || type != ClickType.PICKUP) return;
            // Manual edits drop the preferred recipe so the preview takes the first match for the
            // new grid.
            preferredRecipe = null;
            // Right click, or a click with nothing carried, clears the slot; otherwise one item of
            // the carried stack is copied and the carried stack itself is left unchanged.
            template.setItem(index - 36, button == 1 || getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            preview();
            broadcastChanges();
            return;
        }
        super.clicked(index, button, type, player);
    }

    // Buttons: 0 save, 1/2 previous/next page, 3 delete, 4 toggle equivalents, 100-119 select page
    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (!stillValid(player) || !(player instanceof ServerPlayer p)) return false;
        if (button >= 100 && button < 120) {
            page.set(button - 100);
            load();
            return true;
        }
        if (button == 4) {
            // Toggling only changes the synced value; it reaches the device record when the page
            // is next saved.
            equivalents.set(1 - equivalents.get());
            broadcastChanges();
            return true;
        }
        if (button == 1 || button == 2) {
            // Paging stops at the ends: previous on page 0 gives clamp(-1, 0, 19) = 0, next on
            // page 19 stays at 19.
            page.set(Math.clamp(page.get() + (button == 1 ? -1 : 1), 0, 19));
            load();
            return true;
        }
        DeviceRecord d = record();
        if (d == null || (button != 0 && button != 3)) return false;
        ListTag patterns = d.machine.getList("recipes", Tag.TAG_COMPOUND);
        var match = recipe(p, input(), preferredRecipe);
        // Saving needs a matching recipe and a non-empty preview; deleting has no such
        // requirement.
        if (button == 0 && (match.isEmpty() || template.getItem(9).isEmpty())) return false;
        // Save and delete both first drop every entry for this page, so a save replaces the page's
        // entry rather than adding a second one.
        patterns.removeIf(tag -> ((CompoundTag) tag).getInt("page") == page.get());
        if (button == 0) {
            CompoundTag row = new CompoundTag();
            row.putInt("page", page.get());
            row.putBoolean("equivalents", equivalents.get() == 1);
            row.putString("recipe", match.get().id().toString());
            ListTag pattern = new ListTag();
            // Empty slots are stored as empty compounds so the list always has nine entries, which
            // load() requires before it shows a catalog result.
            for (int i = 0; i < 9; i++) pattern.add(template.getItem(i).isEmpty()
                    ? new CompoundTag() : template.getItem(i).save(p.registryAccess()));
            row.put("pattern", pattern);
            patterns.add(row);
        }
        d.machine.put("recipes", patterns);
        // Marking the store dirty lets the change be persisted; the reload then refreshes both the
        // catalog and the template.
        DeviceStore.get(p.getServer()).setDirty();
        load();
        return true;
    }

    public boolean importPattern(ServerPlayer p, CompoundTag request) {
        // The request must name this open menu's id and its current page, so one built for another
        // menu or page is refused without changes.
        if (!stillValid(p) || p.containerMenu != this || request.getInt("menu") != containerId
                || request.getInt("page") != page.get()) return false;
        ListTag raw = request.getList("pattern", Tag.TAG_COMPOUND);
        if (raw.size() != 9) return false;
        List<ItemStack> items = new ArrayList<>();
        for (Tag value : raw) {
            ItemStack stack = ItemStack.parseOptional(p.registryAccess(), (CompoundTag) value);
            // Counts are cut to one, matching the single-item ghost slots filled by clicks.
            items.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
        ResourceLocation id = ResourceLocation.tryParse(request.getString("recipe"));
        if (id == null) return false;
        Optional<RecipeHolder<?>> registered = p.getServer().getRecipeManager().byKey(id);
        CraftingInput input = CraftingInput.of(3, 3, items);
        // The named recipe must exist, be a crafting recipe, match the grid and produce an item;
        // only then is the template replaced.
        if (registered.isEmpty() || !(registered.get().value() instanceof CraftingRecipe crafting)
                || !crafting.matches(input, p.level()) || crafting.assemble(input, p.registryAccess()).isEmpty()) return false;
        for (int i = 0; i < 9; i++) template.setItem(i, items.get(i));
        // The imported id becomes the preferred recipe, so a later save keeps it even when another
        // recipe also matches.
        preferredRecipe = id;
        preview();
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client the menu always stays valid; on the server it closes once the device is
        // gone, belongs to another player, or can no longer be configured by this player.
        if (!(player instanceof ServerPlayer p)) return true;
        DeviceRecord d = record();
        return d != null && d.owner.equals(p.getUUID()) && IoTNetwork.canConfigure(p, d, IoTNetwork.level(p, d));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int i) {
        // Shift-click moving is disabled, so no stack moves between the inventory and the template
        // or catalog.
        return ItemStack.EMPTY;
    }
}
