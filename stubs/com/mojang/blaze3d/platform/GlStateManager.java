// Stand-in for Minecraft's GlStateManager (com.mojang.blaze3d.platform): GL object names handed out from counters; no OpenGL is called.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int nextBuffer = 1;
    private static int nextVertexArray = 1;
    private static int nextTexture = 1;

    public static synchronized int _glGenBuffers() {
        return nextBuffer++;
    }

    public static synchronized int _glGenVertexArrays() {
        return nextVertexArray++;
    }

    public static synchronized int _genTexture() {
        return nextTexture++;
    }

    public static void _glDeleteBuffers(int buffer) {
    }

    public static void _glDeleteVertexArrays(int array) {
    }

    public static void _deleteTexture(int texture) {
    }
}
