package dev.peltatec.mobilenetworksiot.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.ChargerScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChargerTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** Places a charger, puts a drained multitool in the player's hotbar and opens the charger's menu by using the block with an empty hand. */
    private static ChargerMenu open(ServerPlayer player, BlockPos ground) {
        BlockPos charger = TestHost.place(player, IoTAddon.CHARGER_ITEM.get(), ground);
        ItemStack tool = new ItemStack(IoTAddon.SMART_MULTITOOL.get());
        tool.setDamageValue(SmartMultitool.CAPACITY);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(1, tool);
        TestHost.level.getBlockState(charger).useWithoutItem(TestHost.level, player, new BlockHitResult(Vec3.atCenterOf(charger), Direction.UP, charger, false));
        ChargerMenu menu = (ChargerMenu) player.containerMenu;
        // Shift-click from the second hotbar slot (menu slot 33) into the battery bays.
        menu.quickMoveStack(player, 33);
        return menu;
    }

    // J28: a multitool put in the charger's menu is charged from sunlight under open sky; the screen reads it.
    @Test
    void chargesAMultitoolUnderOpenSky() {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        ChargerMenu menu = open(player, new BlockPos(0, 64, 0));
        assertTrue(Minecraft.getInstance().screen instanceof ChargerScreen);
        TestHost.tick(10);
        ItemStack bay = menu.getSlot(0).getItem();
        assertEquals(1000, SmartMultitool.battery(bay));
        assertEquals(0, menu.solarStatus());
        assertEquals(1000, menu.deviceEnergy(0));
        assertEquals(SmartMultitool.CAPACITY, menu.deviceCapacity(0));
    }

    // J28: at night or under a roof nothing charges; an item without energy stays out of the bays.
    @Test
    void noSunNoChargeAndOnlyChargeableItemsGoIn() {
        ServerPlayer player = TestHost.start(world);
        ChargerMenu roofed = open(player, new BlockPos(0, 64, 0));
        TestHost.level.setBlock(new BlockPos(0, 80, 0), Blocks.STONE.defaultBlockState(), 3);
        TestHost.tick(5);
        assertEquals(2, roofed.solarStatus());
        assertEquals(0, SmartMultitool.battery(roofed.getSlot(0).getItem()));

        player.closeContainer();
        TestHost.level.setDayTime(13_000);
        ChargerMenu night = open(player, new BlockPos(8, 64, 0));
        TestHost.tick(5);
        assertEquals(1, night.solarStatus());
        assertEquals(0, SmartMultitool.battery(night.getSlot(0).getItem()));

        player.getInventory().setItem(2, new ItemStack(Items.DIRT));
        night.quickMoveStack(player, 34);
        assertTrue(night.getSlot(1).getItem().isEmpty());
    }
}
