// Stand-in for Jade's internal plugin loader and tooltip pipeline (snownee.jade.impl): keeps registrations and runs them.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.config.IPluginConfig;

/**
 * {@code JadeHost.load(plugins...)} calls register then registerClient on each plugin. Looking at
 * a block/entity: {@link #serverData} runs the data providers whose class matches (on the server
 * side accessor), {@link #tooltip} runs the components whose class matches (on the client side
 * accessor built with that data); {@link #inspectBlock}/{@link #inspectEntity} do both.
 */
public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration, IPluginConfig {
    public record Registered<P>(P provider, Class<?> target) {}

    public final List<Registered<IServerDataProvider<BlockAccessor>>> blockDataProviders = new ArrayList<>();
    public final List<Registered<IServerDataProvider<EntityAccessor>>> entityDataProviders = new ArrayList<>();
    public final List<Registered<IComponentProvider<BlockAccessor>>> blockComponents = new ArrayList<>();
    public final List<Registered<IComponentProvider<EntityAccessor>>> entityComponents = new ArrayList<>();
    /** Config switches; providers are on unless set false here. */
    public final Map<ResourceLocation, Boolean> config = new HashMap<>();

    public static JadeHost load(IWailaPlugin... plugins) {
        JadeHost host = new JadeHost();
        for (IWailaPlugin plugin : plugins) plugin.register(host);
        for (IWailaPlugin plugin : plugins) plugin.registerClient(host);
        return host;
    }

    @Override public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> type) {
        blockDataProviders.add(new Registered<>(provider, type));
    }

    @Override public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {
        entityDataProviders.add(new Registered<>(provider, type));
    }

    @Override public void registerBlockComponent(IComponentProvider<BlockAccessor> provider, Class<? extends Block> type) {
        blockComponents.add(new Registered<>(provider, type));
    }

    @Override public void registerEntityComponent(IComponentProvider<EntityAccessor> provider, Class<? extends Entity> type) {
        entityComponents.add(new Registered<>(provider, type));
    }

    @Override public boolean get(ResourceLocation key) {
        // A key that is not set counts as on; Jade falls back to each provider's enabledByDefault
        // setting instead.
        return config.getOrDefault(key, true);
    }

    public CompoundTag serverData(BlockAccessor accessor) {
        CompoundTag data = new CompoundTag();
        for (var r : blockDataProviders) if (r.target().isInstance(accessor.getBlockEntity())) r.provider().appendServerData(data, accessor);
        return data;
    }

    public CompoundTag serverData(EntityAccessor accessor) {
        CompoundTag data = new CompoundTag();
        for (var r : entityDataProviders) if (r.target().isInstance(accessor.getEntity())) r.provider().appendServerData(data, accessor);
        return data;
    }

    public Tooltip tooltip(BlockAccessor accessor) {
        Tooltip tooltip = new Tooltip(new ArrayList<>());
        // Components run in the order they were registered; Jade orders them by each provider's
        // priority.
        for (var r : blockComponents) {
            if (r.target().isInstance(accessor.getBlock()) && get(r.provider().getUid())) r.provider().appendTooltip(tooltip, accessor, this);
        }
        return tooltip;
    }

    public Tooltip tooltip(EntityAccessor accessor) {
        Tooltip tooltip = new Tooltip(new ArrayList<>());
        for (var r : entityComponents) {
            if (r.target().isInstance(accessor.getEntity()) && get(r.provider().getUid())) r.provider().appendTooltip(tooltip, accessor, this);
        }
        return tooltip;
    }

    /** Server data gathered with the server's level/player, then the tooltip built on the client's. */
    public Tooltip inspectBlock(Level serverLevel, Player serverPlayer, Level clientLevel, Player clientPlayer, BlockPos pos) {
        // The data tag is passed straight across; in Jade it travels from server to client as a
        // network packet.
        CompoundTag data = serverData(new BlockView(serverLevel, serverPlayer, pos, new CompoundTag()));
        return tooltip(new BlockView(clientLevel, clientPlayer, pos, data));
    }

    public record Tooltip(List<Component> lines) implements ITooltip {
        @Override public void add(Component component) { lines.add(component); }
        @Override public int size() { return lines.size(); }
    }

    public record BlockView(Level getLevel, Player getPlayer, BlockPos getPosition, CompoundTag getServerData) implements BlockAccessor {
        @Override public BlockState getBlockState() { return getLevel.getBlockState(getPosition); }
        @Override public Block getBlock() { return getBlockState().getBlock(); }
        @Override public BlockEntity getBlockEntity() { return getLevel.getBlockEntity(getPosition); }
    }

    public record EntityView(Level getLevel, Player getPlayer, Entity getEntity, CompoundTag getServerData) implements EntityAccessor {}
}
