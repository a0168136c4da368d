// Stand-in for Minecraft's Lighting (com.mojang.blaze3d.platform): shader light setup; nothing to do without GL.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }
}
