// Stand-in for Minecraft's VertexSorting (com.mojang.blaze3d.vertex): how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(vector -> -vector.z());

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return byDistance(vector -> -origin.distanceSquared(vector));
    }

    /**
     * Orders ascending by the function's value, unlike Minecraft, which orders descending; so
     * ORTHOGRAPHIC_Z here puts higher z first.
     */
    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> {
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(function.apply(centroids[a]), function.apply(centroids[b])));
            int[] result = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                result[i] = order[i];
            }
            return result;
        };
    }

    int[] sort(Vector3f[] centroids);

    interface DistanceFunction {
        float apply(Vector3f vector);
    }
}
