// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): hands out a vertex consumer per render type; the immediate source discards vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        /**
         * Every type gets one consumer that drops all vertices; Minecraft's source buffers them
         * for endBatch to draw.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
