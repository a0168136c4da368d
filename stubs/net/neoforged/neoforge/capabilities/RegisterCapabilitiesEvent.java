// Stand-in for NeoForge's RegisterCapabilitiesEvent (net.neoforged.neoforge.capabilities): posted by the host on the mod
// bus; the providers registered here answer Level/Entity/ItemStack.getCapability.
package net.neoforged.neoforge.capabilities;

import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        if (blocks.length == 0) throw new IllegalArgumentException("Must register at least one block");
        capability.addProvider(Set.of(blocks), provider);
    }

    // Asked only where a block entity of exactly this type sits.
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
            ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider(null, (level, pos, state, blockEntity, context) -> blockEntity != null && blockEntity.getType() == blockEntityType
                ? ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) blockEntity, context) : null);
    }

    @SuppressWarnings("unchecked")
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
            ICapabilityProvider<? super E, C, T> provider) {
        capability.addProvider(entityType, (entity, context) -> ((ICapabilityProvider<E, C, T>) provider).getCapability((E) entity, context));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        if (items.length == 0) throw new IllegalArgumentException("Must register at least one item");
        for (ItemLike item : items) capability.addProvider(item.asItem(), provider);
    }
}
