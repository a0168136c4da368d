/*
 * Lets this mod call PhoneScreen's drawing helpers for the phone shell, app header, bottom
 * navigation, dark buttons and signal bars, so its own screens can reuse them.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = PhoneScreen.class, remap = false)
@DiagnosticsInstrumented
public interface PhoneChromeInvoker {
    @Invoker("renderPhoneShell") void iot$shell(GuiGraphics gfx);
    @Invoker("drawAppHeader") void iot$header(GuiGraphics gfx, String title);
    @Invoker("drawBottomNavigation") void iot$navigation(GuiGraphics gfx);
    @Invoker("drawDarkButton") void iot$button(GuiGraphics gfx, int x, int y, int w, int h, String label);
    /**
     * Mixin replaces this static body with a call to drawSignalBars. The AssertionError is thrown
     * only if the invoker was never applied.
     */
    @Invoker("drawSignalBars") static void iot$bars(GuiGraphics gfx, int x, int y, int bars, int activeColor, int idleColor) { throw new AssertionError(); }
}
