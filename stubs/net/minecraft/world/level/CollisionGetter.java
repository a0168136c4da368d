// Stand-in for Minecraft's CollisionGetter: block collision queries over an area.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    default boolean noBlockCollision(Entity entity, AABB area) {
        return !new BlockCollisions<>(this, entity, area, true, (pos, shape) -> shape).hasNext();
    }

    default boolean noCollision(AABB area) { return noBlockCollision(null, area); }

    /**
     * Checks suffocating blocks only; Minecraft checks all blocks, entities and the world border.
     */
    default boolean noCollision(Entity entity, AABB area) { return noBlockCollision(entity, area); }
}
