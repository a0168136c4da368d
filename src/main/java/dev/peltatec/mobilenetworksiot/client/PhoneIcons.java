/*
 * Draws small phone-screen icons with GuiGraphics. Signal bars are passed straight to the base
 * mod's drawer. The drone icon is built from filled rectangles on a fixed 32-unit canvas, which is
 * then scaled to the requested pixel size.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.mixin.PhoneChromeInvoker;

import net.minecraft.client.gui.GuiGraphics;

@DiagnosticsInstrumented
public final class PhoneIcons {
    // The base mod's own signal-bar drawer, reached through PhoneChromeInvoker.
    public static void signalBars(GuiGraphics g, int x, int y, int bars, int activeColor, int idleColor) {
        PhoneChromeInvoker.iot$bars(g, x, y, bars, activeColor, idleColor);
    }

    public static void drone(GuiGraphics g, int x, int y, int size, boolean helper) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Maps the 32-unit canvas onto size pixels; size 16 gives a scale of 0.5. The
        // pushPose/popPose pair keeps this transform from leaking into later draws.
        g.pose().scale(size / 32f, size / 32f, 1);
        int frame = 0xFF122C2A, body = 0xFFD0E4DF, rotor = 0xFF284E49, lens = 0xFF46EFD0;
        // Four rotor pods at the canvas corners, each an 8-unit frame square with a plus-shaped
        // body inside.
        for (int dx : new int[]{1, 23}) for (int dy : new int[]{2, 22}) {
            g.fill(dx, dy, dx + 8, dy + 8, frame);
            g.fill(dx + 1, dy + 3, dx + 7, dy + 5, body);
            g.fill(dx + 3, dy + 1, dx + 5, dy + 7, body);
        }
        g.fill(6, 9, 26, 23, rotor);
        g.fill(10, 7, 22, 26, frame);
        g.fill(11, 9, 21, 24, body);
        g.fill(13, 12, 19, 18, frame);
        g.fill(14, 13, 18, 17, lens);
        g.fill(12, 21, 20, 23, rotor);
        // The helper variant adds a badge over the lower-right corner, drawn last so it sits on
        // top of the body and rotor.
        if (helper) {
            g.fill(19, 17, 30, 30, 0xFFE2BF71);
            g.fill(23, 19, 27, 21, frame);
            g.fill(25, 21, 27, 24, frame);
            g.fill(23, 24, 26, 26, frame);
            g.fill(23, 28, 25, 29, frame);
        }
        g.pose().popPose();
    }
}
