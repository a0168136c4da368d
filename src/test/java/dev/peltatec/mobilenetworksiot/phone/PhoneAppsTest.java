package dev.peltatec.mobilenetworksiot.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.client.DeviceListScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.IoTHelperScreen;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.client.StoragePhoneApp;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PhoneScreenMixin adds the home apps and opens them (mixins do not apply on the stand-ins): what each app opens. */
class PhoneAppsTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J6: the phone's storage app shows once the owner has a hub, and opens the nearest reachable hub's storage menu.
    @Test
    void theStorageAppOpensTheNearestReachableHub() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var far = Phone.placed(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(12, 64, 0));
        var near = Phone.placed(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(4, 64, 0));
        p.setPos(0.5, 65, 0.5);
        Minecraft.getInstance().setScreen(new PhoneScreen());
        StoragePhoneApp.refresh();
        assertTrue(StoragePhoneApp.available());
        StoragePhoneApp.open();
        assertTrue(p.containerMenu instanceof StorageMenu menu && menu.hub.equals(near.id) && menu.initial.getBoolean("storageApp"));
        assertInstanceOf(StorageHubScreen.class, Minecraft.getInstance().screen);

        // A disabled hub is passed over for the next one; without the phone there is no storage app.
        p.closeContainer(); near.enabled = false;
        Phone.ticks(4);
        StoragePhoneApp.open();
        assertTrue(p.containerMenu instanceof StorageMenu menu && menu.hub.equals(far.id));
        p.closeContainer(); p.getInventory().removeItem(35, 1);
        Phone.ticks(4);
        StoragePhoneApp.refresh();
        assertFalse(StoragePhoneApp.available());
        StoragePhoneApp.open();
        assertEquals("iot.error.phone", IoTClient.error);
        assertFalse(p.containerMenu instanceof StorageMenu);
    }

    // J37: the IoT app opens the device list and the IoT Helper its catalog, whose items open step-by-step lessons.
    @Test
    void theIoTAndHelperAppsOpenTheirScreens() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        IoTClient.openList();
        assertInstanceOf(DeviceListScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(new IoTHelperScreen());
        Phone.press(IoTAddon.CAMERA_ITEM.get().getDescriptionId());
        Phone.press("iot.helper.recipe");
        Phone.press("iot.helper.instructions");
        Phone.press("iot.helper.next");
        Phone.press("iot.back");
        Phone.press("iot.next");
        Minecraft.getInstance().screen.onClose();
        assertInstanceOf(PhoneScreen.class, Minecraft.getInstance().screen);
    }
}
