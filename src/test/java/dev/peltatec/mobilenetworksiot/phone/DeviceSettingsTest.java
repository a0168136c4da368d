/*
 * Runs the screwdriver-opened device settings screen end to end on a test host with a client.
 * Cameras are placed with Phone.placed and the screen is opened with TestHost.use. The test edits
 * the screen's first text field, presses buttons by translation key, and then checks the camera's
 * record, its block state and IoTClient.error. The second test keeps one screen across several
 * saves and runs Phone.ticks(4) before each new request, so server and client ticks pass between
 * them.
 */
package dev.peltatec.mobilenetworksiot.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.camera.CameraBlock;
import dev.peltatec.mobilenetworksiot.client.DeviceSettingsScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceSettingsTest {
    @TempDir Path world;

    /**
     * Stopping the host after each test lets every test start a fresh host in its own temporary
     * world.
     */
    @AfterEach void stop() { TestHost.stop(); }

    // J4: the screwdriver on a camera opens its settings; saving renames, disables and aims it on the owner's network, and the screen closes.
    @Test
    void theScrewdriverOpensSettingsThatRenameDisableAndAimTheCamera() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        // The player stands 3.5 blocks from the camera along z, which is close enough for the save
        // to be accepted.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get())); p.setPos(2.5, 65, 5.5);
        TestHost.use(p, camera.position);
        assertInstanceOf(DeviceSettingsScreen.class, Minecraft.getInstance().screen);
        Phone.field().setValue("Gate");
        Phone.press("iot.power.on"); Phone.press("iot.pitch.down"); Phone.press("iot.yaw.right");
        Phone.press("iot.save");
        assertNull(Minecraft.getInstance().screen);
        assertEquals("Gate", camera.name); assertFalse(camera.enabled); assertEquals("net", camera.network);
        assertEquals(45f, camera.pitch); assertEquals(45f, camera.yaw);
        // The block's YAW property reads 2 once the camera's yaw is 45.
        assertEquals(2, TestHost.level.getBlockState(camera.position).getValue(CameraBlock.YAW));
    }

    // J4: a name another of the owner's devices has (in any case) is refused and changes nothing; a spent token or a player
    // out of reach is refused as a missing screwdriver.
    @Test
    void duplicateNamesSpentTokensAndDistanceAreRefused() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var first = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(4, 64, 2));
        String name = camera.name;
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get())); p.setPos(4.5, 65, 5.5);
        TestHost.use(p, camera.position);
        // Padding and upper-casing the other camera's name checks that the duplicate test ignores
        // surrounding spaces and letter case.
        Phone.field().setValue(" " + first.name.toUpperCase() + " ");
        Phone.press("iot.save");
        assertEquals("iot.error.duplicate", IoTClient.error);
        assertInstanceOf(DeviceSettingsScreen.class, Minecraft.getInstance().screen);
        assertEquals(name, camera.name);

        // The screen is kept here because a successful save closes it, and it is reopened below.
        var settings = Minecraft.getInstance().screen;
        Phone.ticks(4);
        Phone.field().setValue("Gate");
        Phone.press("iot.save");
        assertEquals("Gate", camera.name);
        Phone.ticks(4);
        // The reopened screen still holds the token its earlier save spent, so this save is
        // refused.
        Minecraft.getInstance().setScreen(settings);
        Phone.field().setValue("Again");
        Phone.press("iot.save");
        assertEquals("iot.error.screwdriver", IoTClient.error);
        // A fresh use gives a new screen, so the next refusal can only come from distance.
        TestHost.use(p, camera.position);
        Phone.ticks(4);
        // This moves the player from 3.5 to 10.5 blocks from the camera along z.
        p.setPos(4.5, 65, 12.5);
        Phone.field().setValue("Far");
        Phone.press("iot.save");
        assertEquals("iot.error.screwdriver", IoTClient.error);
        // Neither refused save changed the name.
        assertEquals("Gate", camera.name);
    }
}
