// Stand-in for MineColonies' IPermissions (com.minecolonies.api.colony.permissions): the owner may do everything,
// other players only what was granted to them.
package com.minecolonies.api.colony.permissions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface IPermissions {
    boolean hasPermission(Player player, Action action);

    final class Simple implements IPermissions {
        private final UUID owner;
        private final Map<UUID, Set<Action>> granted = new HashMap<>();

        public Simple(UUID owner) {
            this.owner = owner;
        }

        @Override
        public synchronized boolean hasPermission(Player player, Action action) {
            UUID id = player.getUUID();
            return id.equals(owner) || granted.getOrDefault(id, Set.of()).contains(action);
        }
    }
}
