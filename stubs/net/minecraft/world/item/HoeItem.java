// Stand-in for Minecraft's HoeItem (net.minecraft.world.item): a digger for blocks tagged MINEABLE_WITH_HOE.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_HOE, properties);
    }
}
