// Stand-in for Minecraft's ByteBufferBuilder (com.mojang.blaze3d.vertex): growable byte storage for meshes; plain heap memory here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private byte[] data;
    private int used;

    public ByteBufferBuilder(int capacity) {
        data = new byte[Math.max(16, capacity)];
    }

    public Result build() {
        Result result = new Result(java.util.Arrays.copyOf(data, used));
        used = 0;
        return result;
    }

    @Override
    public void close() {
        data = new byte[0];
        used = 0;
    }

    public static class Result implements AutoCloseable {
        private final byte[] bytes;

        Result(byte[] bytes) {
            this.bytes = bytes;
        }

        public int size() {
            return bytes.length;
        }

        @Override
        public void close() {
        }
    }
}
