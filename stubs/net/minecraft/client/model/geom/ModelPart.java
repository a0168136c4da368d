// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): a baked tree of boxes with pose; rendering does nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void loadPose(PartPose pose) {
        setPos(pose.x, pose.y, pose.z);
        setRotation(pose.xRot, pose.yRot, pose.zRot);
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        setRotation(other.xRot, other.yRot, other.zRot);
        setPos(other.x, other.y, other.z);
    }

    /**
     * Both render overloads draw nothing here, whereas Minecraft's ModelPart draws its cubes and
     * then its children under its pose.
     */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
    }

    /** One box of a part, in model units. */
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
