/*
 * Abstract base for app screens drawn as a phone-shaped panel centred in the window, with a 2:3
 * aspect ratio and a width of at most 292. Small layout helpers derive the panel, the inner
 * content area, the dock and the usable bottom edge from the screen size, and subclasses place
 * their widgets against these. Subclasses supply initPhone and content. renderFixed layers the
 * shell, header and navigation (through the chrome invoker), then subclass content, widgets and
 * any IoTClient.error banner. mouseClicked maps clicks into the scale-2 layout and closes the
 * screen on back-button or dock hits.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.Window;
import com.nathan.mobilenetworks.client.PhoneScreen;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.mixin.PhoneChromeInvoker;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@DiagnosticsInstrumented
public abstract class PhoneStyleScreen extends PhoneScreen {
    /**
     * Opaque ARGB colours shared by the styled buttons, fields and subclasses.
     */
    protected static final int INK = 0xFFF2F0E9, MUTED = 0xFFABA59A, GREEN = 0xFF78B6A9;

    private final Component appTitle;

    protected PhoneStyleScreen(Component title) {
        this.appTitle = title;
    }

    protected int pw() {
        // Keeps a 12-pixel margin and the 2:3 ratio, e.g. width 400 and height 300 give min(292,
        // 388, 192) = 192, so ph is 288.
        return Math.min(292, Math.min(this.width - 12, ((this.height - 12) * 2) / 3));
    }

    protected int ph() {
        return this.pw() * 3 / 2;
    }

    protected int px() {
        return (this.width - this.pw()) / 2;
    }

    protected int py() {
        return (this.height - this.ph()) / 2;
    }

    protected int sx() {
        return this.px() + 12;
    }

    protected int sy() {
        return this.py() + 12;
    }

    protected int sw() {
        return this.pw() - 24;
    }

    protected int top() {
        return this.sy() + 66;
    }

    protected int dockY() {
        // The dock is a 38-pixel strip above the 12-pixel bottom padding.
        return this.py() + this.ph() - 12 - 38;
    }

    protected int bottom() {
        // Content and the error banner end 30 pixels above the dock.
        return this.dockY() - 30;
    }

    // Panel laid out at GUI scale 2, converted to the current GUI scale
    public net.minecraft.client.renderer.Rect2i jeiBounds() {
        Window window = Minecraft.getInstance().getWindow();
        // Repeats the pw/ph arithmetic on the window halved (rounded up), then scales by
        // 2/guiScale. For example, 1920x1080 at scale 3 gives w 960, h 540 and panel 292x438,
        // which becomes about x 222, y 34, 195x292.
        double factor = 2.0 / window.getGuiScale();
        int w = (window.getWidth() + 1) / 2;
        int h = (window.getHeight() + 1) / 2;
        int panelWidth = Math.min(292, Math.min(w - 12, ((h - 12) * 2) / 3));
        int panelHeight = panelWidth * 3 / 2;
        return new net.minecraft.client.renderer.Rect2i(
                (int) ((w - panelWidth) / 2 * factor),
                (int) ((h - panelHeight) / 2 * factor),
                (int) Math.ceil(panelWidth * factor),
                (int) Math.ceil(panelHeight * factor)
        );
    }

    protected final void initFixed() {
        this.initPhone();
    }

    protected abstract void initPhone();
    protected abstract void content(GuiGraphics g, int mx, int my, float dt);

    @Override public void refresh() {}
    public void tick() {}

    protected PhoneChromeInvoker chrome() {
        // The cast succeeds only if the PhoneChromeInvoker mixin is applied to this object's class
        // hierarchy; otherwise it throws ClassCastException.
        return (PhoneChromeInvoker) this;
    }

    protected Button button(String key, int x, int y, int w, int h, Runnable run) {
        // Adapts a plain Runnable to Button.OnPress, ignoring the pressed button.
        return this.styledButton(Component.translatable(key), x, y, w, h, button -> run.run());
    }

    protected Button styledButton(Component label, int x, int y, int w, int h, Button.OnPress press) {
        return this.addRenderableWidget(new Button(x, y, w, h, label, press, supplier -> supplier.get()) {
            @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                // Trims the label to the width minus 12 so it fits inside the padding.
                PhoneStyleScreen.this.chrome().iot$button(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                        PhoneStyleScreen.this.font.plainSubstrByWidth(this.getMessage().getString(), this.getWidth() - 12));
                if (this.isHoveredOrFocused()) g.renderOutline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), GREEN);
                // Dims disabled buttons with a translucent black overlay.
                if (!this.active) g.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 0x77000000);
            }
        });
    }

    protected void card(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF20261F);
        g.renderOutline(x, y, w, h, 0xFF444C3C);
    }

    protected EditBox field(int x, int y, int w, int h, Component label) {
        // The box is not registered here, so the caller must add it before it renders or takes
        // input.
        return new EditBox(this.font, x, y, w, h, label) {
            {
                this.setBordered(false);
                this.setTextColor(INK);
                this.setTextColorUneditable(MUTED);
            }
            @Override public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
                // The backdrop and outline reach 3 pixels past the box on every side; the outline
                // turns green while focused.
                g.fill(this.getX() - 3, this.getY() - 3, this.getX() + this.getWidth() + 3, this.getY() + this.getHeight() + 3, 0xFF101910);
                g.renderOutline(this.getX() - 3, this.getY() - 3, this.getWidth() + 6, this.getHeight() + 6, this.isFocused() ? GREEN : 0xFF444C3C);
                g.pose().pushPose();
                // Centres the 8-pixel text line vertically, e.g. a height of 20 shifts it down by
                // 6.
                g.pose().translate(0, Math.max(0, (this.getHeight() - 8) / 2), 0);
                super.renderWidget(g, mx, my, dt);
                g.pose().popPose();
            }
        };
    }

    protected void renderFixed(GuiGraphics g, int mx, int my, float dt) {
        this.chrome().iot$shell(g);
        this.chrome().iot$header(g, this.appTitle.getString());
        this.chrome().iot$navigation(g);
        this.content(g, mx, my, dt);
        this.renderWidgets(g, mx, my, dt);
        if (!IoTClient.error.isBlank()) {
            // The error string is used as a translation key and wrapped to the content width minus
            // 16.
            List<FormattedCharSequence> lines = this.font.split(Component.translatable(IoTClient.error), this.sw() - 16);
            // Stacks 10-pixel lines so the banner ends at bottom(), e.g. two lines start at
            // bottom() - 25 with the fill from bottom() - 29.
            int y = this.bottom() - lines.size() * 10 - 5;
            g.fill(this.sx(), y - 4, this.sx() + this.sw(), this.bottom(), 0xEE3E2725);
            for (FormattedCharSequence line : lines) {
                g.drawString(this.font, line, this.sx() + 8, y, 0xFFFF9A89, false);
                y += 10;
            }
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int b) {
        // Map the click into the scale-2 layout; the back button or the dock closes the screen
        double factor = this.minecraft.getWindow().getGuiScale() / 2.0;
        double fx = x * factor;
        double fy = y * factor;
        if (b == 0) {
            // Only the left button counts. The back area is a 34-wide, 30-tall region 26 below the
            // content top; the dock spans the full content width.
            if (fx >= this.sx() && fx < this.sx() + this.sw()
                    && ((fy >= this.sy() + 26 && fy < this.sy() + 56 && fx < this.sx() + 34)
                    || (fy >= this.dockY() && fy < this.dockY() + 38))) {
                this.onClose();
                return true;
            }
        }
        return super.mouseClicked(x, y, b);
    }

    /**
     * Keeps a singleplayer game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
