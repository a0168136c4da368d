// Stand-in for Minecraft's Tiers (net.minecraft.world.item): the vanilla tool materials.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    WOOD(59, 2f, 0f, 15, BlockTags.INCORRECT_FOR_WOODEN_TOOL),
    STONE(131, 4f, 1f, 5, BlockTags.INCORRECT_FOR_STONE_TOOL),
    IRON(250, 6f, 2f, 14, BlockTags.INCORRECT_FOR_IRON_TOOL),
    DIAMOND(1561, 8f, 3f, 10, BlockTags.INCORRECT_FOR_DIAMOND_TOOL),
    GOLD(32, 12f, 0f, 22, BlockTags.INCORRECT_FOR_GOLD_TOOL),
    NETHERITE(2031, 9f, 4f, 15, BlockTags.INCORRECT_FOR_NETHERITE_TOOL);

    private final int uses;
    private final float speed;
    /**
     * Damage and enchantment value are stored without getters, unlike the game's tiers, which
     * expose both; no repair ingredient is kept.
     */
    private final float damage;
    private final int enchantmentValue;
    private final TagKey<Block> incorrectBlocksForDrops;

    Tiers(int uses, float speed, float damage, int enchantmentValue, TagKey<Block> incorrectBlocksForDrops) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.incorrectBlocksForDrops = incorrectBlocksForDrops;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrectBlocksForDrops;
    }
}
