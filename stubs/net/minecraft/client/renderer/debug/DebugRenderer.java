// Stand-in for Minecraft's DebugRenderer (net.minecraft.client.renderer.debug): debug shape helpers; drawing does nothing.
package net.minecraft.client.renderer.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public class DebugRenderer {
    public static void renderFilledBox(PoseStack pose, MultiBufferSource buffers, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
    }
}
