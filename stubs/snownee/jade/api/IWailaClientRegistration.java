// Stand-in for Jade's IWailaClientRegistration (snownee.jade.api): client tooltip components.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;

/**
 * Only two client hooks exist here; Jade's interface has many more registration methods.
 */
public interface IWailaClientRegistration {
    void registerBlockComponent(IComponentProvider<BlockAccessor> provider, Class<? extends Block> blockClass);

    void registerEntityComponent(IComponentProvider<EntityAccessor> provider, Class<? extends Entity> entityClass);
}
