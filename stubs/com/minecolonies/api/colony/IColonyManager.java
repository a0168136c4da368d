// Stand-in for MineColonies' IColonyManager (com.minecolonies.api.colony): creates colonies and finds the one claiming a position.
// A colony claims every chunk within CLAIM_RADIUS chunks (square) of its centre chunk.
package com.minecolonies.api.colony;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.permissions.IPermissions;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    int CLAIM_RADIUS = 4;

    static IColonyManager getInstance() {
        return IMinecoloniesAPI.getInstance().getColonyManager();
    }

    IColony getColonyByPosFromWorld(Level w, BlockPos pos);

    final class Manager implements IColonyManager {
        /**
         * Nothing in this stub ever adds to this list, so every lookup returns null.
         */
        private final List<IColony> colonies = new ArrayList<>();

        @Override
        public synchronized IColony getColonyByPosFromWorld(Level w, BlockPos pos) {
            if (w == null) {
                return null;
            }
            for (IColony colony : colonies) {
                if (colony.getDimension().equals(w.dimension())
                        && Math.abs((pos.getX() >> 4) - (colony.getCenter().getX() >> 4)) <= CLAIM_RADIUS
                        && Math.abs((pos.getZ() >> 4) - (colony.getCenter().getZ() >> 4)) <= CLAIM_RADIUS) {
                    return colony;
                }
            }
            return null;
        }
    }

    record Colony(BlockPos center, ResourceKey<Level> dimension, IPermissions permissions) implements IColony {
        @Override
        public BlockPos getCenter() {
            return center;
        }

        @Override
        public ResourceKey<Level> getDimension() {
            return dimension;
        }

        @Override
        public IPermissions getPermissions() {
            return permissions;
        }
    }
}
