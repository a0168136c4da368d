package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrafterTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J24, J21: the crafter's saved pages make bricks craftable at the hub; the hub screen's request crafts them (dirt on the way) and its dialog closes on craftResult.
    @Test
    void savedPagesAreCraftedOnRequestFromTheHubScreen() {
        var player = TestHost.start(world);
        TestHost.client();
        Storage.crafterWithTwoPages();
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), Storage.HUB);
        var hub = (StorageHubScreen) Minecraft.getInstance().screen;
        Storage.ticks(1);
        assertEquals(List.of("minecraft:brick 0*", "minecraft:dirt 0*", "minecraft:gravel 4", "minecraft:sand 4"), Storage.shown(hub));

        Storage.ticks(4); // the screen polls at most once per 4 game ticks
        craft(hub, 0, '2');
        assertEquals(List.of("minecraft:brick 2*", "minecraft:dirt 0*", "minecraft:gravel 2", "minecraft:sand 2"), Storage.shown(hub));
        assertEquals(Items.BRICK, hub.jeiItemAt(Storage.cell(hub, 0)[0], Storage.cell(hub, 0)[1]).getItem(), "craftResult closed the dialog");
    }

    // J21: a request storage cannot supply answers a failed craftResult: the dialog stays open with its error and can be left;
    // a craftable request after it is crafted.
    @Test
    void aCraftThatLacksIngredientsFailsAndItsDialogCanBeLeft() {
        var player = TestHost.start(world);
        TestHost.client();
        Storage.crafterWithTwoPages();
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), Storage.HUB);
        var hub = (StorageHubScreen) Minecraft.getInstance().screen;
        Storage.ticks(5); // the screen polls at most once per 4 game ticks
        craft(hub, 0, '9');
        assertEquals(List.of("minecraft:brick 0*", "minecraft:dirt 0*", "minecraft:gravel 4", "minecraft:sand 4"), Storage.shown(hub));
        assertTrue(hub.jeiItemAt(Storage.cell(hub, 0)[0], Storage.cell(hub, 0)[1]).isEmpty(), "the dialog stays open");
        hub.mouseClicked(hub.getGuiLeft() + 226, hub.getGuiTop() + 177, 0); // the dialog's back button
        assertEquals(Items.BRICK, hub.jeiItemAt(Storage.cell(hub, 0)[0], Storage.cell(hub, 0)[1]).getItem());
        Storage.ticks(10); // past the hub's 10-tick craft throttle
        craft(hub, 0, '2');
        assertEquals(List.of("minecraft:brick 2*", "minecraft:dirt 0*", "minecraft:gravel 2", "minecraft:sand 2"), Storage.shown(hub));
    }

    /** Clicks an uncrafted stock cell, which opens the craft dialog, types the amount and presses OK. */
    private static void craft(StorageHubScreen hub, int cell, char amount) {
        hub.mouseClicked(Storage.cell(hub, cell)[0], Storage.cell(hub, cell)[1], 0);
        hub.keyPressed(259, 0, 0); hub.charTyped(amount, 0);
        hub.mouseClicked(hub.getGuiLeft() + 150, hub.getGuiTop() + 177, 0);
    }
}
