// Stand-in for Minecraft's DiggerItem (net.minecraft.world.item): a tool fast on and harvesting the blocks of one tag.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * There is no hurtEnemy override, so a hit returns Item's false and costs no durability;
 * Minecraft's tools return true and lose 2 durability per hit.
 */
public class DiggerItem extends Item {
    private final Tier tier;
    private final TagKey<Block> blocks;

    public DiggerItem(Tier tier, TagKey<Block> blocks, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
        this.blocks = blocks;
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.is(blocks) ? tier.getSpeed() : 1f;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(blocks) && !state.is(tier.getIncorrectBlocksForDrops());
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!level.isClientSide && state.getDestroySpeed(level, pos) != 0f) {
            stack.hurtAndBreak(1, entity, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        }
        return true;
    }
}
