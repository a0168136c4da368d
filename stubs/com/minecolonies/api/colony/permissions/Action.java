// Stand-in for MineColonies' Action (com.minecolonies.api.colony.permissions): actions a colony can permit or forbid.
package com.minecolonies.api.colony.permissions;

public enum Action {
    ATTACK_ENTITY
}
