package dev.peltatec.mobilenetworksiot.storage;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** The storage tests' world: a hub with cable and chests, the owner's phone coverage, and what the hub screen shows. */
final class Storage {
    static final BlockPos HUB = new BlockPos(0, 65, 0);

    private Storage() {}

    /** The owner's phone on network "net", covered by an antenna at the origin. */
    static void coverage(ServerPlayer p) {
        var data = MobileNetworkData.get(TestHost.level);
        data.createNetwork("net", "Net", p.getUUID()); data.selectNetwork(p.getUUID(), "net");
        data.addAntenna("tower", TestHost.level.dimension().location().toString(), BlockPos.ZERO, AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        p.getInventory().setItem(35, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
    }

    /** A hub at HUB with cable along x from 1 to length; gives the hub's position. */
    static BlockPos hub(ServerPlayer p, int length) {
        TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), HUB.below());
        for (int x = 1; x <= length; x++) TestHost.place(p, IoTAddon.CABLE_ITEM.get(), new BlockPos(x, 64, 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setPos(0.5, 65, 3.5);
        return HUB;
    }

    /** A single chest at pos holding the stacks; gives its inventory. */
    static Container chest(BlockPos pos, ItemStack... stacks) {
        TestHost.level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        var chest = (Container) TestHost.level.getBlockEntity(pos);
        for (int i = 0; i < stacks.length; i++) chest.setItem(i, stacks[i]);
        return chest;
    }

    /** The owner right-clicks pos holding the item. */
    static void use(ServerPlayer p, ItemStack held, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        TestHost.use(p, pos);
    }

    /** Client ticks: the open screen polls and the replies reach it. */
    static void clientTicks(int n) { for (int i = 0; i < n; i++) Minecraft.getInstance().tick(); }

    /** The hub screen's stock grid as drawn: "item id count" per cell, in order ("*" marks craftable). */
    static List<String> shown(StorageHubScreen screen) {
        var cells = new ArrayList<String>();
        var mc = Minecraft.getInstance();
        screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override public void renderItem(ItemStack stack, int x, int y) { cells.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()); }
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                if (!cells.isEmpty() && !cells.getLast().contains(" ")) cells.set(cells.size() - 1, cells.getLast() + " " + text);
                return 0;
            }
        }, 0, 0, 0);
        // Slot items of the menu are drawn by the same call; only the stock cells carry a count.
        return cells.stream().filter(c -> c.contains(" ")).toList();
    }

    /** Center of the stock cell at index on the hub screen. */
    static double[] cell(StorageHubScreen screen, int index) {
        return new double[] {screen.stockX() + index % StorageHubScreen.COLUMNS * StorageHubScreen.CELL + 9, screen.stockY() + index / StorageHubScreen.COLUMNS * StorageHubScreen.CELL + 9};
    }
}
