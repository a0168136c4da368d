/*
 * Tests the two ways to open the hub's storage without a screwdriver: a storage terminal on its
 * cable, and the storage tablet. Each case waits for the screen's stock to show, then checks that
 * the server keeps a StorageMenu open. The session must close again, with containerMenu falling
 * back to the inventory menu, once the player walks out of the terminal's reach or puts the tablet
 * away. A tablet used with no network coverage is refused instead.
 */
package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageAccessTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J22: a terminal on the hub's cable opens its storage for a player without a phone, and the session lasts.
    @Test
    void aTerminalOnTheCableOpensTheStorageWithoutAPhone() {
        var player = TestHost.start(world);
        TestHost.client();
        TestHost.coverage(player);
        player.getInventory().setItem(35, ItemStack.EMPTY);
        Storage.hub(player, 2);
        Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.DIRT, 3));
        TestHost.place(player, IoTAddon.STORAGE_TERMINAL_ITEM.get(), new BlockPos(2, 64, -1));
        // The terminal was placed against (2,64,-1), so it stands at (2,65,-1) and is used with an
        // empty hand.
        Storage.use(player, ItemStack.EMPTY, new BlockPos(2, 65, -1));
        var screen = (StorageHubScreen) Minecraft.getInstance().screen;
        // Twenty ticks give the open screen time to poll and receive the stock.
        Storage.ticks(20);
        assertEquals(List.of("minecraft:dirt 3"), Storage.shown(screen));
        assertInstanceOf(StorageMenu.class, player.containerMenu);
        player.setPos(2.5, 65, 12.5); // out of the terminal's reach
        Storage.ticks(1);
        // The server has closed the StorageMenu, and the player is back on their own inventory
        // menu.
        assertEquals(player.inventoryMenu, player.containerMenu);
    }

    // J22: the tablet opens the owner's hub in reach of the network; with none it is refused with iot.storage.unavailable.
    @Test
    void theTabletOpensTheReachableHubOrIsRefused() {
        var player = TestHost.start(world);
        TestHost.client();
        Storage.hub(player, 1);
        Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.SAND, 2));
        // Before TestHost.coverage runs, the tablet finds no reachable hub, so no screen opens and
        // the client records the refusal key.
        Storage.use(player, new ItemStack(IoTAddon.STORAGE_TABLET.get()));
        assertNull(Minecraft.getInstance().screen);
        assertEquals("iot.storage.unavailable", IoTClient.error);

        TestHost.coverage(player);
        // After coverage is granted, the same use opens the hub's screen.
        Storage.use(player, new ItemStack(IoTAddon.STORAGE_TABLET.get()));
        var screen = (StorageHubScreen) Minecraft.getInstance().screen;
        Storage.ticks(20);
        assertEquals(List.of("minecraft:sand 2"), Storage.shown(screen));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY); // the tablet put away
        Storage.ticks(1);
        // Putting the tablet away ends the session within one tick.
        assertEquals(player.inventoryMenu, player.containerMenu);
    }
}
