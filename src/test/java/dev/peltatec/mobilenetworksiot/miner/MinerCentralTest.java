package dev.peltatec.mobilenetworksiot.miner;

import static dev.peltatec.mobilenetworksiot.miner.Miners.click;
import static dev.peltatec.mobilenetworksiot.miner.Miners.count;
import static dev.peltatec.mobilenetworksiot.miner.Miners.press;
import static dev.peltatec.mobilenetworksiot.miner.Miners.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinerCentralTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    DeviceRecord central, first, second;
    final BlockPos chest = new BlockPos(3, 65, 0), a = new BlockPos(1, 65, 2), b = new BlockPos(5, 65, 3);

    /** A central, two miners, a chest and ten dirt; the owner selects both miners and marks the area and the chest. */
    void setUp() {
        TestHost.start(world); TestHost.client();
        central = Miners.place(IoTAddon.MINER_CENTRAL_ITEM.get(), new BlockPos(0, 64, -4));
        first = Miners.place(IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        second = Miners.place(IoTAddon.MINER_ITEM.get(), new BlockPos(6, 64, 0));
        TestHost.level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        for (BlockPos p : BlockPos.betweenClosed(a, b)) TestHost.level.setBlock(p, Blocks.DIRT.defaultBlockState(), 3);
        TestHost.player.setPos(1.5, 65, -1.5);
        Miners.open(central);
        press("[ ] 1"); press("[ ] 2"); press("iot.central.mark_area");
        click(a); click(b); click(chest);
        Miners.open(central); press("iot.central.start_short");
    }

    // J9: a miner central given an area by selection splits it between its two miners, which mine it into the
    // chest, block put back included; "home all" brings them back.
    @Test
    void centralSplitsItsAreaBetweenTwoMinersAndBringsThemHome() {
        setUp();
        var l = TestHost.level;
        // A block put back once the miners are done is found by the central's recheck and mined in a further run.
        tickUntil(() -> central.machine.getString("state").equals("verifying"));
        assertEquals(10, first.machine.getLong("plannedWork") + second.machine.getLong("plannedWork"));
        assertTrue(first.machine.getLong("plannedWork") > 0 && second.machine.getLong("plannedWork") > 0);
        l.setBlock(a, Blocks.DIRT.defaultBlockState(), 3);
        tickUntil(() -> central.machine.getString("state").equals("complete"));
        for (BlockPos p : BlockPos.betweenClosed(a, b)) assertTrue(l.getBlockState(p).isAir(), p.toString());
        assertEquals(11, count((Container) l.getBlockEntity(chest), Items.DIRT));

        press("iot.central.home_all");
        tickUntil(() -> central.machine.getString("state").equals("home"));
        assertEquals(new BlockPos(0, 65, 0), first.position);
        assertEquals(new BlockPos(6, 65, 0), second.position);
    }

    // J9: a recheck that finds a block put back after the chest was broken ends the run in the chest error.
    @Test
    void recheckWithoutItsChestEndsInAnError() {
        setUp();
        tickUntil(() -> central.machine.getString("state").equals("verifying"));
        TestHost.level.setBlock(a, Blocks.DIRT.defaultBlockState(), 3); TestHost.level.setBlock(chest, Blocks.AIR.defaultBlockState(), 3);
        tickUntil(() -> central.machine.getString("state").equals("error"));
        assertEquals("iot.error.chest", central.machine.getString("lastError"));
    }

    // J9: "stop" halts the team and drops the plan; a member resumed on its own then mines just its sector, unlinked.
    @Test
    void stoppedTeamMemberResumesAloneOnItsSector() {
        setUp();
        tickUntil(() -> first.machine.getLong("mined") > 0);
        press("iot.miner.stop");
        assertEquals("", first.machine.getString("job")); assertEquals("", second.machine.getString("job"));
        assertEquals("idle", central.machine.getString("state"));
        assertTrue(!CountedMiningPlan.get(TestHost.server).exists(central.id));
        long seconds = second.machine.getLong("mined");
        Miners.open(first); press("iot.miner.start");
        tickUntil(() -> first.machine.getString("state").equals("complete"));
        assertTrue(!first.machine.hasUUID("central"));
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.of(first.machine.getLong("a")), BlockPos.of(first.machine.getLong("b"))))
            assertTrue(!TestHost.level.getBlockState(p).is(Blocks.DIRT), p.toString());
        assertEquals(seconds, second.machine.getLong("mined"));
    }
}
