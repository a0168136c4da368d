// Stand-in for Minecraft's DamageSources (net.minecraft.world.damagesource): factory for common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null);

    public DamageSources() {
    }

    public DamageSource generic() {
        return generic;
    }

    /**
     * Makes a new source on each call, where Minecraft returns one cached instance.
     */
    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, null);
    }

    /**
     * Also a new object per call, unlike Minecraft's cached source.
     */
    public DamageSource fellOutOfWorld() {
        return new DamageSource("outOfWorld", null, null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource thrown(Entity projectile, Entity owner) {
        return new DamageSource("thrown", projectile, owner);
    }
}
