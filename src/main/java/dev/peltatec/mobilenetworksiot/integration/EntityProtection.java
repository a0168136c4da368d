/*
 * Decides whether a device may damage a living entity, then lands the hit. hostile keeps only
 * living Enemy mobs that are not NPCs, the device owner, tamed or owned creatures, allies of the
 * acting entity, or protected summons when Iron's Spells is loaded. attack adds loaded-chunk,
 * miner-permission and, with MineColonies loaded, colony checks, then deals the damage as a player
 * attack from the device's fake player.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;

@DiagnosticsInstrumented
public final class EntityProtection {
    private EntityProtection() {}

    public static boolean hostile(ServerLevel level, DeviceRecord device, LivingEntity target) {
        if (!target.isAlive() || !(target instanceof Enemy)
                || target instanceof Npc
                || target.getUUID().equals(device.owner)) {
            return false;
        }
        if (target instanceof TamableAnimal tameable && tameable.isTame()
                || target instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
            return false;
        }
        // Alliances are checked against the owner while online, otherwise against the device's
        // fake player, so team rules still apply when the owner is offline.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(device.owner);
        LivingEntity actor = owner == null ? MinerRuntime.actor(level, device) : owner;
        if (target.isAlliedTo(actor) || actor.isAlliedTo(target)) {
            return false;
        }
        // The summon helper is reached only when Iron's Spells is loaded, because its class uses
        // that mod's types.
        return !ModList.get().isLoaded("irons_spellbooks")
                || !IronSummonProtection.protectedSummon(target, actor);
    }

    public static boolean attack(ServerLevel level, DeviceRecord device, LivingEntity target, float damage) {
        // Targets in unloaded chunks are refused before the miner permission lookup.
        if (!hostile(level, device, target)
                || !level.hasChunkAt(target.blockPosition())
                || !MinerRuntime.allowed(level, device, target.blockPosition())) {
            return false;
        }
        FakePlayer actor = MinerRuntime.actor(level, device);
        if (ModList.get().isLoaded("minecolonies")
                && !MineColoniesEntityProtection.allowed(level, actor, target)) {
            return false;
        }
        // The NeoForge attack hook can cancel the hit. Damage is applied only when it passes, and
        // the result is whether hurt accepted the damage.
        return CommonHooks.onPlayerAttackTarget(actor, target)
                && target.hurt(level.damageSources().playerAttack(actor), damage);
    }
}
