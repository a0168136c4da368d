package dev.peltatec.mobilenetworksiot.automation;

import static org.junit.jupiter.api.Assertions.fail;

import com.nathan.mobilenetworks.MobileNetworks;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** What the owner does at a machine: the screwdriver on it, its screen's buttons, the selection clicks. */
final class Machines {
    private Machines() {}

    /** A stone floor at y 64 under the machines, the owner standing at (2.5, 65, -3.5) with the client joined. */
    static DeviceRecord place(net.minecraft.world.level.ItemLike machine) {
        TestHost.client();
        for (int x = -4; x <= 8; x++) for (int z = -5; z <= 5; z++) TestHost.level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
        BlockPos at = TestHost.place(TestHost.player, machine, new BlockPos(0, 64, 0));
        TestHost.player.setPos(2.5, 65, -3.5);
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(at)).deviceId);
    }

    /** The screwdriver on the machine opens its screen with a local token. */
    static void open(DeviceRecord d) {
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(TestHost.player, d.position);
    }

    /** Presses the open screen's button with this label, then waits out the request throttle (4 ticks). */
    static void press(String key) {
        TestHost.press(key); TestHost.tick(4);
    }

    /** The widgets of the open screen, in the order it added them. */
    static java.util.List<AbstractWidget> widgets() {
        return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** Runs the server until the condition holds, at most the given number of ticks. */
    static void until(java.util.function.BooleanSupplier done, int ticks, String what) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i += 6) TestHost.tick(6);
        if (!done.getAsBoolean()) fail("not within " + ticks + " ticks: " + what);
    }

    /** A selection click with the screwdriver on the block, as the host posts it. */
    static void click(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(TestHost.player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
