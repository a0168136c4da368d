// Stand-in for Mobile Networks' PhoneScreen (com.nathan.mobilenetworks.client): the phone home screen with app tiles; drawing does nothing real.
package com.nathan.mobilenetworks.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PhoneScreen extends Screen {
    private static final int TILE = 28, TILE_GAP = 20;

    private Page page = Page.HOME;
    private List<HomeApp> apps = List.of();

    public PhoneScreen() {
        super(Component.literal("Phone"));
    }

    @Override
    protected void init() {
        initFixed();
    }

    /** Builds the phone's fixed layout: the home tiles. */
    protected void initFixed() {
        page = Page.HOME;
        apps = homeApps();
    }

    /** Re-reads the home apps (the list may change while the phone is open). */
    public void refresh() {
        apps = homeApps();
    }

    @Override
    public void tick() {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderFixed(g, mouseX, mouseY, partialTick);
    }

    protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderPhoneShell(g);
        if (page == Page.HOME) {
            for (int i = 0; i < apps.size(); i++) {
                HomeApp app = apps.get(i);
                drawAppTile(g, tileX(i), tileY(i), TILE, app.icon(), app.label(), app.color());
            }
        } else {
            drawAppHeader(g, page.name());
        }
        drawBottomNavigation(g);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    protected void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double factor = minecraft.getWindow().getGuiScale() / 2.0D;
        double fx = mouseX * factor, fy = mouseY * factor;
        if (button == 0 && page == Page.HOME) {
            for (int i = 0; i < apps.size(); i++) {
                if (fx >= tileX(i) && fx < tileX(i) + TILE && fy >= tileY(i) && fy < tileY(i) + TILE) {
                    openHomeApp(apps.get(i));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    protected void beginClip(GuiGraphics g, int x1, int y1, int x2, int y2) {
        g.enableScissor(x1, y1, x2, y2);
    }

    protected void endClip(GuiGraphics g) {
        g.disableScissor();
    }

    private List<HomeApp> homeApps() {
        List<HomeApp> list = new ArrayList<>();
        list.add(new HomeApp(Page.NETWORKS, AppIcon.NETWORKS, "Networks", 0xff2f6f9f));
        list.add(new HomeApp(Page.MESSAGES, AppIcon.MESSAGES, "Messages", 0xff3f8f4f));
        list.add(new HomeApp(Page.MAPS, AppIcon.MAPS, "Maps", 0xff9f7f2f));
        return list;
    }

    private void openHomeApp(HomeApp app) {
        if (app.page() == Page.MAPS) minecraft.setScreen(new MapsScreen());
        else page = app.page();
    }

    private void renderPhoneShell(GuiGraphics g) {
        g.fill(phoneX(), phoneY(), phoneX() + phoneWidth(), phoneY() + phoneWidth() * 3 / 2, 0xff101010);
    }

    private void drawAppHeader(GuiGraphics g, String title) {
        g.drawString(font, title, phoneX() + 46, phoneY() + 44, 0xfff2f0e9, false);
    }

    private void drawBottomNavigation(GuiGraphics g) {
        int y = phoneY() + phoneWidth() * 3 / 2 - 50;
        g.fill(phoneX() + 12, y, phoneX() + phoneWidth() - 12, y + 38, 0xff1b1b18);
    }

    private void drawAppTile(GuiGraphics g, int x, int y, int size, AppIcon icon, String label, int color) {
        g.fill(x, y, x + size, y + size, color);
        g.drawCenteredString(font, label, x + size / 2, y + size + 5, 0xfff2f0e9);
    }

    private int phoneWidth() {
        return Math.min(292, Math.min(width - 12, ((height - 12) * 2) / 3));
    }

    private int phoneX() {
        return (width - phoneWidth()) / 2;
    }

    private int phoneY() {
        return (height - phoneWidth() * 3 / 2) / 2;
    }

    private int tileX(int index) {
        return phoneX() + 24 + (index % 3) * (TILE + TILE_GAP);
    }

    private int tileY(int index) {
        return phoneY() + 90 + (index / 3) * (TILE + TILE_GAP);
    }

    private enum Page { HOME, NETWORKS, MESSAGES, MAPS }

    private enum AppIcon { NETWORKS, MESSAGES, MAPS }

    private record HomeApp(Page page, AppIcon icon, String label, int color) {}
}
