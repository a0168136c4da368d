// Stand-in for Minecraft's KeyboardHandler (net.minecraft.client): clipboard in memory; key events go to the open screen (with NeoForge's screen events) or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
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

    /** Like GLFW's key callback: action 1 press, 0 release, 2 repeat. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        InputConstants.setKeyDown(key, action != 0);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == 0) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                    screen.keyReleased(key, scanCode, modifiers);
                }
            } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                screen.keyPressed(key, scanCode, modifiers);
            }
            return;
        }
        InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
        KeyMapping.set(mapped, action != 0);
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
