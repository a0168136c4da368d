// Stand-in for Minecraft's CubeDefinition (net.minecraft.client.model.geom.builders): one box before baking.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float x;
    private final float y;
    private final float z;
    private final float width;
    private final float height;
    private final float depth;
    private final boolean mirror;

    CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth, boolean mirror) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.mirror = mirror;
    }

    /**
     * Ignores texture size, texture offsets and mirror, unlike Minecraft, which builds textured
     * faces.
     */
    public ModelPart.Cube bake(int textureWidth, int textureHeight) {
        return new ModelPart.Cube(x, y, z, x + width, y + height, z + depth);
    }
}
