// Stand-in for Minecraft's Axis (com.mojang.math): rotation quaternions about the X/Y/Z axes (real JOML math).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new Quaternionf().rotationX(angle);
    Axis YP = angle -> new Quaternionf().rotationY(angle);

    static Axis of(Vector3f axis) {
        return angle -> new Quaternionf().rotationAxis(angle, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180f));
    }
}
