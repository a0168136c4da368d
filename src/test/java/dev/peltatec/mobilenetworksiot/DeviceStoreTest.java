/*
 * Runs one end-to-end test on a TestHost world. It places a camera, miner, TV and rack as one
 * player and checks their device records. It then saves and reads the store back through a new
 * MinecraftServer on the same directory. Finally it breaks the miner and camera, and checks that
 * their records are gone and that the miner's stored items dropped. TestHost.stop runs after each
 * test.
 */
package dev.peltatec.mobilenetworksiot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J2: a placed device (camera, machine, TV, rack) is stored with its owner and name, survives a save and load, and goes when broken.
class DeviceStoreTest {
    /**
     * The same directory backs TestHost.start and the second MinecraftServer, so the reload reads
     * what the save wrote.
     */
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    @Test
    void placedDevicesAreStoredSavedAndRemovedWhenBroken() {
        var player = TestHost.start(world);
        BlockPos camera = TestHost.place(player, IoTAddon.CAMERA_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos miner = TestHost.place(player, IoTAddon.MINER_ITEM.get(), new BlockPos(4, 64, 0));
        var cameraId = ((CameraBlockEntity) TestHost.level.getBlockEntity(camera)).deviceId;
        var minerId = ((MinerBlockEntity) TestHost.level.getBlockEntity(miner)).deviceId;
        var record = DeviceStore.get(TestHost.server).find(cameraId);
        assertEquals("camera", record.type);
        assertEquals(player.getUUID(), record.owner);
        assertTrue(!record.name.isBlank());
        TestHost.place(player, IoTAddon.TV_ITEM.get(), new BlockPos(10, 64, 0));
        TestHost.place(player, IoTAddon.RACK_ITEM.get(), new BlockPos(16, 64, 0));
        // Sorting the types makes the check independent of the store's own order, and exactly four
        // entries shows that each multi-block device adds only one record.
        assertEquals(List.of("camera", "miner", "rack", "tv"), DeviceStore.get(TestHost.server).owned(player.getUUID()).stream().map(r -> r.type).sorted().toList());

        // The live store is not the one read back, so finding the miner below proves it was
        // written to disk.
        TestHost.server.saveAllChunks(true, true, true);
        var reloaded = DeviceStore.get(new MinecraftServer(world)).find(minerId);
        assertEquals("miner", reloaded.type);
        assertEquals(miner, reloaded.position);

        var d = DeviceStore.get(TestHost.server).find(minerId);
        SimpleContainer inventory = MinerRuntime.inventory(TestHost.level, d);
        // Twelve dirt go into the miner's saved inventory before the break, which lets the drop
        // check look for that exact stack.
        inventory.setItem(0, new ItemStack(Items.DIRT, 12));
        MinerRuntime.saveInventory(TestHost.level, d, inventory);
        player.gameMode.destroyBlock(miner);
        player.gameMode.destroyBlock(camera);
        assertNull(DeviceStore.get(TestHost.server).find(minerId));
        assertNull(DeviceStore.get(TestHost.server).find(cameraId));
        // inflate(2) searches the blocks within two of the miner in every direction, a 5x5x5 box.
        var drops = TestHost.level.getEntitiesOfClass(ItemEntity.class, new AABB(miner).inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.DIRT) && s.getCount() == 12), drops.toString());
    }
}
