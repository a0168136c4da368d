// Stand-in for NeoForge's BlockCapability (net.neoforged.neoforge.capabilities): a capability looked up at a block
// position; providers registered through RegisterCapabilitiesEvent are asked in order, the first non-null answer wins.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();

    // blocks == null: asked for every block (block entity providers filter by type themselves).
    private record Entry<T, C>(Set<Block> blocks, IBlockCapabilityProvider<T, C> provider) {
    }

    private final List<Entry<T, C>> providers = new CopyOnWriteArrayList<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    void addProvider(Set<Block> blocks, IBlockCapabilityProvider<T, C> provider) {
        providers.add(new Entry<>(blocks, provider));
    }

    // State and block entity may be null: they are then read from the level.
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        for (Entry<T, C> entry : providers) {
            if (entry.blocks() != null && !entry.blocks().contains(state.getBlock())) continue;
            T result = entry.provider().getCapability(level, pos, state, blockEntity, context);
            if (result != null) return result;
        }
        return null;
    }
}
