package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

/**
 * A summon is protected unless its summoner is a hostile entity that is neither
 * the actor nor allied with it.
 */
@DiagnosticsInstrumented
final class IronSummonProtection {
    private IronSummonProtection() {}

    static boolean protectedSummon(LivingEntity target, LivingEntity actor) {
        // Non-summons are never protected.
        if (!(target instanceof IMagicSummon summon)) {
            return false;
        }
        Entity owner = summon.getSummoner();
        // A summoner that is missing, not an Enemy, the actor itself, or allied either way keeps
        // the summon protected.
        return owner == null || !(owner instanceof Enemy)
                || owner.getUUID().equals(actor.getUUID())
                || owner.isAlliedTo(actor) || actor.isAlliedTo(owner);
    }
}
