// Stand-in for Minecraft's CollisionGetter: block collision queries over an area.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockCollisions<VoxelShape> it = new BlockCollisions<>(this, entity, area, false, (pos, shape) -> shape);
        while (it.hasNext()) shapes.add(it.next());
        return shapes;
    }

    default boolean noBlockCollision(Entity entity, AABB area) {
        return !new BlockCollisions<>(this, entity, area, true, (pos, shape) -> shape).hasNext();
    }

    default boolean noCollision(AABB area) { return noBlockCollision(null, area); }

    default boolean noCollision(Entity entity, AABB area) { return noBlockCollision(entity, area); }
}
