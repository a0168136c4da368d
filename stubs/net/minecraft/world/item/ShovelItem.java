// Stand-in for Minecraft's ShovelItem (net.minecraft.world.item): a digger for blocks tagged MINEABLE_WITH_SHOVEL.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_SHOVEL, properties);
    }
}
