/*
 * Flies a drone from a camera view: the mouse turns the player's rotation, which stands in for the
 * lens heading, and keyboard movement bindings become per-tick input sent as droneInput requests.
 * initPhone stores the player's real heading once and applies the lens heading; removed restores
 * the stored heading and releases the mouse.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.mixin.MouseHandlerAccessor;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.nbt.CompoundTag;

import org.lwjgl.glfw.GLFW;

@DiagnosticsInstrumented
public final class DroneControlScreen extends CameraViewScreen {
    private float bodyYaw;
    private float bodyPitch;
    private boolean bodyHeadingSaved;

    public DroneControlScreen() {}

    @Override
    protected void initPhone() {
        super.initPhone();
        clearWidgets();
        // The flag makes the real heading be stored only on the first init, so a rebuild does not
        // overwrite it with the lens angles applied below.
        if (!bodyHeadingSaved) {
            bodyYaw = minecraft.player.getYRot();
            bodyPitch = minecraft.player.getXRot();
            bodyHeadingSaved = true;
        }
        minecraft.player.setYRot(IoTClient.lensYaw);
        minecraft.player.setXRot(IoTClient.lensPitch);
        MouseHandlerAccessor mouse = (MouseHandlerAccessor) minecraft.mouseHandler;
        double x = minecraft.getWindow().getScreenWidth() / 2.0;
        double y = minecraft.getWindow().getScreenHeight() / 2.0;
        mouse.iot$grabbed(true);
        mouse.iot$x(x);
        mouse.iot$y(y);
        // The cursor is centred and its first movement ignored, so grabbing it does not make the
        // view jump.
        mouse.iot$ignoreFirstMove(true);
        InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR_DISABLED, x, y);
    }

    /**
     * Mouse-button bindings are polled through GLFW; keyboard bindings with a negative key code
     * count as not pressed.
     */
    private boolean down(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        long window = minecraft.getWindow().getWindow();
        return key.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
                : key.getValue() >= 0 && InputConstants.isKeyDown(window, key.getValue());
    }

    @Override
    public void tick() {
        super.tick();
        if (!IoTClient.viewing() || minecraft.player == null) return;
        Options o = minecraft.options;
        CompoundTag request = new CompoundTag();
        // Each axis is the difference of two bindings, giving -1, 0 or 1; holding both forward and
        // back sends 0.
        request.putFloat("forward", (down(o.keyUp) ? 1 : 0) - (down(o.keyDown) ? 1 : 0));
        request.putFloat("sideways", (down(o.keyLeft) ? 1 : 0) - (down(o.keyRight) ? 1 : 0));
        request.putInt("vertical", (down(o.keyJump) ? 1 : 0) - (down(o.keyShift) ? 1 : 0));
        request.putBoolean("sprint", down(o.keySprint));
        request.putFloat("yaw", minecraft.player.getYRot());
        request.putFloat("pitch", minecraft.player.getXRot());
        // The current rotation is saved as the lens heading so the next initPhone resumes from it.
        IoTClient.lensYaw = minecraft.player.getYRot();
        IoTClient.lensPitch = minecraft.player.getXRot();
        IoTNetwork.request("droneInput", IoTClient.viewingId, request);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Every key press is consumed so game bindings do not fire; only escape or the exit
        // binding closes the view.
        if (key == InputConstants.KEY_ESCAPE || MinerRenderer.EXIT_DRONE.matches(key, scan)) onClose();
        return true;
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) { return true; }

    @Override
    public void onClose() {
        // The close request is sent only while a server connection exists; local view state is
        // stopped either way.
        if (minecraft.getConnection() != null) {
            IoTNetwork.request("close", new UUID(0L, 0L), new CompoundTag());
        }
        IoTClient.stopView();
        minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        super.removed();
        if (minecraft.player != null) {
            // The heading stored at the first init is restored here, undoing the lens angles
            // applied while flying.
            minecraft.player.setYRot(bodyYaw);
            minecraft.player.setXRot(bodyPitch);
        }
        minecraft.mouseHandler.releaseMouse();
    }
}
