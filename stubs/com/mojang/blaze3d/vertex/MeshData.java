// Stand-in for Minecraft's MeshData (com.mojang.blaze3d.vertex): a built mesh ready for upload.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int indexCount;

    public MeshData(int indexCount) {
        this.indexCount = indexCount;
    }

    public int indexCount() {
        return indexCount;
    }

    @Override
    public void close() {
    }
}
