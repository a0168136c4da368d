/*
 * Adds GPS navigation to the client. It puts a "go" button on the Mobile Networks maps screen
 * while smart glasses are worn, and it draws a guidance line toward a chosen destination. On each
 * screen render, renderMap reads the place opened on that screen and draws the button. It stores
 * the place and the button bounds in static fields, which click then hit-tests. A hit turns the
 * place into the destination and closes the screen. navigate sets the destination from a block
 * position, and clear drops it. render draws the text for the current destination.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.nathan.mobilenetworks.maps.MapModel;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@DiagnosticsInstrumented
@EventBusSubscriber(
        modid = "mobilenetworksiot",
        value = Dist.CLIENT
)
public final class MapsNavigation {
    /**
     * Active target; while null, render draws nothing.
     */
    private static Destination destination;
    /**
     * Place behind the button on the most recent render. It is null whenever no button was drawn,
     * so click ignores the mouse then.
     */
    private static MapModel.Place selected;
    /**
     * Button bounds in GUI pixels. renderMap writes them and click reads them.
     */
    private static int x;
    private static int y;
    private static int w;
    private static int h;

    public MapsNavigation() {
    }

    public static void clear() {
        destination = null;
        selected = null;
    }

    public static void navigate(String name, String dimension, BlockPos pos) {
        // The arguments go in record order (name, dimension, x, z, y), so the block's height lands
        // last.
        destination = new Destination(name, dimension, pos.getX(), pos.getZ(), pos.getY());
    }

    // Calls a no-argument method by name, searching the class hierarchy so private members are found too.
    private static Object invoke(Object screen, String name) throws ReflectiveOperationException {
        Class<?> type = screen.getClass();

        while(type != null) {
            for(Method method : type.getDeclaredMethods()) {
                // The first zero-argument match wins, starting at the runtime class. Overloads
                // that take arguments are skipped.
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method.invoke(screen);
                }
            }

            type = type.getSuperclass();
        }

        throw new NoSuchMethodException(name);
    }

    @SubscribeEvent
    public static void renderMap(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // This reset runs on every screen render, so an earlier selection never outlives its
        // button.
        selected = null;
        if (mc.player != null) {
            if (SmartGlasses.worn(mc.player)) {
                // Only a screen whose runtime class has exactly this name passes; subclasses do
                // not.
                if (event.getScreen().getClass().getName().equals("com.nathan.mobilenetworks.client.MapsScreen")) {
                    try {
                        // The maps screen keeps the opened place in a private field.
                        Field field = event.getScreen().getClass().getDeclaredField("detail");
                        field.setAccessible(true);
                        Object detail = field.get(event.getScreen());
                        // A null or non-place detail returns with selected still null, so no
                        // button is shown.
                        if (!(detail instanceof MapModel.Place)) {
                            return;
                        }

                        selected = (MapModel.Place)detail;
                        // Scales the screen's values by 2 divided by the GUI scale. At scale 4
                        // that is 0.5, so w = 39 and h = 9. At scale 2 the values stay the same.
                        double scale = 2.0 / mc.getWindow().getGuiScale();
                        int sx = (Integer)invoke(event.getScreen(), "sx");
                        int top = (Integer)invoke(event.getScreen(), "top");
                        int sw = (Integer)invoke(event.getScreen(), "sw");
                        // The button sits 84 units in from the screen's right edge (sx + sw) and 3
                        // units below its top.
                        x = (int)((sx + sw - 84) * scale);
                        y = (int)((top + 3) * scale);
                        w = (int)(78.0 * scale);
                        h = (int)(19.0 * scale);
                        GuiGraphics graphics = event.getGuiGraphics();
                        graphics.fill(x, y, x + w, y + h, -13607600);
                        graphics.renderOutline(x, y, w, h, -7412805);
                        String label = Component.translatable("iot.gps.go").getString();
                        // Centres the 8-pixel text vertically. With h = 19 the offset is 5. With h
                        // = 9 it would be 0, so the floor of 1 applies.
                        graphics.drawCenteredString(mc.font, label, x + w / 2, y + Math.max(1, (h - 8) / 2), -1);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Mobile Networks Maps contract changed", e);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void click(net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre event) {
        // Left button only, inside half-open bounds.
        if (selected != null && event.getButton() == 0 && x <= event.getMouseX() && event.getMouseX() < x + w && y <= event.getMouseY() && event.getMouseY() < y + h) {
            // Places carry no height, so y stays null and the height hint never appears for them.
            destination = new Destination(selected.name(), selected.dimension(), selected.x(), selected.z(), null);
            // Cancelling stops the maps screen from also handling this click.
            event.setCanceled(true);
            Minecraft.getInstance().setScreen(null);
        }
    }

    public static void render(GuiGraphics g, int width) {
        if (destination != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                if (mc.level != null) {
                    String text;
                    // Dimensions are compared as resource-location strings.
                    if (!destination.dimension().equals(mc.level.dimension().location().toString())) {
                        text = Component.translatable("iot.devices.gps_dimension", new Object[]{destination.name(), DeviceListScreen.dimensionName(destination.dimension())}).getString();
                    } else {
                        // The +0.5 aims at the block centre. Distance counts only x and z and is
                        // rounded to whole metres.
                        double dx = destination.x() + 0.5 - mc.player.getX();
                        double dz = destination.z() + 0.5 - mc.player.getZ();
                        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
                        // Within 2 m the text reads "arrived", unless a known height differs by
                        // more than 2 blocks.
                        if (distance <= 2L) {
                            Integer destinationY = destination.y();
                            if (destinationY != null && Math.abs(mc.player.getY() - destinationY.doubleValue()) > 2.0) {
                                text = Component.translatable("iot.devices.gps_height", new Object[]{destination.name(), destinationY}).getString();
                            } else {
                                text = Component.translatable("iot.gps.arrived", new Object[]{destination.name()}).getString();
                            }
                        } else {
                            // The angle is in the player's yaw convention. Subtracting the
                            // player's yaw gives a relative heading in [-180, 180), and each
                            // 45-degree sector picks an arrow. For example, +90 gives index 2,
                            // "→".
                            double target = Math.toDegrees(Math.atan2(-dx, dz));
                            double yaw = Mth.wrapDegrees(target - mc.player.getYRot());
                            String[] arrows = new String[]{"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
                            String arrow = arrows[Math.floorMod((int)Math.round(yaw / 45.0), 8)];
                            String[] names = new String[]{"n", "ne", "e", "se", "s", "sw", "w", "nw"};
                            // This angle is measured clockwise from north (-Z). For example, dx =
                            // 10, dz = 0 gives 90 degrees, index 2, "e".
                            int index = Math.floorMod((int)Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45.0), 8);
                            String direction = Component.translatable("iot.direction." + names[index]).getString();
                            text = arrow + " " + destination.name() + " · " + distance + " m · " + direction;
                        }
                    }

                    // Centres the text and fills a 12-pixel-tall backdrop with 4 pixels of padding
                    // on each side.
                    int textX = (width - mc.font.width(text)) / 2;
                    g.fill(textX - 4, 22, textX + mc.font.width(text) + 4, 34, -1156437472);
                    g.drawString(mc.font, text, textX, 24, -6294058, false);
                }
            }
        }
    }

    @DiagnosticsInstrumented
    private record Destination(String name, String dimension, int x, int z, Integer y) {
    }
}
