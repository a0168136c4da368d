/*
 * Feeds machine status into Jade tooltips for miner blocks and automation entities. On the server,
 * each provider looks up the device record, and describe writes its name, state, energy and mined
 * count into the accessor's data tag. On the client, tooltip reads that tag back and adds lines.
 * The two flags record that Jade called each register method.
 */
package dev.peltatec.mobilenetworksiot.integration.jade;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerBlock;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@WailaPlugin
public final class IoTJadePlugin implements IWailaPlugin {
    public static boolean commonRegistered;
    public static boolean clientRegistered;

    @Override public void register(IWailaCommonRegistration registration) {
        // Server data is registered for the block entity class while the client component targets
        // the block class, so both sides attach to the same looked-at miner.
        registration.registerBlockDataProvider(BlockProvider.INSTANCE, MinerBlockEntity.class);
        registration.registerEntityDataProvider(EntityProvider.INSTANCE, AutomationEntity.class);
        commonRegistered = true;
    }
    @Override public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(BlockProvider.INSTANCE, MinerBlock.class);
        registration.registerEntityComponent(EntityProvider.INSTANCE, AutomationEntity.class);
        clientRegistered = true;
    }

    // Only the owner of the device gets its status sent.
    public static void describe(CompoundTag tag, DeviceRecord device, UUID viewer) {
        // Non-owners get an empty tag, and tooltip then adds nothing because iotName is absent.
        if (device == null || !device.owner.equals(viewer)) return;
        tag.putString("iotName", device.name);
        tag.putString("iotState", device.machine.getString("state"));
        // Energy is sent only for miner, farmer and caretaker devices, and its absence from the
        // tag is what hides the energy line.
        if (Set.of("miner", "farmer", "caretaker").contains(device.type)) {
            tag.putInt("iotEnergy", device.machine.getInt("energy"));
        }
        tag.putLong("iotMined", device.machine.getLong("mined"));
    }

    private static void tooltip(ITooltip tooltip, CompoundTag tag) {
        if (!tag.contains("iotName")) return;
        tooltip.add(Component.literal(tag.getString("iotName")));
        String state = tag.getString("iotState");
        // An empty state, which is also what a missing key reads as, adds no state line; otherwise
        // the translation key is iot.state. followed by the state text.
        if (!state.isEmpty()) tooltip.add(Component.translatable("iot.state." + state));
        // Energy is shown against a fixed maximum of 10000, and the mined count appears only once
        // it is above zero.
        if (tag.contains("iotEnergy")) tooltip.add(Component.translatable("iot.compat.energy", tag.getInt("iotEnergy"), 10000));
        if (tag.getLong("iotMined") > 0) tooltip.add(Component.translatable("iot.compat.mined", tag.getLong("iotMined")));
    }

    enum BlockProvider implements IComponentProvider<BlockAccessor>, IServerDataProvider<BlockAccessor> {
        INSTANCE;
        @Override public ResourceLocation getUid() { return ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "machine_status"); }
        @Override public void appendServerData(CompoundTag tag, BlockAccessor accessor) {
            // Blocks find their device through the block entity's stored device id; other block
            // entities, or a non-server level, write nothing.
            if (accessor.getLevel() instanceof ServerLevel level && accessor.getBlockEntity() instanceof MinerBlockEntity be) {
                describe(tag, DeviceStore.get(level.getServer()).find(be.deviceId), accessor.getPlayer().getUUID());
            }
        }
        @Override public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) { tooltip(tooltip, accessor.getServerData()); }
    }

    enum EntityProvider implements IComponentProvider<EntityAccessor>, IServerDataProvider<EntityAccessor> {
        INSTANCE;
        @Override public ResourceLocation getUid() { return ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "moving_machine_status"); }
        @Override public void appendServerData(CompoundTag tag, EntityAccessor accessor) {
            if (accessor.getLevel() instanceof ServerLevel level) {
                // Moving machines are looked up by the entity's own UUID, so a record is found
                // only if its id equals that UUID.
                describe(tag, DeviceStore.get(level.getServer()).find(accessor.getEntity().getUUID()), accessor.getPlayer().getUUID());
            }
        }
        @Override public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) { tooltip(tooltip, accessor.getServerData()); }
    }
}
