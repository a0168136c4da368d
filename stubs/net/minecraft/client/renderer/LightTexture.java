// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): packed light values; the lightmap texture itself is not built.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    private boolean updateLightTexture;
    private boolean closed;

    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void tick() {
        updateLightTexture = true;
    }

    /**
     * Only clears the flag here; Minecraft recomputes and uploads the lightmap.
     */
    public void updateLightTexture(float partialTick) {
        updateLightTexture = false;
    }

    @Override
    public void close() {
        closed = true;
    }
}
