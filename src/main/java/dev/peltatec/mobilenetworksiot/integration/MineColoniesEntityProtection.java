/*
 * Decides whether a server player may attack a living entity under MineColonies colony protection.
 * When the MineColonies server config turns protection off, every attack is allowed. Otherwise the
 * target's block position selects a colony, and only that colony's permissions can refuse the
 * attack.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Action;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@DiagnosticsInstrumented
final class MineColoniesEntityProtection {
    private MineColoniesEntityProtection() {}

    static boolean allowed(ServerLevel level, ServerPlayer actor, LivingEntity target) {
        if (!IMinecoloniesAPI.getInstance().getConfig().getServer().enableColonyProtection.get()) {
            return true;
        }
        // A target outside any colony gives null and is allowed. Inside a colony, the actor needs
        // the ATTACK_ENTITY action.
        var colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, target.blockPosition());
        return colony == null
                || colony.getPermissions().hasPermission(actor, Action.ATTACK_ENTITY);
    }
}
