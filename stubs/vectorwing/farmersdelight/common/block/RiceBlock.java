// Stand-in for Farmer's Delight's RiceBlock (vectorwing.farmersdelight.common.block): the rooted lower half of a rice crop.
package vectorwing.farmersdelight.common.block;

import net.minecraft.world.level.block.BushBlock;

public class RiceBlock extends BushBlock {
    public RiceBlock(Properties properties) {
        super(properties);
    }
}
