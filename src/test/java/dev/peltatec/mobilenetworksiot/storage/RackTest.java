/*
 * Tests the rack's whole lifecycle on a hub's cable. It places the rack and gives it a blade by
 * using an empty JBOD item on its top part. It then mounts a drive through RackScreen and deposits
 * gravel from the hub's screen. It checks that the gravel is saved in DriveStore, withdraws it,
 * then breaks the rack. The drops must include the drive and the blade, and the drive must be
 * mountable again. The click helper sends raw PICKUP clicks through the client's game mode, so
 * each item move takes two clicks: one to pick up and one to put down.
 */
package dev.peltatec.mobilenetworksiot.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.RackScreen;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.rack.DriveStore;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RackTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J25: a rack on the hub's cable takes a blade and a drive from its screen, stores the hub's deposits on the drive
    // (kept in DriveStore's saved data) and serves them back; breaking it drops the drive and the blade.
    @Test
    void aRackWithABladeAndADriveStoresTheHubsItems() {
        var player = TestHost.start(world);
        TestHost.client();
        var hub = Storage.hub(player, 1);
        var root = TestHost.place(player, IoTAddon.RACK_ITEM.get(), new BlockPos(1, 64, 1));
        // The rack's block entity sits at the position TestHost.place returns; the blade and the
        // screwdriver are used on other parts of the same rack.
        var rack = (RackBlockEntity) TestHost.level.getBlockEntity(root);
        var blades = new ItemStack(IoTAddon.EMPTY_JBOD.get(), 2);
        // Using a stack of two blades on the part two blocks up installs one and takes one from
        // the held stack, giving rack.blades 1 and a stack count of 1.
        Storage.use(player, blades, root.above(2));
        assertEquals(1, rack.blades);
        assertEquals(1, blades.getCount());

        // The drive goes into inventory slot 9, which the first rack click below picks up.
        player.getInventory().setItem(9, new ItemStack(IoTAddon.HD_100MB.get()));
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), root);
        var screen = (RackScreen) Minecraft.getInstance().screen;
        click(screen, 10); click(screen, 0); // the drive from the inventory into the first bay
        assertTrue(rack.disks.get(0).is(IoTAddon.HD_100MB.get()));
        assertEquals(100_000_000L, DriveStore.get(TestHost.server).find(rack.disks.get(0)).capacity); // mounted: what rackPoll reports
        screen.onClose();

        // Five gravel in inventory slot 10; menu slot 1 of the hub screen is the one the test
        // clicks to pick them up.
        player.getInventory().setItem(10, new ItemStack(Items.GRAVEL, 5));
        Storage.use(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()), hub);
        var storage = (StorageHubScreen) Minecraft.getInstance().screen;
        var gravel = storage.getMenu().slots.get(1);
        storage.mouseClicked(storage.getGuiLeft() + gravel.x + 8, storage.getGuiTop() + gravel.y + 8, 0);
        // With the gravel on the cursor, clicking stock cell 0 deposits it into storage, and
        // storage now means the mounted drive.
        storage.mouseClicked(Storage.cell(storage, 0)[0], Storage.cell(storage, 0)[1], 0);
        Storage.ticks(1);
        assertEquals(List.of("minecraft:gravel 5"), Storage.shown(storage));
        var drive = rack.disks.get(0);
        // Saving writes DriveStore's data to the world folder.
        TestHost.server.saveAllChunks(true, true, true);
        // DriveStore is read through a second MinecraftServer built on the same world folder, so
        // the count of 5 must come from saved data.
        assertEquals(5, DriveStore.get(new MinecraftServer(world)).find(drive).count(new ItemStack(Items.GRAVEL)));
        // Ticks pass before the next stock click, because the hub takes one stock click per game
        // tick.
        Storage.ticks(4);
        // A click with an empty cursor takes the whole stack of 5 back, and the drive's count
        // drops to 0.
        storage.mouseClicked(Storage.cell(storage, 0)[0], Storage.cell(storage, 0)[1], 0);
        assertEquals(5, storage.getMenu().getCarried().getCount());
        assertEquals(0, DriveStore.get(TestHost.server).find(drive).count(new ItemStack(Items.GRAVEL)));

        storage.onClose();
        // Empties the main hand so that nothing but the block break acts on the rack.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.destroyBlock(root.above()); // breaking any part drops the drive and the blade
        // Collects every item entity within 3 blocks of the rack's base to find what the break
        // dropped.
        var drops = TestHost.level.getEntitiesOfClass(ItemEntity.class, new AABB(root).inflate(3)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(d -> d.is(IoTAddon.HD_100MB.get())) && drops.stream().anyMatch(d -> d.is(IoTAddon.EMPTY_JBOD.get())), drops.toString());
        // The top part, where the blade went in, is gone too, so the whole rack broke.
        assertTrue(TestHost.level.getBlockState(root.above(2)).isAir());
        // canMount returns true for the dropped drive, which shows the store released it when the
        // rack broke.
        assertTrue(DriveStore.get(TestHost.server).canMount(drops.stream().filter(d -> d.is(IoTAddon.HD_100MB.get())).findFirst().orElseThrow()), "unmounted");
    }

    private static void click(RackScreen screen, int slot) {
        // Left-button PICKUP on the menu's slot, sent the way a real client click is sent to the
        // server.
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(screen.getMenu().containerId, slot, 0, ClickType.PICKUP, Minecraft.getInstance().player);
    }
}
