/*
 * Tests three background behaviours on a server started in a temporary world folder. An
 * always-active device keeps its chunk loaded until its block is broken. A request with an unknown
 * action is written to a JSON-lines diagnostics log under that folder. A miner with a configured
 * energy cost per cycle stops without energy and is charged once given some. Each test starts the
 * host itself, and the after-each hook puts the shared energy setting back to 0 before stopping
 * it.
 */
package dev.peltatec.mobilenetworksiot.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.integration.IoTConfig;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J36: device chunk loading, the diagnostics log and the machine energy setting.
class BackgroundTest {
    @TempDir Path world;

    @AfterEach void stop() { IoTConfig.MACHINE_ENERGY.set(0); TestHost.stop(); }

    /**
     * Places the device item on the ground block and follows the placed block entity's deviceId to
     * the stored record; the cast expects the block to carry a MinerBlockEntity.
     */
    private DeviceRecord placed(String type, BlockPos ground) {
        var pos = TestHost.place(TestHost.player, IoTAddon.deviceItem(type), ground);
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(pos)).deviceId);
    }

    @Test
    void anAlwaysActiveDeviceKeepsItsChunkLoadedUntilItIsBroken() {
        TestHost.start(world);
        var beacon = placed("multidimensional_beacon", new BlockPos(200, 64, 200));
        var chunk = new ChunkPos(beacon.position);
        // Marks the chunk unloaded and ticks once; the device's hold brings it back, so hasChunkAt
        // is true again.
        TestHost.level.setChunkLoaded(chunk, false);
        TestHost.tick(1);
        assertTrue(TestHost.level.hasChunkAt(beacon.position));
        // Once the block is broken the same unload sticks, showing that the hold went away with
        // the device.
        TestHost.player.gameMode.destroyBlock(beacon.position);
        TestHost.level.setChunkLoaded(chunk, false);
        TestHost.tick(1);
        assertFalse(TestHost.level.hasChunkAt(beacon.position));
    }

    @Test
    void aRejectedRequestIsLoggedUnderTheGameFolder() throws Exception {
        TestHost.start(world);
        // The action is not a known one, so the request is refused; the test checks only that the
        // refusal text lands in logs/iot-debug/iot-server.jsonl inside the world folder.
        IoTNetwork.request("teleport", new java.util.UUID(0, 0), new CompoundTag());
        assertTrue(Files.readString(world.resolve("logs/iot-debug/iot-server.jsonl")).contains("unknown request action: teleport"));
    }

    @Test
    void eachWorkCycleChargesTheConfiguredEnergy() {
        TestHost.start(world);
        IoTConfig.MACHINE_ENERGY.set(5);
        var miner = placed("miner", new BlockPos(0, 64, 0));
        miner.machine.putString("job", "work");
        // With a cost of 5 per cycle and nothing stored, one tick leaves the miner in state
        // no_energy.
        TestHost.tick(1);
        assertEquals("no_energy", miner.machine.getString("state"));
        // Giving 12 energy and setting nextAction to 0 makes the next cycle due at once, so one
        // tick charges 5: 12 - 5 = 7.
        miner.machine.putInt("energy", 12);
        miner.machine.putLong("nextAction", 0);
        TestHost.tick(1);
        assertEquals(7, miner.machine.getInt("energy"));
    }
}
