// Stand-in for Mekanism's TileEntityMekanism (mekanism.common.tile.base): a Mekanism machine block entity with security,
// frequency and (optionally) upgrade components, item slots, energy containers, a custom name and redstone control.
// Energy containers are kept as the list they were loaded from.
package mekanism.common.tile.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import mekanism.api.Upgrade;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.component.TileComponentFrequency;
import mekanism.common.tile.component.TileComponentSecurity;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.interfaces.IRedstoneControl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityMekanism extends BlockEntity implements Nameable, IRedstoneControl {
    private final TileComponentSecurity security = new TileComponentSecurity();
    private final TileComponentFrequency frequencyComponent = new TileComponentFrequency();
    private final TileComponentUpgrade upgradeComponent;
    private final List<IInventorySlot> inventorySlots = new ArrayList<>();
    private ListTag energyContainers = new ListTag();
    private Component customName;
    private RedstoneControl controlType = RedstoneControl.DISABLED;
    private boolean redstone;
    private boolean redstoneLastTick;
    private boolean activeState;
    private int updateDelay;

    protected TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots, Set<Upgrade> upgrades) {
        super(type, pos, state);
        for (int i = 0; i < slots; i++) {
            inventorySlots.add(new BasicInventorySlot());
        }
        upgradeComponent = upgrades.isEmpty() ? null : new TileComponentUpgrade(upgrades);
    }

    /**
     * Always true in this stub, whereas Mekanism's version answers by whether the block type
     * carries its security attribute.
     */
    public boolean hasSecurity() {
        return true;
    }

    public TileComponentSecurity getSecurity() {
        return security;
    }

    public TileComponentFrequency getFrequencyComponent() {
        return frequencyComponent;
    }

    public TileComponentUpgrade getComponent() {
        return upgradeComponent;
    }

    /**
     * The side argument is ignored here and every slot comes back; Mekanism's version passes the
     * side on to its container handling, so the slots returned there can depend on the side asked.
     */
    public List<IInventorySlot> getInventorySlots(Direction side) {
        return Collections.unmodifiableList(inventorySlots);
    }

    /**
     * Without a custom name this stub gives the block entity type's string form, whereas
     * Mekanism's version gives the block's translated name.
     */
    @Override
    public Component getName() {
        return customName != null ? customName : Component.literal(String.valueOf(getType()));
    }

    @Override
    public Component getCustomName() {
        return customName;
    }

    protected List<ITileComponent> components() {
        List<ITileComponent> components = new ArrayList<>(List.of(security, frequencyComponent));
        if (upgradeComponent != null) {
            components.add(upgradeComponent);
        }
        return components;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        for (ITileComponent component : components()) {
            component.read(tag.getCompound(component.getComponentKey()), provider);
        }
        BasicInventorySlot.readSlots(tag.getList(ContainerType.ITEM.getTag(), Tag.TAG_COMPOUND), inventorySlots, provider);
        energyContainers = tag.getList(ContainerType.ENERGY.getTag(), Tag.TAG_COMPOUND).copy();
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? parseName(tag.getString("CustomName"), provider) : null;
        controlType = RedstoneControl.byIndex(tag.getInt("control_type"));
        redstone = tag.getBoolean("redstone");
        redstoneLastTick = tag.getBoolean("current_redstone");
        activeState = tag.getBoolean("active_state");
        updateDelay = tag.getInt("update_delay");
    }

    private static Component parseName(String json, HolderLookup.Provider provider) {
        try {
            return Component.Serializer.fromJson(json, provider);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        for (ITileComponent component : components()) {
            CompoundTag data = component.write(provider);
            if (data != null) {
                tag.put(component.getComponentKey(), data);
            }
        }
        ListTag items = BasicInventorySlot.writeSlots(inventorySlots, provider);
        if (!items.isEmpty()) {
            tag.put(ContainerType.ITEM.getTag(), items);
        }
        if (!energyContainers.isEmpty()) {
            tag.put(ContainerType.ENERGY.getTag(), energyContainers.copy());
        }
        if (customName != null) {
            tag.putString("CustomName", Component.Serializer.toJson(customName, provider));
        }
        tag.putInt("control_type", controlType.ordinal());
        tag.putBoolean("redstone", redstone);
        tag.putBoolean("current_redstone", redstoneLastTick);
        tag.putBoolean("active_state", activeState);
        tag.putInt("update_delay", updateDelay);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(MekanismDataComponents.SECURITY.get(), security.getMode());
        if (security.getOwnerUUID() != null) {
            components.set(MekanismDataComponents.OWNER.get(), security.getOwnerUUID());
        }
    }
}
