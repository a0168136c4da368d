package dev.peltatec.mobilenetworksiot.miner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinerTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** The player presses the screen's button with this label. */
    static void press(String key) {
        ((Button) Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof Button b
                && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key)).findFirst().orElseThrow()).onPress();
    }

    /** The player right-clicks the block with what is in the main hand, as the host posts it. */
    static void click(ServerPlayer p, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) TestHost.tick(1);
        assertTrue(done.getAsBoolean());
    }

    static int count(Container c, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    // J7: a miner given an area of several block kinds, a chest and a filter mines it block by block, deposits
    // on request and resumes, delivers, notifies and goes home; a bad area is refused with its error key.
    @Test
    void minerMinesItsAreaIntoTheChestAndGoesHome() {
        ServerPlayer p = TestHost.start(world); TestHost.client();
        var l = TestHost.level;
        BlockPos home = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0)), chest = home.west();
        l.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        l.setBlock(home.east(), Blocks.STONE.defaultBlockState(), 3); l.setBlock(home.east(2), Blocks.DIRT.defaultBlockState(), 3);
        l.setBlock(home.east().south(), Blocks.OAK_PLANKS.defaultBlockState(), 3); l.setBlock(home.east(2).south(), Blocks.GRAVEL.defaultBlockState(), 3);
        p.setPos(0.5, 65, 3.5); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(p, home);
        DeviceRecord d = DeviceStore.get(TestHost.server).find(((MinerBlockEntity) l.getBlockEntity(home)).deviceId);

        // Program tab: a "mine" area below the bedrock layer is refused.
        press("iot.miner.tab.program"); press("iot.miner.mode.tunnel"); press("iot.miner.mode.flatten");
        var boxes = Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
        boxes.get(2).setValue("-60");
        press("iot.save");
        assertEquals("iot.error.bedrock_layer", IoTClient.error);

        // Filter tab: everything but dirt; then the area by two clicks and the chest by a third.
        press("iot.miner.tab.filter"); press("iot.miner.filter.off"); press("iot.miner.filter.yes");
        EditBox search = (EditBox) Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        search.setValue("minecraft:dirt");
        Minecraft.getInstance().screen.mouseClicked(search.getX() + 2, search.getY() + 30, 0);
        press("iot.miner.tab.program"); press("iot.selection.area");
        click(p, home.east()); click(p, home.east(2).south()); click(p, chest);
        assertEquals("mine", d.machine.getString("mode"));
        assertEquals("no", d.machine.getString("filterMode"));

        TestHost.use(p, home); press("iot.miner.start");
        tickUntil(() -> d.machine.getLong("mined") == 1);
        press("iot.miner.deposit_now");
        assertEquals("deliver", d.machine.getString("job"));
        Container box = (Container) l.getBlockEntity(chest);
        tickUntil(() -> d.machine.getString("job").equals("work") && count(box, Items.STONE) == 1);
        tickUntil(() -> d.machine.getString("state").equals("complete"));
        for (BlockPos mined : new BlockPos[]{home.east(), home.east(2), home.east().south(), home.east(2).south()}) assertTrue(l.getBlockState(mined).isAir());
        assertEquals(0, count(box, Items.DIRT)); assertEquals(1, count(box, Items.OAK_PLANKS)); assertEquals(1, count(box, Items.GRAVEL));
        assertTrue(d.machine.getList("notifications", 8).getString(0).contains("concluiu"));

        press("iot.miner.return");
        tickUntil(() -> d.machine.getString("state").equals("home"));
        assertEquals(home, d.position);
        assertTrue(l.getBlockEntity(home) instanceof MinerBlockEntity);
    }
}
