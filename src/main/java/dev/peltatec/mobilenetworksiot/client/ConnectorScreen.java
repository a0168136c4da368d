/*
 * Shows the hubs a device can be linked to as pages of four buttons, built from a reply tag, and
 * sends link and unlink commands back over IoTNetwork. The reply is copied on construction and on
 * each update, and every widget is rebuilt from it by initPhone, so a newer reply replaces what is
 * shown. A "token" UUID in the reply marks the session as local: it enables the hub and unlink
 * buttons, is echoed in every request, and picks where closing leads. While open, the screen polls
 * every 20 ticks, and each method reports any throwable to IoTDiagnostics before rethrowing it.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

@DiagnosticsInstrumented
public final class ConnectorScreen extends PhoneStyleScreen {
    /**
     * Private copy of the server reply; it holds "device", the optional "token" and the "hubs"
     * list that every draw and request reads.
     */
    private CompoundTag reply;
    /**
     * Zero-based page of four hubs; it is kept across rebuilds and clamped again whenever the hub
     * list changes.
     */
    private int page;
    /**
     * Counts ticks since the screen opened, so that polling happens only on every twentieth one.
     */
    private int ticks;

    public ConnectorScreen(CompoundTag reply) {
        super(Component.translatable("iot.type.connector"));
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V");
        try {
            // The copy keeps later changes to the caller's tag from altering what this screen
            // shows.
            this.reply = reply.copy();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V", e, null);
            throw e;
        }
    }

    public java.util.UUID deviceId() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#deviceId()Ljava/util/UUID;");
        try {
            return reply.getCompound("device").getUUID("id");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#deviceId()Ljava/util/UUID;", e, null);
            throw e;
        }
    }

    /**
     * A session counts as local only when the reply carries a "token" UUID. Without one the screen
     * is read-only and the hub buttons stay inactive.
     */
    public boolean local() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#local()Z");
        try {
            return reply.hasUUID("token");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#local()Z", e, null);
            throw e;
        }
    }

    public void update(CompoundTag data) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#update(Lnet/minecraft/nbt/CompoundTag;)V");
        try {
            this.reply = data.copy();
            // Rebuilding is skipped while minecraft is still null, meaning the screen has not been
            // initialised yet; the first init builds from the new reply anyway.
            if (minecraft != null) initPhone();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#update(Lnet/minecraft/nbt/CompoundTag;)V", e, null);
            throw e;
        }
    }

    /**
     * Each request starts from this tag, so the token goes out with every command and poll from a
     * local session and is left out otherwise.
     */
    private CompoundTag request() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#request()Lnet/minecraft/nbt/CompoundTag;");
        try {
            CompoundTag t = new CompoundTag();
            if (local()) t.putUUID("token", reply.getUUID("token"));
            return t;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#request()Lnet/minecraft/nbt/CompoundTag;", e, null);
            throw e;
        }
    }

    /**
     * A null hub sends "linkHub" with no "hub" key; the unlink button uses this to clear the link.
     */
    private void link(java.util.UUID hub) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#link(Ljava/util/UUID;)V");
        try {
            CompoundTag t = request();
            t.putString("command", "linkHub");
            if (hub != null) t.putUUID("hub", hub);
            IoTNetwork.request("miner", deviceId(), t);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#link(Ljava/util/UUID;)V", e, null);
            throw e;
        }
    }

    @Override
    protected void initPhone() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#initPhone()V");
        try {
            clearWidgets();
            // A missing or differently typed "hubs" list reads as empty.
            ListTag hubs = reply.getList("hubs", Tag.TAG_COMPOUND);
            // Clamps the page to the last page the list still fills. For example, 9 hubs give (9 -
            // 1) / 4 = 2, so page 3 drops to 2, and an empty list gives page 0.
            page = Math.min(page, Math.max(0, (hubs.size() - 1) / 4));
            for (int row = 0; row < 4; row++) {
                int index = page * 4 + row;
                if (index >= hubs.size()) break;
                CompoundTag hub = hubs.getCompound(index);
                // Rows sit 43px apart from a 38px offset, which leaves space under each 20px
                // button for the position line drawn by content.
                int y = top() + 38 + row * 43;
                // A tick mark before the name flags a hub the reply reports as already linked.
                styledButton(Component.literal((hub.getBoolean("linked") ? "✓ " : "") + hub.getString("name")),
                        sx() + 8, y, sw() - 16, 20, button -> {
                            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$0(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/gui/components/Button;)V");
                            try {
                                link(hub.getUUID("id"));
                            } catch (Throwable e1) {
                                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$0(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/gui/components/Button;)V", e1, null);
                                throw e1;
                            }
                        }).active = local();
            }
            button("iot.previous", sx() + 8, top() + 223, 80, 18, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$1()V");
                try {
                    page = Math.max(0, page - 1);
                    initPhone();
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$1()V", e1, null);
                    throw e1;
                }
            });
            // The lambda captures the list from this build, so the bound check runs against the
            // hubs shown at the time. With 8 hubs on page 1, (1 + 1) * 4 = 8 is not below 8, so
            // the page stays put.
            button("iot.next", sx() + sw() - 88, top() + 223, 80, 18, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$2(Lnet/minecraft/nbt/ListTag;)V");
                try {
                    if ((page + 1) * 4 < hubs.size()) page++;
                    initPhone();
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$2(Lnet/minecraft/nbt/ListTag;)V", e1, null);
                    throw e1;
                }
            });
            button("iot.connector.unlink", sx() + 8, top() + 252, sw() - 16, 20, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$3()V");
                try {
                    link(null);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#lambda$initPhone$3()V", e1, null);
                    throw e1;
                }
            }).active = local();
            button("iot.back", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#initPhone()V", e, null);
            throw e;
        }
    }

    @Override
    public void tick() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#tick()V");
        try {
            // Sends a poll once a second at the usual 20 ticks per second. The reply is handed
            // back through update.
            if (++ticks % 20 == 0) IoTNetwork.request("minerPoll", deviceId(), request());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#tick()V", e, null);
            throw e;
        }
    }

    @Override
    protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V");
        try {
            // The header wording switches between the local and non-local prompts.
            g.drawWordWrap(font, Component.translatable(local()
                    ? "iot.connector.choose" : "iot.connector.local"), sx() + 8, top(), sw() - 16, MUTED);
            ListTag hubs = reply.getList("hubs", Tag.TAG_COMPOUND);
            for (int row = 0; row < 4; row++) {
                int index = page * 4 + row;
                if (index >= hubs.size()) break;
                CompoundTag hub = hubs.getCompound(index);
                // The hub position arrives as a packed long and is unpacked to x, y and z for
                // display.
                BlockPos p = BlockPos.of(hub.getLong("pos"));
                String text = p.getX() + ", " + p.getY() + ", " + p.getZ()
                        + " · " + hub.getString("dimension");
                g.drawString(font, font.plainSubstrByWidth(text, sw() - 16),
                        sx() + 8, top() + 61 + row * 43, MUTED, false);
            }
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", e, null);
            throw e;
        }
    }

    @Override
    public void onClose() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#onClose()V");
        try {
            // A local session closes straight back to the world, while any other returns to the
            // device list.
            minecraft.setScreen(local() ? null : new DeviceListScreen());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ConnectorScreen#onClose()V", e, null);
            throw e;
        }
    }
}
