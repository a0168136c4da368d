/*
 * Drives a fast miner through its own screen and simulated right clicks, then ticks the host until
 * its recorded state changes. The test sets up an area with no chest click, so the record's chest
 * is the miner itself. It then checks three things: that a full inventory stops the run and drops
 * the job; that a restart mines the area into the miner's own slots; and that a completion message
 * reaches the client.
 */
package dev.peltatec.mobilenetworksiot.miner;

import static dev.peltatec.mobilenetworksiot.miner.Miners.click;
import static dev.peltatec.mobilenetworksiot.miner.Miners.press;
import static dev.peltatec.mobilenetworksiot.miner.Miners.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.ModNetwork;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastMinerTest {
    @TempDir Path world;

    /**
     * Clearing the captured client messages matters because the last assertion reads the first
     * message in that list.
     */
    @AfterEach void stop() { TestHost.stop(); ModNetwork.CLIENT_MESSAGES.clear(); }

    // J8: a fast miner, its own chest, is given an area by two clicks (no chest click) and mines it into its own inventory.
    // Full, it stops with its items kept; "Deposit now" leaves it at work; it ends complete with all it mined kept and
    // notifies the phone.
    @Test
    void fastMinerMinesItsArea() {
        TestHost.start(world); TestHost.client();
        var l = TestHost.level;
        var d = Miners.place(IoTAddon.FAST_MINER_ITEM.get(), new BlockPos(0, 64, 0));
        // The corners span two blocks east and two south at the miner's height, which is four
        // gravel blocks and matches the count of 4 checked at the end.
        BlockPos a = d.position.east(), b = d.position.east(2).south();
        for (BlockPos p : BlockPos.betweenClosed(a, b)) l.setBlock(p, Blocks.GRAVEL.defaultBlockState(), 3);
        TestHost.player.setPos(0.5, 65, 3.5);
        Miners.open(d);
        press("iot.miner.tab.program"); press("iot.miner.mode.tunnel"); press("iot.miner.mode.flatten"); press("iot.selection.area");
        click(a); click(b);
        // With no chest click, the chest field holds the miner's own position packed as a long.
        assertEquals(d.position.asLong(), d.machine.getLong("chest"));
        var own = l.getCapability(Capabilities.ItemHandler.BLOCK, d.position, null);
        // Twenty-seven full stacks of dirt leave no room for the first mined block, which forces
        // the chest_full stop.
        for (int i = 0; i < 27; i++) own.insertItem(i, new ItemStack(Items.DIRT, 64), false);
        Miners.open(d); press("iot.miner.start");
        tickUntil(() -> d.machine.getString("state").equals("chest_full"));
        // An empty job shows the full stop ended the run instead of leaving a job to resume.
        assertEquals("", d.machine.getString("job"));
        for (int i = 0; i < 27; i++) assertEquals(64, own.extractItem(0, 64, false).getCount());
        // Coverage is given before the run whose completion is later expected on the client as a
        // message.
        TestHost.coverage(TestHost.player);
        press("iot.miner.start");
        tickUntil(() -> d.machine.getLong("mined") == 1);
        press("iot.miner.deposit_now");
        // For a fast miner, deposit now keeps the job at work, since its chest is the miner itself
        // and there is nowhere to deliver to.
        assertEquals("work", d.machine.getString("job"));
        tickUntil(() -> d.machine.getString("state").equals("complete"));
        for (BlockPos p : BlockPos.betweenClosed(a, b)) assertTrue(!l.getBlockState(p).is(Blocks.GRAVEL), p.toString());
        own = l.getCapability(Capabilities.ItemHandler.BLOCK, d.position, null);
        assertTrue(own.getStackInSlot(0).is(Items.GRAVEL) && own.getStackInSlot(0).getCount() == 4);
        tickUntil(() -> !ModNetwork.CLIENT_MESSAGES.isEmpty());
        // The message starts with the device's record name.
        assertEquals(d.name + " concluiu o trabalho de mineracao.", ModNetwork.CLIENT_MESSAGES.get(0).text());
    }
}
