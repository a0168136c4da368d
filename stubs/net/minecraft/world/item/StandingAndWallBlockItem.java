// Stand-in for Minecraft's StandingAndWallBlockItem (net.minecraft.world.item): one item for a standing and a wall block.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
        registerBlocks(BY_BLOCK, this);
    }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        super.registerBlocks(map, item);
        if (wallBlock != null) {
            map.putIfAbsent(wallBlock, item);
        }
    }
}
