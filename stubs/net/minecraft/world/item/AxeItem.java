// Stand-in for Minecraft's AxeItem (net.minecraft.world.item): a digger for blocks tagged MINEABLE_WITH_AXE.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_AXE, properties);
    }
}
