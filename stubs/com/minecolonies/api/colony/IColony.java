// Stand-in for MineColonies' IColony (com.minecolonies.api.colony): a colony in one dimension, claiming the chunks around its centre.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.permissions.IPermissions;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    BlockPos getCenter();

    ResourceKey<Level> getDimension();

    IPermissions getPermissions();
}
