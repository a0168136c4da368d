package dev.peltatec.mobilenetworksiot.miner;

import static dev.peltatec.mobilenetworksiot.miner.Miners.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinerRecoveryTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J10: a fast miner whose record points where its block is not is found where the block stands; one whose block
    // vanished mid-move is restored at its home as its own (fast miner) block, bound to its record.
    @Test
    void lostMinerIsFoundOrRestoredAtHome() {
        TestHost.start(world);
        var l = TestHost.level;
        var d = Miners.place(IoTAddon.FAST_MINER_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos home = d.position;
        d.position = home.east(3);
        tickUntil(() -> d.position.equals(home));
        assertEquals("idle", d.machine.getString("state"));

        try (var moving = MinerRuntime.moveScope(d.id)) { l.setBlock(home, Blocks.AIR.defaultBlockState(), 3); }
        assertNotNull(DeviceStore.get(TestHost.server).find(d.id));
        tickUntil(() -> l.getBlockEntity(home) instanceof MinerBlockEntity be && d.id.equals(be.deviceId));
        assertTrue(l.getBlockState(home).is(IoTAddon.FAST_MINER.get()));
        assertEquals(home, d.position);
        assertEquals("idle", d.machine.getString("state"));
    }

    // J10: a lost miner whose home has been built over is not restored over that block.
    @Test
    void lostMinerIsNotRestoredOverABlockAtHome() {
        TestHost.start(world);
        var d = Miners.place(IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        try (var moving = MinerRuntime.moveScope(d.id)) { TestHost.level.setBlock(d.position, Blocks.STONE.defaultBlockState(), 3); }
        tickUntil(() -> d.machine.getString("state").equals("recovery_blocked"));
        assertTrue(TestHost.level.getBlockState(d.position).is(Blocks.STONE));
    }
}
