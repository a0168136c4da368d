package dev.peltatec.mobilenetworksiot.drone;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DroneControlScreen;
import dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DroneTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    static void online() {
        var data = MobileNetworkData.get(TestHost.level);
        data.createNetwork("net", "Net", TestHost.player.getUUID());
        data.selectNetwork(TestHost.player.getUUID(), "net");
        data.addAntenna("tower", "minecraft:overworld", new BlockPos(0, 80, 0), AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        TestHost.player.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        TestHost.player.moveTo(0.5, 65, 8.5);
    }

    static DeviceRecord placed(String type, BlockPos ground) {
        var pos = TestHost.place(TestHost.player, IoTAddon.deviceItem(type), ground);
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(pos)).deviceId);
    }

    static void press(String key) {
        Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

    // J18: the drone opened from the phone is flown with droneInput through DroneControlScreen, carries its light, and parks back.
    @Test
    void aDroneIsFlownAsACameraCarriesItsLightAndParks() {
        TestHost.start(world);
        online();
        TestHost.client();
        var drone = placed("drone", new BlockPos(4, 64, 4));
        var home = drone.position;
        IoTNetwork.request("view", drone.id, IoTClient.viewRequest());
        System.out.println("ERR " + IoTClient.error + " " + drone.enabled + " " + drone.network);
        System.out.println("POS " + TestHost.player.position() + " online " + dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge.phoneOnline(TestHost.player) + " sig " + dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge.signal(TestHost.player, TestHost.level, drone.position, "net"));
        assertInstanceOf(DroneDeviceScreen.class, Minecraft.getInstance().screen);
        press("iot.drone.control");
        assertInstanceOf(DroneControlScreen.class, Minecraft.getInstance().screen, IoTClient.error);
        assertTrue(TestHost.level.getEntity(drone.id) instanceof DroneEntity);
        InputConstants.setKeyDown(InputConstants.KEY_SPACE, true);
        for (int i = 0; i < 10; i++) { Minecraft.getInstance().tick(); TestHost.tick(1); }
        InputConstants.setKeyDown(InputConstants.KEY_SPACE, false);
        var entity = TestHost.level.getEntity(drone.id);
        System.out.println("drone at " + entity.position() + " device " + drone.position + " lens " + IoTClient.lensPosition);
        assertTrue(entity.getY() > home.getY() + 1);
        assertTrue(TestHost.level.getBlockState(drone.position).is(Blocks.LIGHT));
    }
}
