/*
 * Checks the item and energy handlers that NeoForge capability lookups return for the addon's
 * blocks, entities and items. The first test moves items and energy through a miner, a caretaker
 * flying as an AutomationEntity, the charger, a rack with a drive and the smart multitool, reading
 * each change back from the device record or block entity. The second covers the refusals: a
 * sentinel has no item handler, energy is capped by free space, negative offers and extraction
 * give 0, and handlers kept after their device or rack is gone take nothing.
 */
package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.ChargerBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handlers as a hopper, a cable or another mod gets them: through the capabilities IoTAddon's listener registers. */
class CapabilitiesTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /**
     * Resolves a placed device's record through its MinerBlockEntity's deviceId.
     */
    static DeviceRecord device(BlockPos pos) {
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(pos)).deviceId);
    }

    /**
     * Places a rack, uses an EMPTY_JBOD item on its root, then installs an HD_100MB item in slot 0
     * of the rack block entity; returns the root position.
     */
    static BlockPos rack(ServerPlayer p, BlockPos ground) {
        BlockPos root = TestHost.place(p, IoTAddon.RACK_ITEM.get(), ground);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.EMPTY_JBOD.get()));
        TestHost.use(p, root);
        ((RackBlockEntity) TestHost.level.getBlockEntity(root)).install(0, new ItemStack(IoTAddon.HD_100MB.get()));
        return root;
    }

    // J34: items and energy move into and out of a miner, a caretaker out on its way, the charger, the rack (at any of
    // its cells) and the multitool through the handlers their capabilities give.
    @Test
    void automationMovesItemsAndEnergyThroughTheHandlers() {
        var p = TestHost.start(world); TestHost.client(); var level = TestHost.level;
        BlockPos at = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        var miner = device(at);
        var items = level.getCapability(Capabilities.ItemHandler.BLOCK, at, Direction.UP);
        // All 10 dirt go into slot 0, and taking 4 back leaves 10 - 4 = 6 in the miner's stored
        // inventory.
        assertTrue(items.insertItem(0, new ItemStack(Items.DIRT, 10), false).isEmpty());
        assertEquals(4, items.extractItem(0, 4, false).getCount());
        assertEquals(6, MinerRuntime.inventory(level, miner).getItem(0).getCount());
        // Of the 2500 offered, only 1000 is accepted in one call, though the capacity is 10000
        // (see the second test); the energy tag holds the same 1000.
        assertEquals(1000, level.getCapability(Capabilities.EnergyStorage.BLOCK, at, Direction.UP).receiveEnergy(2500, false));
        assertEquals(1000, miner.machine.getInt("energy"));

        // A caretaker sent home from its screen goes out as an automation entity, looked up by entity.
        BlockPos pen = TestHost.place(p, IoTAddon.CARETAKER_ITEM.get(), new BlockPos(0, 64, 4));
        var caretaker = device(pen);
        p.setPos(3.5, 65, 4.5); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(p, pen);
        // Pressing return and ticking once puts the caretaker out as an AutomationEntity within
        // two blocks of its block; its handlers are then looked up on the entity.
        TestHost.press("iot.miner.return"); TestHost.tick(1);
        var entity = level.getEntitiesOfClass(AutomationEntity.class, new AABB(pen).inflate(2)).getFirst();
        assertTrue(entity.getCapability(Capabilities.ItemHandler.ENTITY).insertItem(0, new ItemStack(Items.WHEAT, 3), false).isEmpty());
        assertEquals(3, MinerRuntime.inventory(level, caretaker).getItem(0).getCount());
        // The entity's energy storage is fetched with a null side, and the 200 lands in the
        // caretaker's record.
        assertEquals(200, entity.getCapability(Capabilities.EnergyStorage.ENTITY, null).receiveEnergy(200, false));
        assertEquals(200, caretaker.machine.getInt("energy"));

        BlockPos chargerPos = TestHost.place(p, IoTAddon.CHARGER_ITEM.get(), new BlockPos(0, 64, 8));
        var charger = (ChargerBlockEntity) level.getBlockEntity(chargerPos);
        // Damage equal to CAPACITY leaves the tool's battery empty, so it can later take exactly
        // CAPACITY.
        var tool = new ItemStack(IoTAddon.SMART_MULTITOOL.get()); tool.setDamageValue(SmartMultitool.CAPACITY);
        // The charger accepts the tool through its north side into slot 0.
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, chargerPos, Direction.NORTH).insertItem(0, tool, false).isEmpty());
        assertTrue(charger.inventory.getItem(0).is(IoTAddon.SMART_MULTITOOL.get()));
        // The charger takes all 300 through its bottom side into its own energy store.
        assertEquals(300, level.getCapability(Capabilities.EnergyStorage.BLOCK, chargerPos, Direction.DOWN).receiveEnergy(300, false));
        assertEquals(300, charger.energy.getEnergyStored());
        var battery = tool.getCapability(Capabilities.EnergyStorage.ITEM);
        // Offered CAPACITY + 1000, the tool takes only CAPACITY, which fills it; asking for 100
        // back then gives 0.
        assertEquals(SmartMultitool.CAPACITY, battery.receiveEnergy(SmartMultitool.CAPACITY + 1000, false));
        assertEquals(SmartMultitool.CAPACITY, SmartMultitool.battery(tool));
        assertEquals(0, battery.extractEnergy(100, false));

        BlockPos root = rack(p, new BlockPos(0, 64, 12));
        // The rack's handler can be reached at the root or at the blocks above it: 100 dirt put
        // into the last slot through root.above(2) show up in slot 0 through the root, and after
        // 30 are taken, 70 remain as seen through root.above().
        var drives = level.getCapability(Capabilities.ItemHandler.BLOCK, root.above(2), null);
        assertTrue(drives.insertItem(drives.getSlots() - 1, new ItemStack(Items.DIRT, 100), false).isEmpty());
        drives = level.getCapability(Capabilities.ItemHandler.BLOCK, root, null);
        assertEquals(100, drives.getStackInSlot(0).getCount());
        assertEquals(30, drives.extractItem(0, 30, false).getCount());
        assertEquals(70, level.getCapability(Capabilities.ItemHandler.BLOCK, root.above(), null).getStackInSlot(0).getCount());
    }

    // J34: the rules under those handlers: only inventory machines have an item handler, a machine's energy stops at
    // its free space, and handlers held past a removed device or rack give and take nothing.
    @Test
    void handlersRefuseWhatTheirDevicesCannotHold() {
        var p = TestHost.start(world); var level = TestHost.level;
        BlockPos sentinel = TestHost.place(p, IoTAddon.SENTINEL_ITEM.get(), new BlockPos(0, 64, 0));
        // A sentinel holds no inventory, so the lookup returns no item handler at all.
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, sentinel, null));

        BlockPos at = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 4));
        var miner = device(at);
        // With 9500 stored, an offer of 2000 fills only the 500 left up to 10000.
        miner.machine.putInt("energy", 9500);
        var energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, at, null);
        var items = level.getCapability(Capabilities.ItemHandler.BLOCK, at, null);
        assertEquals(500, energy.receiveEnergy(2000, false));
        // A negative offer and any extraction both give 0.
        assertEquals(0, energy.receiveEnergy(-5, false));
        assertEquals(0, energy.extractEnergy(500, false));
        items.insertItem(0, new ItemStack(Items.DIRT, 10), false);
        // After the record is removed, the handlers obtained earlier still answer but hold
        // nothing: energy takes 0, slot 0 reads empty though 10 dirt went in, and an insert of 3
        // comes back whole.
        DeviceStore.get(TestHost.server).remove(miner.id);
        assertEquals(0, energy.receiveEnergy(100, false));
        assertTrue(items.getStackInSlot(0).isEmpty());
        assertEquals(3, items.insertItem(0, new ItemStack(Items.DIRT, 3), false).getCount());

        BlockPos root = rack(p, new BlockPos(0, 64, 12));
        var drives = level.getCapability(Capabilities.ItemHandler.BLOCK, root, null);
        level.removeBlock(root, false);
        // The rack handler obtained before its block was removed returns all 4 dirt uninserted.
        assertEquals(4, drives.insertItem(0, new ItemStack(Items.DIRT, 4), false).getCount());
    }
}
