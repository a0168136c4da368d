package dev.peltatec.mobilenetworksiot.miner;

import static dev.peltatec.mobilenetworksiot.miner.Miners.boxes;
import static dev.peltatec.mobilenetworksiot.miner.Miners.press;
import static dev.peltatec.mobilenetworksiot.miner.Miners.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinerRulesTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** The program tab's boxes: a, b and chest (x y z each) and the tunnel length. */
    static void program(BlockPos chest, String length) {
        var box = boxes();
        box.get(7).setValue("" + chest.getX()); box.get(8).setValue("" + chest.getY()); box.get(9).setValue("" + chest.getZ());
        box.get(11).setValue(length);
        press("iot.save");
    }

    // J7: refusals before and while programming (no chest yet, a chest-only reselection before any area, a chest that
    // is no inventory, a zero tunnel, deposit now while idle), then a tunnel ahead of a north-facing miner: three wide, two high, length long.
    @Test
    void refusalsAndTheTunnelBox() {
        TestHost.start(world); TestHost.client();
        var l = TestHost.level;
        var d = Miners.place(IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos o = d.position, chest = o.south();
        l.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-2, 0, -3), o.offset(2, 1, -1))) l.setBlock(p, Blocks.GRAVEL.defaultBlockState(), 3);
        TestHost.player.setPos(0.5, 65, 3.5);
        Miners.open(d);

        press("iot.miner.start");
        assertEquals("iot.error.chest", IoTClient.error);
        press("iot.miner.tab.program"); press("iot.selection.chest");
        assertEquals("iot.error.selection_area_first", IoTClient.error);
        program(o.below(), "2");
        assertEquals("iot.error.chest", IoTClient.error);
        program(chest, "0");
        assertEquals("iot.error.tunnel_length", IoTClient.error);
        program(chest, "2");
        assertEquals("", IoTClient.error);
        assertEquals("tunnel", d.machine.getString("mode"));
        // Deposit now leaves an idle miner as it is: it has no job to resume.
        var items = MinerRuntime.inventory(l, d); items.setItem(0, new ItemStack(Items.DIRT)); MinerRuntime.saveInventory(l, d, items);
        press("iot.miner.tab.status"); press("iot.miner.deposit_now");
        assertEquals("idle", d.machine.getString("state"));

        press("iot.miner.start");
        tickUntil(() -> d.machine.getString("state").equals("complete"));
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-2, 0, -3), o.offset(2, 1, -1))) {
            boolean tunnel = Math.abs(p.getX()) <= 1 && p.getZ() >= -2; // ahead is north, across is x
            assertEquals(!tunnel, l.getBlockState(p).is(Blocks.GRAVEL), p.toString());
        }
        assertEquals(12, d.machine.getLong("mined"));
    }
}
