package dev.peltatec.mobilenetworksiot.automation;

import static dev.peltatec.mobilenetworksiot.automation.Machines.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForesterTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** A forester and an oak trunk of three logs on dirt at x, z, topped with leaves (persistent: placed by a player). */
    static void tree(int x, int z, boolean persistent) {
        var l = TestHost.level;
        l.setBlock(new BlockPos(x, 64, z), Blocks.DIRT.defaultBlockState(), 3);
        for (int y = 65; y <= 67; y++) l.setBlock(new BlockPos(x, y, z), Blocks.OAK_LOG.defaultBlockState(), 3);
        l.setBlock(new BlockPos(x, 68, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, persistent), 3);
    }

    /** A birch of seven logs on dirt at x, z with its leaves as the game grows them: two rows five wide from the fifth log
     *  up, then two rows three wide, the top one without corners. */
    static void birch(int x, int z) {
        var l = TestHost.level;
        l.setBlock(new BlockPos(x, 64, z), Blocks.DIRT.defaultBlockState(), 3);
        for (int y = 69; y <= 72; y++)
            for (int r = y < 71 ? 2 : 1, dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (Math.abs(dx) + Math.abs(dz) < 2 * r || y == 71) l.setBlock(new BlockPos(x + dx, y, z + dz), Blocks.BIRCH_LEAVES.defaultBlockState(), 3);
        for (int y = 65; y <= 71; y++) l.setBlock(new BlockPos(x, y, z), Blocks.BIRCH_LOG.defaultBlockState(), 3);
    }

    /** The screen's area selection (x 2..6, z -1..2), then start. */
    static void start(DeviceRecord d) {
        open(d);
        press("iot.project.select");
        click(new BlockPos(2, 64, -1)); click(new BlockPos(6, 64, 2));
        open(d);
        press("iot.miner.resume");
    }

    // J13: refused before an area is selected; then the forester fells a grown birch whole, climbing the trunk, comes down
    // beside it and plants a fallen sapling where the trunk stood, remembering the cell as a nursery; the spare sapling
    // goes into the area's first plot on dirt.
    @Test
    void foresterFellsATreeAndReplantsTheSapling() {
        TestHost.start(world);
        var d = place(IoTAddon.FORESTER_ITEM.get());
        birch(6, 2);
        TestHost.level.setBlock(new BlockPos(2, 64, -1), Blocks.DIRT.defaultBlockState(), 3);
        TestHost.level.addFreshEntity(new ItemEntity(TestHost.level, 1.5, 65, 1.5, new ItemStack(Items.BIRCH_SAPLING, 2)));
        open(d);
        press("iot.miner.resume");
        assertEquals("iot.error.selection_area_first", IoTClient.error);
        start(d);
        until(() -> TestHost.level.getBlockState(new BlockPos(6, 65, 2)).is(Blocks.BIRCH_SAPLING), 600, "the sapling is replanted");
        for (int y = 66; y <= 71; y++) assertTrue(TestHost.level.getBlockState(new BlockPos(6, y, 2)).isAir());
        assertEquals(7, dev.peltatec.mobilenetworksiot.miner.MinerRuntime.inventory(TestHost.level, d).countItem(Items.BIRCH_LOG));
        assertEquals(new BlockPos(6, 65, 2).asLong(), d.machine.getList("treeNurseries", 10).getCompound(0).getLongArray("positions")[0]);
        until(() -> TestHost.level.getBlockState(new BlockPos(2, 65, -1)).is(Blocks.BIRCH_SAPLING), 200, "the spare sapling is planted");
    }

    // J13: logs under player-placed (persistent) leaves, and a tree with a branch outside the area, are left standing.
    @Test
    void buildsAndTreesReachingOutOfTheAreaAreLeft() {
        TestHost.start(world);
        var d = place(IoTAddon.FORESTER_ITEM.get());
        tree(3, -1, true);
        tree(6, 2, false);
        TestHost.level.setBlock(new BlockPos(7, 67, 2), Blocks.OAK_LOG.defaultBlockState(), 3);
        start(d);
        until(() -> d.machine.getString("state").equals("waiting_growth"), 200, "the forester finds nothing to fell");
        TestHost.tick(60);
        for (int y = 65; y <= 67; y++) {
            assertTrue(TestHost.level.getBlockState(new BlockPos(3, y, -1)).is(Blocks.OAK_LOG));
            assertTrue(TestHost.level.getBlockState(new BlockPos(6, y, 2)).is(Blocks.OAK_LOG));
        }
    }
}
