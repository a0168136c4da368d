// Stand-in for Minecraft's RenderTarget (com.mojang.blaze3d.pipeline): a framebuffer's size and ids; no GL objects are made.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        frameBufferId = GlStateManager._genTexture();
        colorTextureId = GlStateManager._genTexture();
        depthBufferId = useDepth ? GlStateManager._genTexture() : -1;
    }

    /**
     * In this stub this only resets the ids; Minecraft's version also deletes the GL framebuffer
     * and textures.
     */
    public void destroyBuffers() {
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    /**
     * This does nothing here; Minecraft's clear issues a GL clear of the target.
     */
    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
