/*
 * Edits one IoT device's name, power state and camera pitch and yaw, then sends them as a
 * configure request. The constructor reads the starting values from the device compound inside the
 * data tag passed in; button callbacks change only the screen's fields until save packs them into
 * a new tag with the session token from that data tag.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.camera.CameraAngles;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

@DiagnosticsInstrumented
public final class DeviceSettingsScreen extends PhoneStyleScreen {
    private final CompoundTag data, device;
    private EditBox name;
    private boolean enabled;
    private float pitch, yaw;
    public DeviceSettingsScreen(CompoundTag data) {
        super(Component.translatable("iot.settings"));
        // The device compound must be present in data, since name, power, angles and id are all
        // read from it here and in save.
        this.data = data; device = data.getCompound("device");
        enabled = device.getBoolean("enabled");
        pitch = CameraAngles.migratePitch(device.getFloat("pitch"));
        yaw = CameraAngles.migrate(device.getFloat("yaw"));
    }

    @Override protected void initPhone() {
        // A non-null field means the screen is being rebuilt (for example on resize), so the typed
        // text is kept instead of reloading the stored name.
        String draft = name == null ? device.getString("name") : name.getValue();
        clearWidgets();
        name = field(sx() + 8, top() + 12, sw() - 16, 18, Component.translatable("iot.name"));
        // Editing the name clears any error shown from an earlier request.
        name.setMaxLength(96); name.setValue(draft); name.setResponder(s -> IoTClient.error=""); addRenderableWidget(name);

        styledButton(Component.translatable(enabled ? "iot.power.on" : "iot.state.off"), sx() + 8, top() + 72, sw() - 16, 18, b -> {
            enabled = !enabled; b.setMessage(Component.translatable(enabled ? "iot.power.on" : "iot.state.off"));
        });
        // Pitch moves in 45-degree steps clamped to -90..90, with "up" as the negative direction:
        // 0 becomes -45, then -90, and further presses stay at -90.
        button("iot.pitch.up", sx() + 8, top() + 108, (sw()-20)/2, 18, () -> pitch = Math.max(-90, pitch - 45));
        button("iot.pitch.down", sx() + 12 + (sw()-20)/2, top() + 108, (sw()-20)/2, 18, () -> pitch = Math.min(90, pitch + 45));
        // Yaw also steps by 45 but is clamped to -45..45, so only three values can be reached:
        // -45, 0 and 45.
        button("iot.yaw.left", sx() + 8, top() + 158, (sw()-20)/2, 18, () -> yaw = Math.max(-45, yaw - 45));
        button("iot.yaw.right", sx() + 12 + (sw()-20)/2, top() + 158, (sw()-20)/2, 18, () -> yaw = Math.min(45, yaw + 45));
        button("iot.save", sx() + 8, bottom() + 7, (sw()-20)/2, 18, this::save);
        button("iot.cancel", sx() + 12 + (sw()-20)/2, bottom() + 7, (sw()-20)/2, 18, () -> minecraft.setScreen(null));
    }

    private void save() {
        CompoundTag t = new CompoundTag(); t.putUUID("token", data.getUUID("token")); t.putString("name", name.getValue()); t.putBoolean("enabled", enabled); t.putFloat("pitch", pitch); t.putFloat("yaw", yaw);
        // The request is keyed by the device id, while the token travels in the payload.
        IoTClient.error = ""; IoTNetwork.request("configure", device.getUUID("id"), t);
    }

    @Override protected void content(GuiGraphics g, int mx, int my, float partialTick) {
        g.drawString(font, Component.translatable("iot.name"), sx()+8, top(), INK, false);
        g.drawWordWrap(font, Component.translatable("iot.network.inherited"), sx()+8, top()+36, sw()-16, MUTED);
        // The int cast truncates toward zero, so a migrated yaw of 30.7 shows as 30.
        g.drawString(font, Component.translatable("iot.yaw", (int) yaw), sx()+8, top()+144, INK, false);
        g.drawString(font, Component.translatable("iot.pitch", (int) pitch), sx()+8, top()+96, INK, false);
    }
}
