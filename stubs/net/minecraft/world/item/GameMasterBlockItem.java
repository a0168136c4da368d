// Stand-in for Minecraft's GameMasterBlockItem (net.minecraft.world.item): block item only operators may place.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameMasterBlockItem extends BlockItem {
    public GameMasterBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        // Without a player this refuses; Minecraft then places normally.
        return context.getPlayer() != null && context.getPlayer().canUseGameMasterBlocks()
                ? super.getPlacementState(context) : null;
    }
}
