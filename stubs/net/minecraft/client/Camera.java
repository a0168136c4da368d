// Stand-in for Minecraft's Camera (net.minecraft.client): position and rotation of the view, set up from an entity.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private boolean detached;

    /**
     * mirrored and partialTick are ignored, and detached adds no offset. Minecraft interpolates
     * the position by partialTick, turns the view around when mirrored and moves the camera back
     * when detached.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0f);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        float rad = (float) (Math.PI / 180);
        rotation.rotationYXZ((float) Math.PI - yRot * rad, -xRot * rad, -roll * rad);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Entity getEntity() {
        return entity;
    }

    public BlockGetter getLevel() {
        return level;
    }
}
