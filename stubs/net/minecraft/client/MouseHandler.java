// Stand-in for Minecraft's MouseHandler (net.minecraft.client): cursor position, grab state and clicks routed to the open screen (with NeoForge's screen events).
package net.minecraft.client;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

// Mixins are not applied on the stand-ins: the add-on's accessor mixin interface is implemented here, as applying it would.
public class MouseHandler implements dev.peltatec.mobilenetworksiot.mixin.MouseHandlerAccessor {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;
    private boolean ignoreFirstMove = true;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void iot$grabbed(boolean value) { mouseGrabbed = value; }
    public void iot$x(double value) { xpos = value; }
    public void iot$y(double value) { ypos = value; }
    public void iot$ignoreFirstMove(boolean value) { ignoreFirstMove = value; }

    public void releaseMouse() {
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Moves the cursor (window pixels) and tells the open screen. */
    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
        ignoreFirstMove = false;
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
        }
    }

    /** Like GLFW's mouse button callback: action 1 press, 0 release. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (minecraft.screen == null) {
            return;
        }
        if (action == 1) {
            var screen = minecraft.screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, guiX(), guiY(), button)).isCanceled()) {
                boolean handled = screen.mouseClicked(guiX(), guiY(), button);
                NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, guiX(), guiY(), button, handled));
            }
        } else {
            minecraft.screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    private double guiX() {
        return xpos / minecraft.getWindow().getGuiScale();
    }

    private double guiY() {
        return ypos / minecraft.getWindow().getGuiScale();
    }
}
