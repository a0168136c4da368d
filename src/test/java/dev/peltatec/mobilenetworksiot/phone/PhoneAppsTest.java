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
import dev.peltatec.mobilenetworksiot.mixin.PhoneScreenMixin;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.AfterEach;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PhoneScreenMixin adds the home apps and opens them (mixins do not apply on the stand-ins): its handlers called as injected. */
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

    /** Calls one of PhoneScreenMixin's injected handlers on the phone, as its injection does. */
    static void inject(PhoneScreenMixin phone, String handler, Object... args) throws ReflectiveOperationException {
        Method m = Arrays.stream(PhoneScreenMixin.class.getDeclaredMethods()).filter(h -> h.getName().equals(handler)).findFirst().orElseThrow();
        m.setAccessible(true); m.invoke(phone, args);
    }

    /** The phone's home apps, PhoneScreen.homeApps's list as iot$apps returns it. */
    static List<Object> homeApps(PhoneScreenMixin phone) throws ReflectiveOperationException {
        Method own = PhoneScreen.class.getDeclaredMethod("homeApps"); own.setAccessible(true);
        var returned = new CallbackInfoReturnable<List<Object>>("homeApps", true, new ArrayList<>((List<?>) own.invoke(new PhoneScreen())));
        inject(phone, "iot$apps", returned);
        return returned.getReturnValue();
    }

    static String label(Object app) {
        try { Method label = app.getClass().getDeclaredMethod("label"); label.setAccessible(true); return (String) label.invoke(app); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Opens the home app with this label through iot$open; gives whether the phone's own opening was cancelled. */
    static boolean open(PhoneScreenMixin phone, String app) throws ReflectiveOperationException {
        var info = new CallbackInfo("openHomeApp", true);
        for (Object a : homeApps(phone)) if (label(a).equals(app)) inject(phone, "iot$open", a, info);
        return info.isCancelled();
    }

    // J37: the phone's home lists IoT and IoT Helper, and Storage once a hub is reachable; each opens its screen
    // (the phone's own apps stay its own), and the IoT Helper's camera lesson shows its guide's second step.
    @Test
    void theHomeAppsOpenTheirScreens() throws Exception {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        var phone = new PhoneScreenMixin() {};
        inject(phone, "iot$refreshApps", new CallbackInfo("initFixed", false));
        assertEquals(List.of("Networks", "Messages", "Maps", "IoT", "IoT Helper"), homeApps(phone).stream().map(PhoneAppsTest::label).toList());
        var hub = Phone.placed(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(4, 64, 0));
        p.setPos(0.5, 65, 0.5); Phone.ticks(4);
        inject(phone, "iot$refreshApps", new CallbackInfo("initFixed", false));
        assertFalse(open(phone, "Networks"));
        assertTrue(open(phone, "Storage"));
        assertTrue(p.containerMenu instanceof StorageMenu menu && menu.hub.equals(hub.id));
        assertInstanceOf(StorageHubScreen.class, Minecraft.getInstance().screen);
        p.closeContainer();
        assertTrue(open(phone, "IoT"));
        assertInstanceOf(DeviceListScreen.class, Minecraft.getInstance().screen);

        assertTrue(open(phone, "IoT Helper"));
        var helper = (IoTHelperScreen) Minecraft.getInstance().screen;
        Phone.press(IoTAddon.CAMERA_ITEM.get().getDescriptionId());
        Phone.press("iot.helper.next");
        var lines = new ArrayList<String>();
        var mc = Minecraft.getInstance();
        Method content = IoTHelperScreen.class.getDeclaredMethod("content", GuiGraphics.class, int.class, int.class, float.class); content.setAccessible(true);
        content.invoke(helper, new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { lines.add(FormattedCharSequence.plainText(text)); return x; }
        }, 0, 0, 0f);
        assertTrue(lines.contains("iot.guide.camera.1"), lines.toString());
    }
}
