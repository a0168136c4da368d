/*
 * Renders the crafter menu as a 244x266 panel and turns its buttons and clicks into inventory
 * button ids that it sends to the server. The ids are 0 for save, 3 for clear and 4 for
 * ingredients, and 100 plus i selects recipe page i. The twenty page slots start at menu slot 46,
 * and the synced page value picks the one to highlight. Labels, slot backgrounds and click hit
 * areas all use the same slot coordinates, so moving a slot moves all of them together.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

@DiagnosticsInstrumented
public final class CrafterScreen extends AbstractContainerScreen<CrafterMenu> {
    public CrafterScreen(CrafterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#<init>(Ldev/peltatec/mobilenetworksiot/automation/CrafterMenu;Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/network/chat/Component;)V");
        try {
            imageWidth = 244;
            imageHeight = 266;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#<init>(Ldev/peltatec/mobilenetworksiot/automation/CrafterMenu;Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/network/chat/Component;)V", e, null);
            throw e;
        }
    }

    /**
     * Passes the id to the server-side menu through the game mode's button-click packet for this
     * container. The menu's synced data is what changes in response.
     */
    private void action(int id) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#action(I)V");
        try {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#action(I)V", e, null);
            throw e;
        }
    }

    @Override
    protected void init() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#init()V");
        try {
            // super.init() sets leftPos and topPos, which button() adds its offsets to, so it has
            // to run before any button is created.
            super.init();
            button("iot.save", 41, 110, 78, 20, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$0()V");
                try {
                    action(0);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$0()V", e1, null);
                    throw e1;
                }
            });
            button("iot.clear", 125, 110, 78, 20, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$1()V");
                try {
                    action(3);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$1()V", e1, null);
                    throw e1;
                }
            });
            button("iot.crafter.ingredients", 41, 134, 162, 20, () -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$2()V");
                try {
                    action(4);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$init$2()V", e1, null);
                    throw e1;
                }
            });
            button("gui.done", 41, 246, 162, 16, this::onClose);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#init()V", e, null);
            throw e;
        }
    }

    /**
     * The x and y values are offsets within the panel, turned into screen positions here.
     */
    private void button(String label, int x, int y, int w, int h, Runnable action) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#button(Ljava/lang/String;IIIILjava/lang/Runnable;)V");
        try {
            addRenderableWidget(Button.builder(Component.translatable(label), button -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$button$3(Ljava/lang/Runnable;Lnet/minecraft/client/gui/components/Button;)V");
                try {
                    action.run();
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#lambda$button$3(Ljava/lang/Runnable;Lnet/minecraft/client/gui/components/Button;)V", e1, null);
                    throw e1;
                }
            }).bounds(leftPos + x, topPos + y, w, h).build());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#button(Ljava/lang/String;IIIILjava/lang/Runnable;)V", e, null);
            throw e;
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderBg(Lnet/minecraft/client/gui/GuiGraphics;FII)V");
        try {
            // A 3px dark frame is drawn first, then the panel body and its outline on top.
            g.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF0B100F);
            g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF202A26);
            g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF78B6A9);
            g.flush();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderBg(Lnet/minecraft/client/gui/GuiGraphics;FII)V", e, null);
            throw e;
        }
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderSlot(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/inventory/Slot;)V");
        try {
            // highlight the slot of the currently selected recipe page
            if (slot == menu.slots.get(46 + menu.page.get()))
                ContainerCells.draw(g, slot.x - 2, slot.y - 2, 20, 0xFF78B6A9);
            ContainerCells.draw(g, slot.x - 1, slot.y - 1, 18, 0xFF46574E);
            // The flush puts the cell backgrounds down before the item that super.renderSlot draws
            // over them.
            g.flush();
            super.renderSlot(g, slot);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderSlot(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/inventory/Slot;)V", e, null);
            throw e;
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderLabels(Lnet/minecraft/client/gui/GuiGraphics;II)V");
        try {
            g.drawString(font, font.plainSubstrByWidth(title.getString(), 118),
                    41, 12, 0xFFF2F0E9, false);
            // Pages display one-based against a fixed total of 20, so internal page 0 reads "1 /
            // 20".
            g.drawString(font, (menu.page.get() + 1) + " / 20", 166, 12,
                    0xFF78B6A9, false);
            g.drawString(font, "→", 120, 58, 0xFF78B6A9, false);
            g.drawString(font, Component.translatable(menu.equivalents.get() == 1
                    ? "iot.crafter.equivalents" : "iot.crafter.exact"), 41, 98,
                    0xFFABA59A, false);
            g.drawString(font, Component.translatable("iot.storage.player_inventory"),
                    41, 156, 0xFFABA59A, false);
            // Each empty page slot is labelled with its page number. The first ten go in a column
            // at x 12 and the rest at x 230, 20px apart: i = 13 gives "14" at y 36 + 3 * 20 = 96.
            for (int i = 0; i < 20; i++)
                if (menu.slots.get(46 + i).getItem().isEmpty())
                    g.drawCenteredString(font, Integer.toString(i + 1), i < 10 ? 12 : 230,
                            36 + i % 10 * 20, 0xFFABA59A);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#renderLabels(Lnet/minecraft/client/gui/GuiGraphics;II)V", e, null);
            throw e;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V");
        try {
            super.render(g, mx, my, dt);
            // The tooltip is drawn after super.render so it sits above the slots and widgets.
            renderTooltip(g, mx, my);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", e, null);
            throw e;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CrafterScreen#mouseClicked(DDI)Z");
        try {
            // left click on a recipe page slot selects that page
            if (button == 0)
                for (int i = 0; i < 20; i++) {
                    var slot = menu.slots.get(46 + i);
                    // The hit box is the 18x18 cell drawn by renderSlot, from slot.x - 1 up to
                    // slot.x + 16.
                    if (mx >= leftPos + slot.x - 1 && mx < leftPos + slot.x + 17
                            && my >= topPos + slot.y - 1 && my < topPos + slot.y + 17) {
                        action(100 + i);
                        // Returning true consumes the click, so super never handles it as a normal
                        // pickup or placement in that slot.
                        return true;
                    }
                }
            return super.mouseClicked(mx, my, button);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CrafterScreen#mouseClicked(DDI)Z", e, null);
            throw e;
        }
    }
}
