// Stand-in for Minecraft's KeyboardHandler (net.minecraft.client): clipboard in memory; key events go to the open screen (with NeoForge's screen events) or the key mappings.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** Like GLFW's char callback. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return;
        }
        for (char c : Character.toChars(codePoint)) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, c, modifiers)).isCanceled()) {
                screen.charTyped(c, modifiers);
            }
        }
    }
}
