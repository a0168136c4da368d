/*
 * Tests the rescuer drone. With a phone, a rescue request sends it to the owner; it waits there
 * for the owner to mount, flies home, and the HUD reports each stage. Without a phone the request
 * is refused. hud() renders one frame of RescueStatusHud into a GuiGraphics that records each
 * drawString call's plain text instead of drawing, so the tests compare translation keys and
 * coordinates as text.
 */
package dev.peltatec.mobilenetworksiot.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.RescueStatusHud;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RescueTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** The lines the rescue HUD draws in one frame. */
    private static List<String> hud() {
        var lines = new ArrayList<String>();
        var mc = Minecraft.getInstance();
        RescueStatusHud.render(new RenderGuiEvent.Post(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            // Captures the text as plain characters and returns x; only this drawString overload
            // is recorded.
            @Override public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                lines.add(FormattedCharSequence.plainText(text));
                return x;
            }
        }, new DeltaTracker.Timer()));
        return lines;
    }

    // J19: sent from the phone in an emergency, the rescuer flies to its owner, carries the mounted owner home, and the HUD shows its status,
    // ending with "At home" at home's position.
    @Test
    void aRescuerFetchesItsOwnerHomeAndReportsToTheHud() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var rescuer = Owner.placed("rescuer", new BlockPos(4, 64, 2));
        var home = rescuer.position;
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The owner moves to (0.5, 65, 20.5), so the arrival line later reports block 0 65 20.
        TestHost.player.moveTo(0.5, 65, 20.5);
        IoTNetwork.request("view", rescuer.id, IoTClient.viewRequest());
        assertInstanceOf(DroneDeviceScreen.class, Minecraft.getInstance().screen);
        TestHost.press("iot.rescuer.rescue");
        assertEquals("rescue", rescuer.machine.getString("job"));
        Minecraft.getInstance().setScreen(null);
        // Waits at most 200 paired ticks for the job to become waiting_rider; the next assert
        // fails if it never does.
        for (int i = 0; i < 200 && !rescuer.machine.getString("job").equals("waiting_rider"); i++) Owner.tick(1);
        assertEquals("waiting_rider", rescuer.machine.getString("job"));
        Owner.tick(20);
        // The first HUD line is the arrival key followed by the owner's block coordinates.
        assertEquals("iot.rescuer.arrived_info 0 65 20", hud().get(0));
        var drone = TestHost.level.getEntity(rescuer.id);
        // Interacting with the arrived drone mounts the owner on it.
        drone.interact(TestHost.player, InteractionHand.MAIN_HAND);
        assertTrue(drone.hasPassenger(TestHost.player));
        // An empty job marks the trip over; up to 400 paired ticks are allowed.
        for (int i = 0; i < 400 && !rescuer.machine.getString("job").isEmpty(); i++) Owner.tick(1);
        assertEquals("home", rescuer.machine.getString("state"));
        assertFalse(drone.hasPassenger(TestHost.player));
        // home is the rescuer's record position at (4, 65, 2), one above its ground block, and it
        // matches the coordinates in the home line.
        assertEquals(home, drone.blockPosition());
        assertEquals("iot.rescuer.home_info 4 65 2", hud().get(0));
    }

    // J19: without a phone there is no emergency: "rescue" is refused with iot.error.signal and the rescuer stays in its block.
    @Test
    void noRescueWithoutAnEmergency() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var rescuer = Owner.placed("rescuer", new BlockPos(2, 64, 4));
        // Emptying slot 8 takes away the phone that online put there.
        TestHost.player.getInventory().setItem(8, ItemStack.EMPTY);
        Owner.screwdriver(rescuer.position);
        TestHost.press("iot.rescuer.rescue");
        // The refusal arrives on the client as IoTClient.error, while the job stays empty and no
        // entity is made active.
        assertEquals("iot.error.signal", IoTClient.error);
        assertEquals("", rescuer.machine.getString("job"));
        assertFalse(rescuer.machine.getBoolean("entityActive"));
    }
}
