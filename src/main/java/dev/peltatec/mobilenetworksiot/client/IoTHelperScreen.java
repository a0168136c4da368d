/*
 * A phone-styled client screen that lists the addon's registered items seven per page and, once
 * one is picked, shows either a three-step translated guide or the crafting recipes that produce
 * it. initPhone rebuilds every widget from the state fields, and each button callback changes that
 * state and then calls initPhone again. content draws the body that matches the current state each
 * frame. tick advances a counter that rotates through the ingredient alternatives in the recipe
 * preview.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

@DiagnosticsInstrumented
public final class IoTHelperScreen extends PhoneStyleScreen {
    /**
     * Built once in the constructor in the order of the addon's registry entries; page and lesson
     * both index into it.
     */
    private final List<Item> catalog;
    private int page;
    /**
     * -1 selects the catalog list; any other value is the catalog index of the item being shown.
     */
    private int lesson = -1;
    /**
     * Guide step in the range 0 to 2.
     */
    private int step;
    private int recipeIndex;
    private int previewTicks;
    private boolean recipeView;
    /**
     * Recomputed on every initPhone in item view and left unchanged in list view.
     */
    private List<RecipeHolder<CraftingRecipe>> recipes = List.of();

    public IoTHelperScreen() {
        super(Component.literal("IoT Helper"));
        catalog = IoTAddon.ITEMS.getEntries().stream().map(holder -> (Item) holder.get()).toList();
    }

    @Override
    protected void initPhone() {
        // initPhone runs again after every state change, so without this the buttons from earlier
        // layouts would pile up.
        clearWidgets();
        if (lesson >= 0) {
            // Keeps only the crafting recipes whose result is the selected item.
            recipes = minecraft.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream()
                    .filter(r -> r.value().getResultItem(minecraft.level.registryAccess()).is(catalog.get(lesson)))
                    .toList();
            // Clamps the index into range, e.g. 5 with 3 recipes becomes 2; with no recipes it
            // becomes 0, which recipe() never reads because it returns early on an empty list.
            recipeIndex = Math.min(recipeIndex, Math.max(0, recipes.size() - 1));
            button(recipeView ? "iot.helper.instructions" : "iot.helper.recipe", sx() + sw() - 111, top() + 35, 99, 18, () -> {
                recipeView = !recipeView;
                initPhone();
            });
            if (recipeView && recipes.size() > 1) {
                // No rebuild is needed here because the widget set does not depend on recipeIndex;
                // with 2 recipes the index goes 0, 1, 0, and the next frame shows the change.
                button("iot.helper.other_recipe", sx() + 12, bottom() - 73, sw() - 24, 18, () -> recipeIndex = (recipeIndex + 1) % recipes.size());
            }
            button("iot.back", sx() + 12, bottom() - 10, 70, 20, () -> {
                lesson = -1;
                initPhone();
            });
            button("iot.helper.next", sx() + 90, bottom() - 10, sw() - 102, 20, () -> {
                // Cycles the steps 0, 1, 2, 0 and always returns to the guide text.
                step = (step + 1) % 3;
                recipeView = false;
                initPhone();
            });
            // Stops here so the catalog buttons are not added in item view.
            return;
        }
        // Page p shows indices 7p to 7p+6, e.g. page 2 shows 14 to 20, and stops early at the end
        // of the catalog.
        for (int i = 0; i < 7; i++) {
            int index = page * 7 + i;
            if (index >= catalog.size()) {
                break;
            }
            // Each button keeps its own index; picking an item resets the step, the recipe index
            // and the view.
            catalogButton(catalog.get(index), top() + 22 + i * 28, button -> {
                lesson = index;
                step = 0;
                recipeIndex = 0;
                recipeView = false;
                initPhone();
            });
        }
        button("iot.previous", sx() + 12, bottom() - 10, 80, 20, () -> {
            page = Math.max(0, page - 1);
            initPhone();
        }).active = page > 0;
        button("iot.next", sx() + 100, bottom() - 10, sw() - 112, 20, () -> {
            // The last page is (size-1)/7, e.g. 15 items give pages 0 to 2; an empty catalog gives
            // 0 because integer division truncates -1/7 to zero.
            page = Math.min((catalog.size() - 1) / 7, page + 1);
            // Enabled only if items remain past this page, e.g. 14 items on page 1 gives 14 < 14,
            // so the button is off.
            initPhone();
        }).active = (page + 1) * 7 < catalog.size();
    }

    private void catalogButton(Item item, int y, Button.OnPress press) {
        addRenderableWidget(new Button(sx() + 12, y, sw() - 24, 24, item.getDescription(), press, Supplier::get) {
            @Override
            protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                int x = getX();
                boolean focus = isHoveredOrFocused();
                g.fill(x, getY(), x + getWidth(), getY() + getHeight(), focus ? 0xff2b4437 : 0xff1b2b23);
                g.renderOutline(x, getY(), getWidth(), getHeight(), focus ? GREEN : 0xff384f40);
                g.fill(x + 1, getY() + 1, x + 25, getY() + 23, 0xff101b15);
                g.renderItem(new ItemStack(item), x + 5, getY() + 4);
                // Cuts the name to the width minus 48 pixels, which leaves room for the icon box
                // and the arrow.
                g.drawString(font, font.plainSubstrByWidth(getMessage().getString(), getWidth() - 48), x + 31, getY() + 8, INK, false);
                g.drawString(font, "›", x + getWidth() - 12, getY() + 8, focus ? GREEN : MUTED, false);
            }
        });
    }

    @Override
    protected void content(GuiGraphics g, int x, int y, float f) {
        g.flush();
        if (lesson < 0) {
            g.drawString(font, Component.translatable("iot.helper.catalog", catalog.size()), sx() + 12, top() + 4, MUTED, false);
            return;
        }
        Item item = catalog.get(lesson);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        card(g, sx() + 12, top(), sw() - 24, 29);
        g.flush();
        g.renderItem(new ItemStack(item), sx() + 18, top() + 6);
        g.drawWordWrap(font, item.getDescription(), sx() + 42, top() + 6, sw() - 62, INK);
        g.drawString(font, Component.translatable("iot.helper.step", step + 1, 3), sx() + 12, top() + 40, GREEN, false);
        // The card starts 57 pixels below top and ends 50 pixels above bottom.
        card(g, sx() + 12, top() + 57, sw() - 24, bottom() - top() - 107);
        if (recipeView) {
            recipe(g, x, y);
        } else {
            for (int i = 0; i < 3; i++) {
                // Lights segments 0 through step, e.g. step 1 turns the first two green.
                g.fill(sx() + 20 + i * 16, top() + 66, sx() + 32 + i * 16, top() + 68, i <= step ? GREEN : 0xff444c3c);
            }
            // The key is built from the item's registry path and the step, e.g.
            // iot.guide.<path>.1.
            g.drawWordWrap(font, Component.translatable("iot.guide." + id.getPath() + "." + step), sx() + 20, top() + 78, sw() - 40, INK);
        }
        g.drawWordWrap(font, Component.translatable("iot.helper.version", "1.3.0"), sx() + 12, bottom() - 44, sw() - 24, MUTED);
    }

    @Override
    public void tick() {
        super.tick();
        previewTicks++;
    }

    private void slot(GuiGraphics g, ItemStack stack, int x, int y, int mx, int my) {
        g.fill(x, y, x + 21, y + 21, 0xff32483f);
        g.fill(x + 1, y + 1, x + 20, y + 20, 0xff14201a);
        g.renderItem(stack, x + 3, y + 3);
        g.renderItemDecorations(font, stack, x + 3, y + 3);
        // A tooltip is shown only while the mouse is inside a non-empty 21-pixel slot.
        if (!stack.isEmpty() && mx >= x && mx < x + 21 && my >= y && my < y + 21) {
            g.renderTooltip(font, stack, mx, my);
        }
    }

    private void recipe(GuiGraphics g, int mx, int my) {
        if (recipes.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("iot.helper.no_recipe"), sx() + 12, top() + 80, sw() - 24, MUTED);
            return;
        }
        CraftingRecipe value = recipes.get(recipeIndex).value();
        NonNullList<Ingredient> ingredients = value.getIngredients();
        // Recipes that are not shaped are laid out three ingredients per row.
        int width = value instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int x = sx() + 26, y = top() + 91;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Flattens the shaped grid, e.g. width 2 puts row 1, column 0 at index 2; columns
                // at or beyond the width stay empty.
                int index = row * width + col;
                boolean used = col < width && index < ingredients.size();
                ItemStack[] choices = used ? ingredients.get(index).getItems() : new ItemStack[0];
                // Cycle through an ingredient's alternatives every 20 ticks.
                ItemStack stack = choices.length == 0 ? ItemStack.EMPTY : choices[(previewTicks / 20) % choices.length];
                slot(g, stack, x + col * 23, y + row * 23, mx, my);
            }
        }
        g.drawString(font, "→", x + 97, y + 28, GREEN, false);
        slot(g, value.getResultItem(minecraft.level.registryAccess()), x + 135, y + 23, mx, my);
        // Shown one-based, e.g. "2 of 3".
        g.drawString(font, Component.translatable("iot.helper.recipe_count", recipeIndex + 1, recipes.size()), sx() + 12, top() + 65, MUTED, false);
    }

    /**
     * Closing goes back to the phone screen rather than leaving the screen stack.
     */
    @Override public void onClose() { minecraft.setScreen(new PhoneScreen()); }
}
