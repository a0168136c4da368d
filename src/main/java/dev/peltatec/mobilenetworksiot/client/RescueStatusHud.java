/*
 * Keeps the latest rescue device status snapshot on the client and draws it as a wrapped text
 * panel near the bottom of the screen. update stores a copy with its arrival time, render turns it
 * into text through message while it is under three seconds old, and logout resets all three
 * static fields so no status carries into the next session.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "mobilenetworksiot", value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class RescueStatusHud {
    /**
     * Three seconds. Both the guard in update and the visibility test in render use this limit.
     */
    private static final long EXPIRY_NANOS = 3_000_000_000L;
    private static UUID id;
    private static CompoundTag status = new CompoundTag();
    private static long received;

    public RescueStatusHud() {}

    public static void update(UUID device, CompoundTag snapshot) {
        // An idle snapshot from another device must not hide a fresh status of a device that is on a job.
        if (id != null && !id.equals(device) && !status.getString("job").isBlank() && snapshot.getString("job").isBlank()
                && System.nanoTime() - received < EXPIRY_NANOS) return;
        // Copying keeps later changes the caller makes to its tag out of the displayed status.
        id = device;
        status = snapshot.copy();
        received = System.nanoTime();
    }

    public static Component message(CompoundTag snapshot) {
        // A missing job key reads as an empty string, which this method treats as idle at home.
        String job = snapshot.getString("job");
        // A returning or home device shows its destination (home) when one is given, otherwise the target.
        BlockPos target = BlockPos.of(
                (job.equals("returnHome") || job.isBlank()) && snapshot.contains("destination")
                        ? snapshot.getLong("destination") : snapshot.getLong("target"));
        // returnHome, waiting_rider and blank each pick their own heading, and any other job value
        // counts as dispatched. Every heading takes the chosen coordinates.
        MutableComponent text = Component.translatable(job.equals("returnHome") ? "iot.rescuer.returning_info"
                        : job.equals("waiting_rider") ? "iot.rescuer.arrived_info"
                        : job.isBlank() ? "iot.rescuer.home_info" : "iot.rescuer.dispatched_info",
                target.getX(), target.getY(), target.getZ());
        // Locale.ROOT keeps the decimal separator independent of the player's locale, so 12.345
        // always shows as 12.3.
        return text.append("\n").append(Component.translatable("iot.rescuer.position_info",
                        String.format(Locale.ROOT, "%.1f", snapshot.getDouble("x")),
                        String.format(Locale.ROOT, "%.1f", snapshot.getDouble("y")),
                        String.format(Locale.ROOT, "%.1f", snapshot.getDouble("z"))))
                .append("\n").append(Component.translatable("iot.rescuer.distance_info",
                        String.format(Locale.ROOT, "%.1f", snapshot.getDouble("distance"))));
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // A status without a target is never drawn, including the empty tag left by logout.
        if (mc.player == null || !status.contains("target") || System.nanoTime() - received > EXPIRY_NANOS
                || mc.screen instanceof DroneDeviceScreen || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        // The panel is at most 360 wide and keeps a 10 margin on narrow screens. Text wraps 16
        // narrower to leave padding.
        int width = Math.min(360, mc.getWindow().getGuiScaledWidth() - 20);
        List<FormattedCharSequence> lines = mc.font.split(message(status), width - 16);
        // Each line takes 10 plus 12 of padding, so three lines give 42. The panel sits 60 above
        // the bottom edge but never higher than y = 8.
        int height = lines.size() * 10 + 12;
        int y = Math.max(8, mc.getWindow().getGuiScaledHeight() - 60 - height);
        g.fill(8, y, 8 + width, y + height, 0xDD101910);
        for (FormattedCharSequence line : lines) {
            g.drawString(mc.font, line, 16, y + 6, 0xFF78B6A9, false);
            y += 10;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        id = null;
        status = new CompoundTag();
        received = 0L;
    }
}
