// Stand-in for Iron's Spellbooks' IMagicSummon (io.redspace.ironsspellbooks.entity.mobs): an entity summoned by a spell caster.
package io.redspace.ironsspellbooks.entity.mobs;

import net.minecraft.world.entity.Entity;

public interface IMagicSummon {
    Entity getSummoner();
}
