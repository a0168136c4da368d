// Stand-in for Mekanism's TileEntityConfigurableMachine (mekanism.common.tile.prefab): a machine with side configuration and ejector.
package mekanism.common.tile.prefab;

import java.util.List;
import java.util.Set;
import mekanism.api.Upgrade;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityConfigurableMachine extends TileEntityMekanism {
    private final TileComponentConfig configComponent = new TileComponentConfig();
    private final TileComponentEjector ejectorComponent = new TileComponentEjector();

    protected TileEntityConfigurableMachine(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots, Set<Upgrade> upgrades) {
        super(type, pos, state, slots, upgrades);
    }

    public TileComponentConfig getConfig() {
        return configComponent;
    }

    public TileComponentEjector getEjector() {
        return ejectorComponent;
    }

    @Override
    protected List<ITileComponent> components() {
        List<ITileComponent> components = super.components();
        components.add(configComponent);
        components.add(ejectorComponent);
        return components;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(MekanismDataComponents.SIDE_CONFIG.get(), configComponent.getData());
        components.set(MekanismDataComponents.EJECTOR.get(), ejectorComponent.getData());
    }
}
