// Stand-in for Minecraft's Npc (net.minecraft.world.entity.npc): marker for villager-like entities.
package net.minecraft.world.entity.npc;

public interface Npc {
}
