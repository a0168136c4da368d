package dev.peltatec.mobilenetworksiot.miner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** What the owner does with miners: places them, the screwdriver on one, its screen's buttons and boxes, selection clicks. */
final class Miners {
    private Miners() {}

    /** The owner places the machine on a stone block at ground and gets its record. */
    static DeviceRecord place(ItemLike machine, BlockPos ground) {
        BlockPos at = TestHost.place(TestHost.player, machine, ground);
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(at)).deviceId);
    }

    /** The screwdriver on the device opens its screen with a local token. */
    static void open(DeviceRecord d) {
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(TestHost.player, d.position);
    }

    /** Presses the open screen's button with this label (a lang key or plain text), then waits out the request throttle (4 ticks). */
    static void press(String label) {
        TestHost.press(label); TestHost.tick(4);
    }

    /** The open screen's text boxes, in the order it added them. */
    static List<EditBox> boxes() {
        return Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
    }

    /** A right click on the block with the main hand, as the host posts it. */
    static void click(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(TestHost.player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) TestHost.tick(1);
        assertTrue(done.getAsBoolean());
    }

    static int count(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
