// Stand-in for Minecraft's PickaxeItem (net.minecraft.world.item): a digger for blocks tagged MINEABLE_WITH_PICKAXE.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_PICKAXE, properties);
    }
}
