package dev.peltatec.mobilenetworksiot.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DeviceListScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceListTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J3: the phone's IoT app lists the owner's devices; a starred one moves first, and the filter and the query narrow the list.
    @Test
    void theIoTAppListsDevicesFavouritesFirstAndNarrowsThem() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        var miner = Phone.placed(p, IoTAddon.MINER_ITEM.get(), new BlockPos(6, 64, 2));
        IoTClient.openList();
        assertInstanceOf(DeviceListScreen.class, Minecraft.getInstance().screen);
        assertEquals(List.of(camera.name, miner.name), Phone.listed());

        Phone.clickCard(1, Phone.layout("cardWidth") - 10, 10);
        assertTrue(miner.favorite);
        Phone.ticks(4);
        assertEquals(List.of(miner.name, camera.name), Phone.listed());

        Phone.press("iot.devices.filter.all");
        Phone.ticks(4);
        assertEquals(List.of(miner.name), Phone.listed());
        Phone.press("iot.devices.filter.favorites");
        Phone.field().setValue(camera.name.substring(0, 3).toUpperCase());
        Phone.ticks(4);
        assertEquals(List.of(camera.name), Phone.listed());
        assertEquals(1, IoTClient.totalDevices);
    }

    // J3: sort by type groups devices against their name order, favourites still first; a reply to a superseded request is dropped.
    @Test
    void sortByTypeAndStaleRepliesAreDropped() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        var miner = Phone.placed(p, IoTAddon.MINER_ITEM.get(), new BlockPos(6, 64, 2));
        var other = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 6));
        camera.name = "Zoo"; other.name = "Yard"; miner.name = "Attic"; other.favorite = true;
        IoTClient.openList();
        assertEquals(List.of("Yard", "Attic", "Zoo"), Phone.listed());
        Phone.press("iot.devices.sort.default");
        Phone.ticks(4);
        assertEquals(List.of("Yard", "Zoo", "Attic"), Phone.listed());

        // The server answers one list request per 4 ticks, so this one, 4 client ticks later, stays unanswered while an older page arrives.
        for (int i = 0; i < 4; i++) Minecraft.getInstance().tick();
        Phone.press("iot.devices.sort.type");
        CompoundTag stale = new CompoundTag(); stale.putString("kind", "list"); stale.putLong("requestId", 1); stale.putInt("total", 1);
        ListTag devices = new ListTag(); devices.add(camera.save()); stale.put("devices", devices);
        IoTClient.receive(stale);
        Phone.clickCard(0, Phone.layout("cardWidth") - 10, 10); // no card to star: the stale page was not taken
        assertFalse(camera.favorite);
        Phone.ticks(100);
        assertEquals(List.of("Yard", "Attic", "Zoo"), Phone.listed());
    }
}
