/*
 * Exercises the drone through client and server together: a view request opens its device screen,
 * the control button switches to the control screen, held keys fly it, escape closes the view, and
 * the screwdriver parks or collects it. The first test follows one drone from block to flying
 * entity and back to a block. The second checks that items stored in a flying and a parked drone
 * reach the player once each. The third checks that flight input is ignored once the view is
 * closed. Owner.tick is used wherever the client must act, since it runs a client tick before each
 * server tick.
 */
package dev.peltatec.mobilenetworksiot.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DroneControlScreen;
import dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DroneTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J18: "control" from the phone's drone screen opens DroneControlScreen; droneInput flies the drone, the view and its light follow; sneak + screwdriver parks it.
    @Test
    void aDroneIsFlownAsACameraCarriesItsLightAndParks() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var drone = Owner.placed("drone", new BlockPos(4, 64, 4));
        // home is kept apart because drone.position follows the drone as it flies, while the block
        // left at home must be air.
        var home = drone.position;
        IoTNetwork.request("view", drone.id, IoTClient.viewRequest());
        assertInstanceOf(DroneDeviceScreen.class, Minecraft.getInstance().screen);
        TestHost.press("iot.drone.control");
        assertInstanceOf(DroneControlScreen.class, Minecraft.getInstance().screen);
        // Holding space over ten paired ticks lifts the drone more than two blocks above home.
        InputConstants.setKeyDown(InputConstants.KEY_SPACE, true);
        Owner.tick(10);
        InputConstants.setKeyDown(InputConstants.KEY_SPACE, false);
        var entity = TestHost.level.getEntity(drone.id);
        assertTrue(entity.getY() > home.getY() + 2);
        // The client's lens sits half a block above the entity, within 1e-6.
        assertEquals(entity.getY() + 0.5, IoTClient.lensPosition.y, 1e-6);
        // The record's position now tracks the entity and holds a light block, so the drone's
        // light moves with it.
        assertTrue(TestHost.level.getBlockState(drone.position).is(Blocks.LIGHT));
        assertTrue(TestHost.level.getBlockState(home).isAir());

        // Escape on the control screen closes it and ends the view.
        Minecraft.getInstance().screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        assertNull(Minecraft.getInstance().screen);
        assertTrue(!IoTClient.viewing());
        // parkedAt is taken before parking, and the drone block appears there; sneaking with the
        // screwdriver on the entity is what parks it.
        var parkedAt = drone.position;
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.player.setShiftKeyDown(true);
        entity.interact(TestHost.player, InteractionHand.MAIN_HAND);
        assertTrue(TestHost.level.getBlockState(parkedAt).is(IoTAddon.DRONE.get()));
        assertTrue(entity.isRemoved());
        assertTrue(!drone.machine.getBoolean("entityActive"));
        // Parking keeps the same record, found again under the drone's id.
        assertEquals(drone, DeviceStore.get(TestHost.server).find(drone.id));
    }

    // J18: a drone activated into flight keeps its record and items; collecting it, flying or parked, hands each item out once.
    @Test
    void aDroneActivatesAndIsCollectedWithoutLosingOrDuplicatingItems() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var flying = Owner.placed("drone", new BlockPos(2, 64, 4));
        var parked = Owner.placed("drone", new BlockPos(-2, 64, 4));
        for (var drone : new dev.peltatec.mobilenetworksiot.device.DeviceRecord[] { flying, parked }) {
            // Gives each drone 5 gravel in slot 0 by loading its inventory, changing it and saving
            // it back.
            var inventory = MinerRuntime.inventory(TestHost.level, drone);
            inventory.setItem(0, new ItemStack(Items.GRAVEL, 5));
            MinerRuntime.saveInventory(TestHost.level, drone, inventory);
        }
        IoTNetwork.request("view", flying.id, IoTClient.viewRequest());
        TestHost.press("iot.drone.control");
        // The control button turns the flying drone into a DroneEntity sharing its record's id,
        // and the drone block leaves its position.
        assertInstanceOf(DroneEntity.class, TestHost.level.getEntity(flying.id));
        assertTrue(!TestHost.level.getBlockState(flying.position).is(IoTAddon.DRONE.get()));
        assertEquals(flying, DeviceStore.get(TestHost.server).find(flying.id));
        Minecraft.getInstance().screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        Owner.tick(5);

        // Clearing the inventory lets the final counts show exactly what collection handed out: 5
        // + 5 = 10 gravel and one drone item per drone.
        TestHost.player.getInventory().clearContent();
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        // The screwdriver on the flying entity opens the same device screen a parked block gives,
        // where collect works the same way.
        TestHost.level.getEntity(flying.id).interact(TestHost.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(DroneDeviceScreen.class, Minecraft.getInstance().screen);
        TestHost.press("iot.drone.collect");
        Owner.tick(5);
        Owner.screwdriver(parked.position);
        TestHost.press("iot.drone.collect");

        assertNull(DeviceStore.get(TestHost.server).find(flying.id));
        assertNull(DeviceStore.get(TestHost.server).find(parked.id));
        assertNull(TestHost.level.getEntity(flying.id));
        assertTrue(TestHost.level.getBlockState(parked.position).isAir());
        assertEquals(10, TestHost.player.getInventory().countItem(Items.GRAVEL));
        assertEquals(2, TestHost.player.getInventory().countItem(IoTAddon.DRONE_ITEM.get()));
        // No item entities within 32 blocks of the origin means nothing was dropped in place of
        // being handed over.
        assertTrue(TestHost.level.getEntitiesOfClass(ItemEntity.class, new AABB(BlockPos.ZERO).inflate(32)).isEmpty());
    }

    // J18: droneInput moves the drone only while its owner views it: after the view is closed, input is ignored and the drone holds still.
    @Test
    void inputWithoutAnOpenViewIsIgnored() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var drone = Owner.placed("drone", new BlockPos(4, 64, 4));
        IoTNetwork.request("view", drone.id, IoTClient.viewRequest());
        TestHost.press("iot.drone.control");
        Minecraft.getInstance().screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        var entity = TestHost.level.getEntity(drone.id);
        // After the view is closed, ten droneInput requests asking to climb leave the drone at y
        // 65, just above its ground block at y 64.
        var up = new net.minecraft.nbt.CompoundTag();
        up.putInt("vertical", 1);
        for (int i = 0; i < 10; i++) { IoTNetwork.request("droneInput", drone.id, up); Owner.tick(1); }
        assertEquals(65.0, entity.getY(), 1e-6);
    }
}
