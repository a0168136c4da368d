// Stand-in for Minecraft's ProjectileUtil (net.minecraft.world.entity.projectile): nearest entity along a ray.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, area, filter, 0.3f);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity entity : level.getEntities(shooter, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = box.clip(from, to);
            if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < best) {
                    best = distance;
                    hitEntity = entity;
                    hitPos = clip.get();
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }
}
