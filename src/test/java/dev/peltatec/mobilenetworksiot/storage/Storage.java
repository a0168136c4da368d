package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.CrafterScreen;
import dev.peltatec.mobilenetworksiot.client.CraftingTemplates;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The storage tests' world: a hub with cable and chests, and what the hub screen shows. */
final class Storage {
    static final BlockPos HUB = new BlockPos(0, 65, 0);

    private Storage() {}

    /** A hub at HUB with cable along x from 1 to length; gives the hub's position. */
    static BlockPos hub(ServerPlayer p, int length) {
        TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), HUB.below());
        for (int x = 1; x <= length; x++) TestHost.place(p, IoTAddon.CABLE_ITEM.get(), new BlockPos(x, 64, 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setPos(0.5, 65, 3.5);
        return HUB;
    }

    /** A single chest at pos holding the stacks; gives its inventory. */
    static Container chest(BlockPos pos, ItemStack... stacks) {
        TestHost.level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        var chest = (Container) TestHost.level.getBlockEntity(pos);
        for (int i = 0; i < stacks.length; i++) chest.setItem(i, stacks[i]);
        return chest;
    }

    /** The owner places an exporter or importer against the chest's face; gives the port's position. */
    static BlockPos port(ServerPlayer p, ItemLike item, BlockPos chest, Direction face) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(chest), face, chest, false)));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return chest.relative(face);
    }

    /** The owner right-clicks pos holding the item. */
    static void use(ServerPlayer p, ItemStack held, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        TestHost.use(p, pos);
    }

    /** The owner right-clicks the air holding the item. */
    static void use(ServerPlayer p, ItemStack held) {
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        held.use(TestHost.level, p, InteractionHand.MAIN_HAND);
    }

    /** Game ticks, server then client: the open screen polls and the replies reach it. */
    static void ticks(int n) { for (int i = 0; i < n; i++) { TestHost.tick(1); Minecraft.getInstance().tick(); } }

    /** The hub screen's stock grid as drawn: "item id count" per cell, in order ("*" marks craftable). */
    static List<String> shown(StorageHubScreen screen) {
        var cells = new ArrayList<String>();
        var mc = Minecraft.getInstance();
        // A stock cell draws its item, the item's decorations, then its count; menu slots draw the item only.
        screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            String item;
            @Override public void renderItem(ItemStack stack, int x, int y) { item = null; }
            @Override public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) { item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); }
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                if (item != null) cells.add(item + " " + text);
                item = null;
                return 0;
            }
        }, 0, 0, 0);
        return cells;
    }

    /** Center of the stock cell at index on the hub screen. */
    static double[] cell(StorageHubScreen screen, int index) {
        return new double[] {screen.stockX() + index % StorageHubScreen.COLUMNS * StorageHubScreen.CELL + 9, screen.stockY() + index / StorageHubScreen.COLUMNS * StorageHubScreen.CELL + 9};
    }

    static final RecipeHolder<CraftingRecipe> DIRT = new RecipeHolder<>(ResourceLocation.parse("test:dirt"), new ShapelessRecipe("", CraftingBookCategory.MISC,
            new ItemStack(Items.DIRT, 2), NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.SAND), Ingredient.of(Items.GRAVEL))));
    static final RecipeHolder<CraftingRecipe> BRICK = new RecipeHolder<>(ResourceLocation.parse("test:brick"), new ShapelessRecipe("", CraftingBookCategory.MISC,
            new ItemStack(Items.BRICK), NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIRT), Ingredient.of(Items.DIRT))));

    /** A hub (cable to x 2) with a chest of sand and gravel and a crafter on its cable, whose two pages the owner fills from the crafter's screen. */
    static void crafterWithTwoPages() {
        var player = TestHost.player;
        TestHost.server.getRecipeManager().add(DIRT); TestHost.server.getRecipeManager().add(BRICK);
        Storage.hub(player, 2);
        Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.SAND, 4), new ItemStack(Items.GRAVEL, 4));
        TestHost.place(player, IoTAddon.CRAFTER_ITEM.get(), new BlockPos(2, 64, -1));
        player.getInventory().setItem(9, new ItemStack(Items.SAND));
        player.getInventory().setItem(10, new ItemStack(Items.GRAVEL));
        player.setPos(1.5, 65, 3.5);
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), new BlockPos(2, 65, -1));
        var screen = (CrafterScreen) Minecraft.getInstance().screen;
        var menu = screen.getMenu();
        // Page 1: ghost slots from the carried sand and gravel, then save.
        click(screen, 0); click(screen, 36); click(screen, 0);
        click(screen, 1); click(screen, 37); click(screen, 1);
        assertEquals(new ItemStack(Items.DIRT, 2).toString(), menu.slots.get(45).getItem().toString());
        button(screen, "iot.save").onPress();
        // Page 2: chosen in the page column, filled by a recipe transfer (JEI/EMI), then saved.
        var page = menu.slots.get(47);
        screen.mouseClicked(screen.getGuiLeft() + page.x + 8, screen.getGuiTop() + page.y + 8, 0);
        assertEquals(1, menu.page.get());
        CraftingTemplates.send(menu, BRICK, player, CraftingTemplates.grid(BRICK, player, List.of()).orElseThrow());
        assertEquals(new ItemStack(Items.BRICK).toString(), menu.slots.get(45).getItem().toString());
        button(screen, "iot.save").onPress();
        assertEquals(List.of(Items.DIRT, Items.BRICK), List.of(menu.slots.get(46).getItem().getItem(), menu.slots.get(47).getItem().getItem()));
        screen.onClose();
    }

    private static void click(CrafterScreen screen, int slot) {
        var s = screen.getMenu().slots.get(slot);
        screen.mouseClicked(screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, 0);
    }

    private static Button button(CrafterScreen screen, String key) {
        return screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(key)).map(w -> (Button) w).findFirst().orElseThrow();
    }
}
