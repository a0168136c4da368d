package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.TestHost;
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
        Storage.clientTicks(1);
        assertEquals(List.of("minecraft:dirt 17", "minecraft:sand 3"), Storage.shown(screen));

        var dirt = Storage.cell(screen, 0);
        screen.mouseClicked(dirt[0], dirt[1], 0);
        assertEquals(17, screen.getMenu().getCarried().getCount());
        assertTrue(first.isEmpty() && second.countItem(Items.DIRT) == 0);
        screen.getMenu().setCarried(ItemStack.EMPTY);

        var cobble = screen.getMenu().slots.get(0);
        screen.mouseClicked(screen.getGuiLeft() + cobble.x + 8, screen.getGuiTop() + cobble.y + 8, 0);
        screen.mouseClicked(dirt[0], dirt[1], 0);
        assertTrue(screen.getMenu().getCarried().isEmpty());
        Storage.clientTicks(10);
        assertEquals(List.of("minecraft:gravel 5", "minecraft:sand 3"), Storage.shown(screen));
    }
}
