// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform): window size and GUI scale, no real GLFW window.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    /**
     * In this stub the scale is fixed at 2 and has no setter, unlike Minecraft's, which changes
     * with the options.
     */
    private double guiScale = 2;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public long getWindow() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }
}
