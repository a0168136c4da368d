// Stand-in for Minecraft's VertexBuffer (com.mojang.blaze3d.vertex): holds the GL ids of an uploaded mesh; ids come from GlStateManager counters.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        this.vertexBufferId = GlStateManager._glGenBuffers();
        this.indexBufferId = GlStateManager._glGenBuffers();
        this.arrayObjectId = GlStateManager._glGenVertexArrays();
    }

    /**
     * bind and draw do nothing in this stub; Minecraft binds the vertex array and issues a GL
     * draw.
     */
    public void bind() {
    }

    public void draw() {
    }

    public boolean isInvalid() {
        return arrayObjectId == -1;
    }

    @Override
    public void close() {
        if (vertexBufferId >= 0) {
            GlStateManager._glDeleteBuffers(vertexBufferId);
            vertexBufferId = -1;
        }
        if (indexBufferId >= 0) {
            GlStateManager._glDeleteBuffers(indexBufferId);
            indexBufferId = -1;
        }
        if (arrayObjectId >= 0) {
            GlStateManager._glDeleteVertexArrays(arrayObjectId);
            arrayObjectId = -1;
        }
    }

    public enum Usage { STATIC, DYNAMIC }
}
