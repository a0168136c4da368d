/*
 * Tests the storage hub, whose stock is every chest reached along its cable. One test covers
 * taking from and depositing into the merged stock, another the hub screen's 3x3 crafting grid and
 * its two empty-out buttons. A third covers a connector linked from its own screen, which adds a
 * second cable's chests, and a fourth the hub's item handler capability that hoppers and pipes
 * use. The click helper aims at the centre of a menu slot (slot position plus 8 on each axis). The
 * press helper aims at a fixed x of 90 and at a y offset that selects the grid button.
 */
package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.ConnectorScreen;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageHubTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J21: two chests on the hub's cable are one stock; the screen takes from it and deposits into it.
    @Test
    void chestsOnTheCableAreOneStockToTakeFromAndDepositInto() {
        var player = TestHost.start(world);
        TestHost.client();
        var hub = Storage.hub(player, 2);
        var first = Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.DIRT, 10));
        var second = Storage.chest(new BlockPos(2, 65, -1), new ItemStack(Items.DIRT, 7), new ItemStack(Items.SAND, 3));
        player.getInventory().setItem(9, new ItemStack(Items.GRAVEL, 5));
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), hub);
        var screen = (StorageHubScreen) Minecraft.getInstance().screen;
        Storage.ticks(1);
        // The 10 dirt in the first chest and the 7 in the second merge into one cell of 17; the 3
        // sand form a second cell.
        assertEquals(List.of("minecraft:dirt 17", "minecraft:sand 3"), Storage.shown(screen));

        var dirt = Storage.cell(screen, 0);
        // Clicking the dirt cell with an empty cursor takes all 17 dirt, which fits in one stack.
        screen.mouseClicked(dirt[0], dirt[1], 0);
        assertEquals(17, screen.getMenu().getCarried().getCount());
        // The take drains the dirt from both chests.
        assertTrue(first.isEmpty() && second.countItem(Items.DIRT) == 0);
        // Clears the cursor so that the next click picks up the player's item instead of dropping
        // the dirt.
        screen.getMenu().setCarried(ItemStack.EMPTY);

        // Menu slot 0 holds the 5 gravel put into inventory slot 9.
        var cobble = screen.getMenu().slots.get(0);
        screen.mouseClicked(screen.getGuiLeft() + cobble.x + 8, screen.getGuiTop() + cobble.y + 8, 0);
        Storage.ticks(1); // one stock click per game tick
        // Clicking the stock while holding the gravel deposits it and leaves the cursor empty.
        screen.mouseClicked(dirt[0], dirt[1], 0);
        assertTrue(screen.getMenu().getCarried().isEmpty());
        Storage.ticks(10);
        // Dirt has left the stock, and the deposited gravel now shows beside the sand.
        assertEquals(List.of("minecraft:gravel 5", "minecraft:sand 3"), Storage.shown(screen));
    }

    // J21: the 3x3 grid crafts from the player's items; its buttons send it to the inventory (0) and to storage (1).
    @Test
    void theGridCraftsAndItsButtonsEmptyItIntoInventoryOrStorage() {
        var player = TestHost.start(world);
        TestHost.client();
        // The recipe turns 1 sand and 1 gravel into 2 dirt.
        TestHost.server.getRecipeManager().add(Storage.DIRT);
        var hub = Storage.hub(player, 1);
        var chest = Storage.chest(new BlockPos(1, 65, 1));
        player.getInventory().setItem(9, new ItemStack(Items.SAND, 4));
        player.getInventory().setItem(10, new ItemStack(Items.GRAVEL, 4));
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), hub);
        var screen = (StorageHubScreen) Minecraft.getInstance().screen;
        var menu = screen.getMenu();
        // Each pair of clicks picks up from menu slots 0 and 1 and drops into grid slots 37 and
        // 38; slot 36 is the crafting result.
        click(screen, 0); click(screen, 37); click(screen, 1); click(screen, 38); // sand and gravel into the grid
        InputConstants.setKeyDown(340, true); click(screen, 37); InputConstants.setKeyDown(340, false); // shift-click: sand back
        // The shift-click sends all 4 sand from the grid back to the inventory.
        assertEquals(4, player.getInventory().countItem(Items.SAND));
        assertTrue(menu.slots.get(36).getItem().isEmpty(), "no result without the sand");
        press(screen, 222); // "→": grid to inventory
        // The button returns the 4 gravel to the inventory and leaves the grid slot empty.
        assertEquals(4, player.getInventory().countItem(Items.GRAVEL));
        assertTrue(menu.slots.get(38).getItem().isEmpty());

        click(screen, 0); click(screen, 37); click(screen, 1); click(screen, 38);
        // With sand and gravel back in the grid, the result slot shows the recipe's 2 dirt.
        assertEquals(new ItemStack(Items.DIRT, 2).toString(), menu.slots.get(36).getItem().toString());
        click(screen, 36); click(screen, 2); // take the result, put it down in the inventory
        assertEquals(2, player.getInventory().countItem(Items.DIRT));
        press(screen, 180); // "↑": grid to storage
        // Taking the result used one sand and one gravel, so each grid slot held 4 - 1 = 3 when
        // the button moved them into the chest.
        assertEquals(3, chest.countItem(Items.SAND));
        assertEquals(3, chest.countItem(Items.GRAVEL));
        assertTrue(menu.slots.get(37).getItem().isEmpty() && menu.slots.get(38).getItem().isEmpty());
        assertTrue(menu.slots.get(36).getItem().isEmpty(), "no result left to take from an empty grid");
    }

    // J21: a connector linked from its screen brings its own cable's chests into the hub's storage.
    @Test
    void aLinkedConnectorAddsItsChestsToTheHub() {
        var player = TestHost.start(world);
        TestHost.client();
        TestHost.coverage(player);
        var hub = Storage.hub(player, 1);
        Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.DIRT, 4));
        // The connector at (20,64,0) has its own cable at x 21, with a chest of sand beside it,
        // apart from the hub's cable.
        TestHost.place(player, IoTAddon.CONNECTOR_ITEM.get(), new BlockPos(20, 64, 0));
        TestHost.place(player, IoTAddon.CABLE_ITEM.get(), new BlockPos(21, 64, 0));
        Storage.chest(new BlockPos(21, 65, 1), new ItemStack(Items.SAND, 6));
        // Stands next to the connector so that the screwdriver use opens its screen.
        player.setPos(20.5, 65, 3.5);
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), new BlockPos(20, 65, 0));
        // The hub's device name is looked up through the device id on its block entity; the
        // connector's screen labels its link buttons with that name.
        var name = DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(hub)).deviceId).name;
        var connector = (ConnectorScreen) Minecraft.getInstance().screen;
        // Pressing that button links the connector to the hub.
        connector.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(name)).map(w -> (Button) w).findFirst().orElseThrow().onPress();

        // Back beside the hub, whose screen now lists the chests from both cables.
        player.setPos(0.5, 65, 3.5);
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), hub);
        var screen = (StorageHubScreen) Minecraft.getInstance().screen;
        Storage.ticks(1);
        assertEquals(List.of("minecraft:dirt 4", "minecraft:sand 6"), Storage.shown(screen));
    }

    // J21: the hub's item handler (what a hopper or pipe sees) is the network's chests as one list of slots.
    @Test
    void theHubsItemHandlerReachesEveryChestOnItsCable() {
        var player = TestHost.start(world);
        // This test uses no client, because it reaches the hub only through its capability.
        var hub = Storage.hub(player, 2);
        var first = Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.DIRT, 64));
        var second = Storage.chest(new BlockPos(2, 65, -1));
        // A null side asks for the block's item handler without naming a face.
        IItemHandler handler = TestHost.level.getCapability(Capabilities.ItemHandler.BLOCK, hub, null);
        // Two chests of 27 slots each, joined into one list of 54 slots.
        assertEquals(54, handler.getSlots());
        // Slot 0 is the first chest's first slot, so extracting 64 empties it.
        assertEquals(64, handler.extractItem(0, 64, false).getCount());
        assertTrue(first.isEmpty());
        // Slot 27 is the first slot of the second chest: indices carry on from one chest to the
        // next.
        assertTrue(handler.insertItem(27, new ItemStack(Items.SAND, 5), false).isEmpty());
        assertEquals(5, second.countItem(Items.SAND));
        // Slot 54 lies past the last slot, so the insert takes nothing and returns the 2 gravel
        // unchanged.
        assertEquals(new ItemStack(Items.GRAVEL, 2).toString(), handler.insertItem(54, new ItemStack(Items.GRAVEL, 2), false).toString());
    }

    private static void click(StorageHubScreen screen, int slot) {
        var s = screen.getMenu().slots.get(slot);
        screen.mouseClicked(screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, 0);
    }

    /**
     * Left-clicks at a fixed x of 90 inside the screen and at 8 below the button's top edge, given
     * as top.
     */
    private static void press(StorageHubScreen screen, int top) { screen.mouseClicked(screen.getGuiLeft() + 90, screen.getGuiTop() + top + 8, 0); }
}
