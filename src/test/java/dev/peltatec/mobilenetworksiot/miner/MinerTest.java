/*
 * Runs an ordinary miner through its screen. The test checks that a program below the bedrock
 * layer is refused, then sets an exclude filter and selects an area and a chest by clicks. It
 * mines the area, makes a deposit-now round trip mid-run, and then waits for completion and the
 * return home. Each press waits four ticks, and each tickUntil fails after 3000 ticks without its
 * condition.
 */
package dev.peltatec.mobilenetworksiot.miner;

import static dev.peltatec.mobilenetworksiot.miner.Miners.boxes;
import static dev.peltatec.mobilenetworksiot.miner.Miners.click;
import static dev.peltatec.mobilenetworksiot.miner.Miners.count;
import static dev.peltatec.mobilenetworksiot.miner.Miners.press;
import static dev.peltatec.mobilenetworksiot.miner.Miners.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinerTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J7: a miner given an area of several block kinds, a chest and a filter mines it block by block, deposits
    // on request and resumes, delivers, notifies and goes home; a bad area is refused with its error key.
    @Test
    void minerMinesItsAreaIntoTheChestAndGoesHome() {
        TestHost.start(world); TestHost.client();
        var l = TestHost.level;
        var d = Miners.place(IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos home = d.position, chest = home.west();
        l.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        // Each of the four area blocks is a different kind, so the filter outcome can be checked
        // per item in the chest.
        l.setBlock(home.east(), Blocks.IRON_BLOCK.defaultBlockState(), 3); l.setBlock(home.east(2), Blocks.DIRT.defaultBlockState(), 3);
        l.setBlock(home.east().south(), Blocks.OAK_LOG.defaultBlockState(), 3); l.setBlock(home.east(2).south(), Blocks.GRAVEL.defaultBlockState(), 3);
        TestHost.player.setPos(0.5, 65, 3.5);
        Miners.open(d);

        // Program tab: a "mine" area below the bedrock layer is refused.
        press("iot.miner.tab.program"); press("iot.miner.mode.tunnel"); press("iot.miner.mode.flatten");
        // Following the program tab's box order (a, b and chest, each as x y z), box 2 is the
        // first corner's y.
        boxes().get(2).setValue("-60");
        press("iot.save");
        assertEquals("iot.error.bedrock_layer", IoTClient.error);

        // Filter tab: everything but dirt (the first match of its search); then the area by two clicks, the chest by a third.
        press("iot.miner.tab.filter"); press("iot.miner.filter.off"); press("iot.miner.filter.yes");
        var search = boxes().get(0);
        search.setValue("minecraft:dirt");
        // The click lands two pixels in and thirty down from the search box's corner, on the first
        // result row, which picks dirt.
        Minecraft.getInstance().screen.mouseClicked(search.getX() + 2, search.getY() + 30, 0);
        press("iot.miner.tab.program"); press("iot.selection.area");
        // Once an area has been given by two clicks, the third click marks the chest.
        click(home.east()); click(home.east(2).south()); click(chest);
        assertEquals("mine", d.machine.getString("mode"));
        assertEquals("no", d.machine.getString("filterMode"));

        Miners.open(d); press("iot.miner.start");
        tickUntil(() -> d.machine.getLong("mined") == 1);
        press("iot.miner.deposit_now");
        // Deposit now on a miner with a separate chest switches its job to deliver.
        assertEquals("deliver", d.machine.getString("job"));
        Container box = (Container) l.getBlockEntity(chest);
        // The wait ends only when the miner has gone back to work and an iron block has reached
        // the chest.
        tickUntil(() -> d.machine.getString("job").equals("work") && count(box, Items.IRON_BLOCK) == 1);
        tickUntil(() -> d.machine.getString("state").equals("complete"));
        for (BlockPos mined : new BlockPos[]{home.east(), home.east(2), home.east().south(), home.east(2).south()}) assertTrue(l.getBlockState(mined).isAir());
        // Dirt was mined, since its block is air, but was kept out of the chest by the filter.
        assertEquals(0, count(box, Items.DIRT)); assertEquals(1, count(box, Items.OAK_LOG)); assertEquals(1, count(box, Items.GRAVEL));
        // The notifications are a list of string tags, NBT type 8, and the first one holds the
        // completion text.
        assertTrue(d.machine.getList("notifications", 8).getString(0).contains("concluiu"));

        press("iot.miner.return");
        tickUntil(() -> d.machine.getString("state").equals("home"));
        assertEquals(home, d.position);
        // At home, the miner is a block again with its block entity.
        assertTrue(l.getBlockEntity(home) instanceof MinerBlockEntity);
    }
}
