/*
 * Checks that a miner's notices reach its owner's phone by running a miner to the end of a
 * one-block area and then watching ModNetwork.CLIENT_MESSAGES. The owner starts with slot 35 empty
 * and, while no phone is there, the notices stay queued in the device record. After a phone is put
 * in slot 35 they are delivered one at a time, about a second apart. tickUntil advances server and
 * client together, up to 400 ticks, and fails if its condition is still false.
 */
package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.ModNetwork;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoneNotificationsTest {
    @TempDir Path world;

    /**
     * CLIENT_MESSAGES is a static list, so it is cleared here to keep one test's messages from
     * leaking into the next.
     */
    @AfterEach void stop() { TestHost.stop(); ModNetwork.CLIENT_MESSAGES.clear(); }

    static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { TestHost.tick(1); Minecraft.getInstance().tick(); }
        // The condition is checked once more after the loop, so running out of ticks fails the
        // test.
        assertTrue(done.getAsBoolean());
    }

    // J35: a miner that finishes its area queues a notice, which reaches its owner's phone as a system message
    // once the owner carries a phone with service, one notice per device each second.
    @Test
    void aFinishedMinersNoticeReachesItsOwnersPhone() {
        var p = TestHost.start(world); TestHost.client(); TestHost.coverage(p);
        // Empties slot 35, the slot the phone is put into later.
        p.getInventory().setItem(35, ItemStack.EMPTY);
        BlockPos home = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0)), chest = home.west();
        TestHost.level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        var d = DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(home)).deviceId);
        p.setPos(0.5, 65, 3.5); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(p, home);
        TestHost.press("iot.miner.tab.program"); TestHost.press("iot.miner.mode.tunnel"); TestHost.press("iot.miner.mode.flatten");
        var boxes = Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
        int[] corner = {home.getX() + 1, home.getY(), home.getZ()}, box = {chest.getX(), chest.getY(), chest.getZ()};
        // Boxes 1 to 3 and 4 to 6 get the same corner, the block east of home, which makes a
        // one-block area; boxes 7 to 9 get the chest's position. Box 0 is left as it is.
        for (int i = 0; i < 3; i++) { boxes.get(1 + i).setValue("" + corner[i]); boxes.get(4 + i).setValue("" + corner[i]); boxes.get(7 + i).setValue("" + box[i]); }
        TestHost.press("iot.save");
        // An empty IoTClient.error shows the save was accepted.
        assertEquals("", IoTClient.error);
        TestHost.tick(4); TestHost.press("iot.miner.tab.status"); TestHost.press("iot.miner.start");
        tickUntil(() -> d.machine.getString("state").equals("complete"));
        // A second notice is queued by hand, so two are waiting.
        PhoneNotifications.enqueue(d, "second");
        TestHost.tick(40);
        // Forty ticks without a phone deliver nothing.
        assertEquals(List.of(), ModNetwork.CLIENT_MESSAGES);

        p.getInventory().setItem(35, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        tickUntil(() -> !ModNetwork.CLIENT_MESSAGES.isEmpty());
        assertEquals(new ModNetwork.MessageClientPayload("Sistema", d.name, d.name + " concluiu o trabalho de mineracao.", true), ModNetwork.CLIENT_MESSAGES.get(0));
        // Only one message arrives at first, though two were queued.
        assertEquals(1, ModNetwork.CLIENT_MESSAGES.size());
        tickUntil(() -> ModNetwork.CLIENT_MESSAGES.size() == 2);
        assertEquals("second", ModNetwork.CLIENT_MESSAGES.get(1).text());
        // Tag type 8 is NBT's string type; the queue is empty once both notices are delivered.
        assertEquals(0, d.machine.getList("notifications", 8).size());
    }
}
