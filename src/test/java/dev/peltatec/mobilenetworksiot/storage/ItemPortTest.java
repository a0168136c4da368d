/*
 * Tests the exporter and importer ports on a storage hub's cable, setting them up from the screen
 * a screwdriver opens. Each test starts a server on its temporary world directory, attaches a
 * client, and builds the hub, chests and ports with the Storage helpers. It then sets a port's
 * ghost filter through jeiGhost and its amount through the amount helper, runs game ticks, and
 * checks chest counts. TestHost.stop runs after every test so that each test starts a fresh host.
 */
package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.ItemPortScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemPortTest {
    /**
     * JUnit supplies a fresh temporary directory per test, and TestHost.start uses it as the world
     * folder.
     */
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J23: an exporter keeps the amount its ghost filter asks for in its chest; an importer moves what its filter names into storage.
    @Test
    void theExporterKeepsItsAmountAndTheImporterMovesWhatItsFilterNames() {
        var player = TestHost.start(world);
        TestHost.client();
        Storage.hub(player, 3);
        var storage = Storage.chest(new BlockPos(1, 65, 1), new ItemStack(Items.DIRT, 30));
        var exported = Storage.chest(new BlockPos(3, 65, -2), new ItemStack(Items.DIRT, 2));
        var exporter = Storage.port(player, IoTAddon.EXPORTER_ITEM.get(), new BlockPos(3, 65, -2), Direction.SOUTH);
        var imported = Storage.chest(new BlockPos(2, 65, 2), new ItemStack(Items.GRAVEL, 5), new ItemStack(Items.SAND, 3));
        var importer = Storage.port(player, IoTAddon.IMPORTER_ITEM.get(), new BlockPos(2, 65, 2), Direction.NORTH);
        // Moves the player beside both ports before the screwdriver clicks: port returns
        // chest.relative(face), so the exporter is at (3,65,-1) and the importer at (2,65,1).
        player.setPos(3.5, 65, 2.5);
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), exporter);
        // The screwdriver use opens the port's screen on the client; the cast throws if another
        // screen, or none, opened.
        var screen = (ItemPortScreen) Minecraft.getInstance().screen;
        // Puts dirt into filter slot 0 as a JEI ghost drag would, without spending a real item.
        screen.jeiGhost(0, new ItemStack(Items.DIRT));
        amount(screen, "12");
        // Closes the exporter's screen so that the importer's screen can open next.
        screen.onClose();
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), importer);
        ((ItemPortScreen) Minecraft.getInstance().screen).jeiGhost(4, new ItemStack(Items.GRAVEL));
        // Forty ticks give both ports time to move items.
        Storage.ticks(40);
        // The exporter keeps 12 of the 32 dirt in its chest: it starts with 2 and takes 10 from
        // storage, leaving 30 - 10 = 20 there.
        assertEquals(12, exported.countItem(Items.DIRT));
        assertEquals(20, storage.countItem(Items.DIRT));
        // Only the named gravel leaves the imported chest; the 3 sand stay.
        assertEquals(List.of(0, 3), List.of(imported.countItem(Items.GRAVEL), imported.countItem(Items.SAND)));
        assertEquals(List.of(5, 0), List.of(storage.countItem(Items.GRAVEL), storage.countItem(Items.SAND)));
    }

    // J23, J24: an exporter whose item storage lacks asks the crafter for it, then exports what was crafted.
    @Test
    void theExporterAsksTheCrafterWhenStorageHasNone() {
        var player = TestHost.start(world);
        TestHost.client();
        Storage.crafterWithTwoPages();
        var exported = Storage.chest(new BlockPos(2, 65, 2));
        var exporter = Storage.port(player, IoTAddon.EXPORTER_ITEM.get(), new BlockPos(2, 65, 2), Direction.NORTH);
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), exporter);
        var screen = (ItemPortScreen) Minecraft.getInstance().screen;
        screen.jeiGhost(0, new ItemStack(Items.BRICK));
        amount(screen, "1");
        // Enough ticks for the crafting request and the export to finish.
        Storage.ticks(20);
        assertEquals(1, exported.countItem(Items.BRICK));
        // The hub's storage chest at (1,65,1) was filled by crafterWithTwoPages with 4 sand and 4
        // gravel.
        var storage = (Container) TestHost.level.getBlockEntity(new BlockPos(1, 65, 1));
        // One brick needs 2 dirt, and one dirt craft turns 1 sand and 1 gravel into 2 dirt, so 3
        // of each remain and no brick stays in storage.
        assertEquals(List.of(3, 3, 0), List.of(storage.countItem(Items.SAND), storage.countItem(Items.GRAVEL), storage.countItem(Items.BRICK)));
    }

    private static void amount(ItemPortScreen screen, String typed) {
        // Types into the first EditBox among the screen's children; orElseThrow fails the test if
        // the screen has none.
        screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().setValue(typed);
        // Then presses the button whose message reads "iot.save", which saves the typed amount.
        screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals("iot.save")).map(w -> (Button) w).findFirst().orElseThrow().onPress();
    }
}
