/*
 * Shows and controls one project device from an NBT snapshot: its name, state, last error and help
 * text, plus command buttons chosen by the device type (builder, architect table, multidimensional
 * beacon, or any other). The snapshot is a private copy in data; the constructor and update
 * replace it and also pass the incoming tag to BuilderGhost. Each command goes through send, which
 * starts from request (token when present, plus a preview offset) and adds command, device name,
 * filename and operation. tick polls with "minerPoll" every fifth tick. Each method and button
 * action reports any throwable to IoTDiagnostics.unexpected and rethrows it.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

@DiagnosticsInstrumented
public final class ProjectScreen extends PhoneStyleScreen {
    /**
     * Private copy of the device snapshot; missing compounds and strings read back as empty tags
     * and "" rather than null, so the lookups below do not need null checks.
     */
    private CompoundTag data;
    /**
     * Created only for builder and architect_table devices; while it is null, send falls back to
     * file.
     */
    private EditBox filename;
    /**
     * Filename seeded from device.machine.filename in the constructor and kept equal to the text
     * field by its responder; update does not change it.
     */
    private String file;
    private int ticks;
    /**
     * Position in the schemas list for the choose button, taken modulo the list size on each
     * click.
     */
    private int fileIndex;
    /**
     * Zero unless the single select or link button row was laid out; content draws help text only
     * when it is positive.
     */
    private int helpY;
    public ProjectScreen(CompoundTag data) {
        super(Component.translatable("iot.type." + data.getCompound("device").getString("type")));
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V");
try {
                // Stores a copy, so later changes to the caller's tag do not reach this screen's
                // state.
                this.data = data.copy();
file = data.getCompound("device").getCompound("machine").getString("filename");
                BuilderGhost.accept(data);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V", e, null);
            throw e;
        }
    }

    public UUID deviceId() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#deviceId()Ljava/util/UUID;");
try { 
                return data.getCompound("device").getUUID("id");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#deviceId()Ljava/util/UUID;", e, null);
            throw e;
        }
    }

    /**
     * Replaces the snapshot without rebuilding widgets: content reads the new data each frame, but
     * button active flags keep their old values until initPhone runs again.
     */
    public void update(CompoundTag data) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#update(Lnet/minecraft/nbt/CompoundTag;)V");
try { this.data = data.copy();BuilderGhost.accept(data);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#update(Lnet/minecraft/nbt/CompoundTag;)V", e, null);
            throw e;
        }
    }

    /**
     * Base packet shared by commands and polls: the token is added only if the snapshot has one,
     * and previewOffset comes from BuilderGhost for this device.
     */
    private CompoundTag request() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#request()Lnet/minecraft/nbt/CompoundTag;");
try {
        CompoundTag t = new CompoundTag();
        if (data.hasUUID("token")) t.putUUID("token", data.getUUID("token"));
        t.putInt("previewOffset", BuilderGhost.nextOffset(deviceId()));
        return t;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#request()Lnet/minecraft/nbt/CompoundTag;", e, null);
            throw e;
        }
    }

    /**
     * Every command uses the "miner" request type whatever the device type. operation is "" for
     * everything except transforms. filename is the live field text when the field exists, else
     * the stored file.
     */
    private void send(String command, String operation) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#send(Ljava/lang/String;Ljava/lang/String;)V");
try {
        CompoundTag t = request();
        t.putString("command", command);
        t.putString("name", data.getCompound("device").getString("name"));
        t.putString("filename", filename == null ? file : filename.getValue());
        t.putString("operation", operation);
        IoTNetwork.request("miner", deviceId(), t);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#send(Ljava/lang/String;Ljava/lang/String;)V", e, null);
            throw e;
        }
    }

    @Override protected void initPhone() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#initPhone()V");
try {
        // Cleared first so that running this layout again, for example on resize, does not stack
        // duplicate widgets.
        clearWidgets();
        String type = data.getCompound("device").getString("type");

        // y is a running layout cursor that each row advances by its height plus spacing.
        int y = top() + 48;

        // Devices that are neither builder nor architect table get one full-width button: link for
        // a beacon, select for the rest.
        if (!type.equals("builder") && !type.equals("architect_table")) {
            Button select = button(type.equals("multidimensional_beacon") ? "iot.beacon.link" : "iot.project.select",
                    sx() + 12, y, sw() - 24, 24, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$10(Ljava/lang/String;)V");
try { send(type.equals("multidimensional_beacon") ? "linkNetwork" : "select", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$10(Ljava/lang/String;)V", ex, null); throw ex; } });
            // Disabled when the snapshot has no token. helpY records the cursor after this row,
            // and content draws the help text 35 px below it.
            select.active = data.hasUUID("token");y += 32;
            helpY = y;
        } else {
            filename = addRenderableWidget(field(sx() + 12, y, sw() - 24, 18, Component.translatable("iot.builder.file")));
            filename.setMaxLength(120);
            filename.setValue(file);
            // Keeps file equal to the typed text, so a later rebuild of the layout restores it
            // through setValue(file).
            filename.setResponder(value -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$0(Ljava/lang/String;)V");
try { file = value; } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$0(Ljava/lang/String;)V", ex, null); throw ex; } });
            y += 26;
            if (type.equals("builder")) {
                button("iot.builder.choose", sx() + 12, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$1()V");
try {
                    // Only string entries are read.
                    ListTag list = data.getList("schemas", Tag.TAG_STRING);
                    // Each click shows the next schema and wraps around: with ["a","b"] the clicks
                    // give a, b, a. setValue also fires the responder above, so file follows. With
                    // no schemas the click does nothing.
                    if (!list.isEmpty()) filename.setValue(list.getString(fileIndex++ % list.size()));
                } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$1()V", ex, null); throw ex; } });
                button("iot.builder.load", sx() + sw() / 2 + 4, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$2()V");
try { send("load", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$2()V", ex, null); throw ex; } });
                y += 27;
                // Two rows of three nudge buttons, first X- Y- Z-, then X+ Y+ Z+. With sw() = 180
                // the columns start at 0, 52 and 104 px past sx()+12 and each is 50 px wide,
                // leaving 2 px gaps.
                for (String sign : List.of("-", "+")) {
                    int col = 0;
                    for (String axis : List.of("X", "Y", "Z")) {
                        // The transform operation is the axis letter followed by the sign, e.g.
                        // "X-".
                        String operation = axis + sign;
                        styledButton(Component.literal(operation), sx() + 12 + col * (sw() - 24) / 3, y, (sw() - 30) / 3, 20,
                                button -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$3(Ljava/lang/String;Lnet/minecraft/client/gui/components/Button;)V");
try { send("transform", operation); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$3(Ljava/lang/String;Lnet/minecraft/client/gui/components/Button;)V", ex, null); throw ex; } });
                        col++;
                    }
                    y += 23;
                }
                button("iot.builder.rotate_y", sx() + 12, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$4()V");
try { send("transform", "rotateY"); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$4()V", ex, null); throw ex; } });
                button("iot.builder.rotate_x", sx() + sw() / 2 + 4, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$5()V");
try { send("transform", "rotateX"); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$5()V", ex, null); throw ex; } });
                y += 23;
                button("iot.builder.mirror_y", sx() + 12, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$6()V");
try { send("transform", "mirrorY"); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$6()V", ex, null); throw ex; } });
                button("iot.builder.mirror_z", sx() + sw() / 2 + 4, y, sw() / 2 - 16, 20, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$7()V");
try { send("transform", "mirrorZ"); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$7()V", ex, null); throw ex; } });
                y += 25;
            } else {
                // Architect table: select, gated on the token as above, then a save-schema button.
                // helpY stays 0 here, so no help text is drawn.
                Button select = button("iot.project.select", sx() + 12, y, sw() - 24, 24,
                        () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$8()V");
try { send("select", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$8()V", ex, null); throw ex; } });
                select.active = data.hasUUID("token");y += 30;
                button("iot.architect.save", sx() + 12, y, sw() - 24, 24, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$9()V");
try { send("saveSchema", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$9()V", ex, null); throw ex; } });
                y += 30;
            }
        }

        // Resume and stop are added for builders and for every type outside the explicit branches;
        // architect tables and beacons get neither.
        if (!type.equals("architect_table") && !type.equals("multidimensional_beacon")) {
            button("iot.miner.resume", sx() + 12, y, sw() / 2 - 16, 22, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$11()V");
try { send("resume", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$11()V", ex, null); throw ex; } });
            button("iot.miner.stop", sx() + sw() / 2 + 4, y, sw() / 2 - 16, 22,
                () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$12()V");
try { send("stop", ""); } catch (Throwable ex) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#lambda$initPhone$12()V", ex, null); throw ex; } });
        }
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#initPhone()V", e, null);
            throw e;
        }
    }

    @Override public void tick() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#tick()V");
try {
        // Pre-increment makes the first poll go out on the fifth tick, then every five ticks,
        // using the same base tag as commands.
        if (++ticks % 5 == 0) IoTNetwork.request("minerPoll", deviceId(), request());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#tick()V", e, null);
            throw e;
        }
    }

    @Override protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V");
try {
        CompoundTag d = data.getCompound("device");
        CompoundTag state = d.getCompound("machine");
        // The name is cut to the panel's inner width so it does not overflow the phone frame.
        graphics.drawString(font, font.plainSubstrByWidth(d.getString("name"), sw() - 24), sx() + 12, top() + 3, INK, false);
        graphics.drawString(font, Component.translatable("iot.state." + state.getString("state")), sx() + 12, top() + 17, GREEN, false);
        if (!state.getString("lastError").isBlank()) {
            // lastError is split at its first ": " only: the part before is used as a translation
            // key, and any remainder is appended as literal text. "key: a: b" shows the translated
            // key followed by ": a: b".
            String[] error = state.getString("lastError").split(": ", 2);
            MutableComponent label = Component.translatable(error[0]);
            if (error.length > 1) label.append(": " + error[1]);
            // Wrapped to the inner width and anchored 40 px above the bottom edge, so a long error
            // grows downward from there.
            graphics.drawWordWrap(font, label, sx() + 12, bottom() - 40, sw() - 24, 0xFFFFA090);
        }
        if (helpY > 0) graphics.drawWordWrap(font,
                Component.translatable("iot.project.help." + d.getString("type")), sx() + 12, helpY + 35, sw() - 24, MUTED);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", e, null);
            throw e;
        }
    }

    @Override public void onClose() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ProjectScreen#onClose()V");
// With a token, closing leaves no screen open; without one, it returns to the device list.
try { minecraft.setScreen(data.hasUUID("token") ? null : new DeviceListScreen());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ProjectScreen#onClose()V", e, null);
            throw e;
        }
    }
}
