package dev.peltatec.mobilenetworksiot.phone;

import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The phone tests' world: devices the owner places, and the open phone screen's controls. */
final class Phone {
    private Phone() {}

    /** The owner places the item on ground and empties the hand; gives the device's record. */
    static DeviceRecord placed(ServerPlayer p, ItemLike item, BlockPos ground) {
        BlockPos pos = TestHost.place(p, item, ground);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return DeviceStore.get(TestHost.server).owned(p.getUUID()).stream().filter(d -> d.position.equals(pos)).findFirst().orElseThrow();
    }

    /** Presses the open screen's button labelled with the translation key. */
    static void press(String key) { TestHost.press(key); }

    /** The open screen's first text field. */
    static EditBox field() {
        return Minecraft.getInstance().screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
    }

    /** Server ticks, then client ticks, n each: throttles pass, open screens poll and replies reach them. */
    static void ticks(int n) { TestHost.tick(n); for (int i = 0; i < n; i++) Minecraft.getInstance().tick(); }

    /** Clicks the open list screen's card at index, at (x, y) inside the card, through the screen's own layout. */
    static void clickCard(int index, int x, int y) {
        var screen = Minecraft.getInstance().screen;
        double factor = Minecraft.getInstance().getWindow().getGuiScale() / 2.0;
        screen.mouseClicked((layout("sx") + 6 + index % 2 * (layout("cardWidth") + 6) + x) / factor, (layout("gridTop") + index / 2 * 147 + y) / factor, 0);
    }

    /** One of the open screen's layout figures (private methods of the phone screens). */
    static int layout(String name) {
        try {
            for (Class<?> c = Minecraft.getInstance().screen.getClass(); c != null; c = c.getSuperclass())
                for (var m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == 0) { m.setAccessible(true); return (int) m.invoke(Minecraft.getInstance().screen); }
            throw new AssertionError("no " + name);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The device names of the list page the client took (its cards; drawing them needs the phone's mixins). */
    static List<String> listed() { return IoTClient.devices.stream().map(t -> t.getString("name")).toList(); }
}
