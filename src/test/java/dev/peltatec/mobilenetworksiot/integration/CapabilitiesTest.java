package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.ChargerBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;
import dev.peltatec.mobilenetworksiot.tools.ToolBattery;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IoTAddon's capability lambdas sit behind verifyBase: these tests take the handlers as those lambdas build them
 *  (the hub's StorageNetworkHandler is StorageHubTest's). */
class CapabilitiesTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    static DeviceRecord device(ServerPlayer p, ItemLike item, BlockPos ground) {
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(TestHost.place(p, item, ground))).deviceId);
    }

    static BlockPos rack(ServerPlayer p, BlockPos ground) {
        BlockPos root = TestHost.place(p, IoTAddon.RACK_ITEM.get(), ground);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.EMPTY_JBOD.get()));
        TestHost.use(p, root);
        ((RackBlockEntity) TestHost.level.getBlockEntity(root)).install(0, new ItemStack(IoTAddon.HD_100MB.get()));
        return root;
    }

    // J34: a hopper-like caller inserts into and extracts from a miner, the charger and the rack through their
    // item handlers, and pushes energy into a machine, the charger and the multitool.
    @Test
    void automationMovesItemsAndEnergyThroughTheHandlers() {
        var p = TestHost.start(world); var level = TestHost.level;
        var miner = device(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        IItemHandler items = DeviceCapabilities.items(level, miner.id);
        assertTrue(items.insertItem(0, new ItemStack(Items.DIRT, 10), false).isEmpty());
        assertEquals(4, items.extractItem(0, 4, false).getCount());
        assertEquals(6, MinerRuntime.inventory(level, miner).getItem(0).getCount());
        var energy = DeviceCapabilities.energy(level, miner.id);
        assertEquals(1000, energy.receiveEnergy(2500, false));
        assertEquals(1000, miner.machine.getInt("energy"));
        assertEquals(0, energy.extractEnergy(500, false));

        var charger = (ChargerBlockEntity) level.getBlockEntity(TestHost.place(p, IoTAddon.CHARGER_ITEM.get(), new BlockPos(0, 64, 8)));
        var tool = new ItemStack(IoTAddon.SMART_MULTITOOL.get()); tool.setDamageValue(SmartMultitool.CAPACITY);
        var bays = new InvWrapper(charger.inventory);
        assertTrue(bays.insertItem(0, tool, false).isEmpty());
        assertEquals(IoTAddon.SMART_MULTITOOL.get(), bays.extractItem(0, 1, false).getItem());
        assertEquals(2500, charger.energy.receiveEnergy(5000, false));
        var battery = new ToolBattery(tool);
        assertEquals(SmartMultitool.CAPACITY, battery.receiveEnergy(SmartMultitool.CAPACITY + 1000, false));
        assertEquals(SmartMultitool.CAPACITY, SmartMultitool.battery(tool));
        assertEquals(0, battery.extractEnergy(100, false));

        var rack = (RackBlockEntity) level.getBlockEntity(rack(p, new BlockPos(0, 64, 12)));
        var drives = new RackItemHandler(rack);
        assertTrue(drives.insertItem(drives.getSlots() - 1, new ItemStack(Items.DIRT, 100), false).isEmpty());
        drives = new RackItemHandler(rack);
        assertEquals(100, drives.getStackInSlot(0).getCount());
        assertEquals(30, drives.extractItem(0, 30, false).getCount());
        assertEquals(70, new RackItemHandler(rack).getStackInSlot(0).getCount());
    }

    // J34: the rules under those handlers: only inventory machines take items, a machine's energy stops at its
    // free space, and handlers held past a removed device or rack give and take nothing.
    @Test
    void handlersRefuseWhatTheirDevicesCannotHold() {
        var p = TestHost.start(world); var level = TestHost.level;
        var sentinel = device(p, IoTAddon.SENTINEL_ITEM.get(), new BlockPos(0, 64, 0));
        assertFalse(DeviceCapabilities.inventoryType(sentinel));
        assertEquals(5, DeviceCapabilities.items(level, sentinel.id).insertItem(0, new ItemStack(Items.DIRT, 5), false).getCount());

        var miner = device(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 4));
        miner.machine.putInt("energy", 9500);
        var energy = DeviceCapabilities.energy(level, miner.id);
        var items = DeviceCapabilities.items(level, miner.id);
        assertEquals(500, energy.receiveEnergy(2000, false));
        assertEquals(0, energy.receiveEnergy(-5, false));
        items.insertItem(0, new ItemStack(Items.DIRT, 10), false);
        DeviceStore.get(TestHost.server).remove(miner.id);
        assertEquals(0, energy.receiveEnergy(100, false));
        assertTrue(items.getStackInSlot(0).isEmpty());
        assertEquals(3, items.insertItem(0, new ItemStack(Items.DIRT, 3), false).getCount());

        BlockPos root = rack(p, new BlockPos(0, 64, 12));
        var drives = new RackItemHandler((RackBlockEntity) level.getBlockEntity(root));
        level.removeBlock(root, false);
        assertEquals(4, drives.insertItem(0, new ItemStack(Items.DIRT, 4), false).getCount());
    }
}
