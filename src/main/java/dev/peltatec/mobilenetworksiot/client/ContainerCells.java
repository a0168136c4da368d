/*
 * Draws one square inventory cell: the vanilla 18px slot sprite centred in a square of the given
 * size, on top of a filled background in the outline colour when the square is larger than 18px.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

@DiagnosticsInstrumented
final class ContainerCells {
    private static final ResourceLocation SLOTS;

    static {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ContainerCells#<clinit>()V");
        try {
            SLOTS = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ContainerCells#<clinit>()V", e, null);
            throw e;
        }
    }

    ContainerCells() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ContainerCells#<init>()V");
    }

    /**
     * Given size 20 and x = 10, the fill covers 10..30 and the sprite sits at 11, which leaves a
     * 1px ring of outline colour. At size 18 no fill is drawn.
     */
    static void draw(GuiGraphics g, int x, int y, int size, int outline) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.ContainerCells#draw(Lnet/minecraft/client/gui/GuiGraphics;IIII)V");
        try {
            if (size > 18) {
                g.fill(x, y, x + size, y + size, outline);
                // Flushing here makes sure the fill is drawn before the sprite that covers it.
                g.flush();
            }
            // centre the 18px vanilla slot sprite inside the cell
            int o = (size - 18) / 2;
            // Takes the 18x18 slot graphic from the 256x256 chest texture, starting at u 7 and v
            // 17.
            g.blit(SLOTS, x + o, y + o, 7.0F, 17.0F, 18, 18, 256, 256);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.ContainerCells#draw(Lnet/minecraft/client/gui/GuiGraphics;IIII)V", e, null);
            throw e;
        }
    }
}
