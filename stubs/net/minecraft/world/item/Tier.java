// Stand-in for Minecraft's Tier (net.minecraft.world.item): durability, speed and harvest limits of a tool material.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public interface Tier {
    int getUses();

    float getSpeed();

    TagKey<Block> getIncorrectBlocksForDrops();
}
