/*
 * Checks the multidimensional beacon with the owner online on network net. Linking it from its
 * screwdriver screen makes it relay that network. A second beacon in the same dimension is
 * refused. A beacon set up in the nether makes the net signal reach nearby nether positions.
 */
package dev.peltatec.mobilenetworksiot.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeaconTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J16: a beacon linked with the screwdriver relays its owner's network; a second one in its dimension is refused
    // (block taken back, item returned); a beacon in the nether lends the overworld's signal there.
    @Test
    void aBeaconLinksIsUniqueAndLendsSignal() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var beacon = Owner.placed("multidimensional_beacon", new BlockPos(2, 64, 4));
        // Opens the beacon's screen with the screwdriver and presses its link button, which stores
        // the owner's network in the machine tag.
        Owner.screwdriver(beacon.position);
        TestHost.press("iot.beacon.link");
        assertEquals("net", beacon.machine.getString("beaconNetwork"));
        assertEquals("relaying", beacon.machine.getString("state"));

        var second = TestHost.place(TestHost.player, IoTAddon.MULTIDIMENSIONAL_BEACON_ITEM.get(), new BlockPos(-2, 64, 4));
        // The refused placement leaves air there, keeps the store at one record and leaves exactly
        // one item entity within two blocks.
        assertTrue(TestHost.level.getBlockState(second).isAir());
        assertEquals(1, DeviceStore.get(TestHost.server).all().size());
        assertEquals(1, TestHost.level.getEntitiesOfClass(ItemEntity.class, new AABB(second).inflate(2)).size());

        var nether = TestHost.server.getLevel(Level.NETHER);
        var there = new BlockPos(0, 70, 0);
        // Before any nether beacon exists, the overworld network gives no signal at that nether
        // position.
        assertFalse(MobileNetworkBridge.signal(TestHost.player, nether, there, "net").connected());
        var state = IoTAddon.MULTIDIMENSIONAL_BEACON.get().defaultBlockState();
        nether.setBlock(there, state, 3);
        // setBlock alone runs no placement logic, so setPlacedBy is called by hand to register the
        // device as a player's placement would; the store then holds two records.
        state.getBlock().setPlacedBy(nether, there, state, TestHost.player, new ItemStack(IoTAddon.MULTIDIMENSIONAL_BEACON_ITEM.get()));
        assertEquals(2, DeviceStore.get(TestHost.server).all().size());
        // A point three blocks east of the nether beacon now counts as connected.
        assertTrue(MobileNetworkBridge.signal(TestHost.player, nether, there.east(3), "net").connected());
    }
}
