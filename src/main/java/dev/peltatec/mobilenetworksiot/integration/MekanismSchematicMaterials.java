/*
 * Checks a saved block-entity tag for a few supported Mekanism machines and turns it into a
 * cleaned tag plus the item stacks needed to rebuild it. The supported machines are energy cubes,
 * three single processors and item-only factories. Anything the code cannot fully verify raises
 * IllegalArgumentException("iot.builder.unsupported"). prepare chooses a path by the type of a
 * freshly created block entity. Both the processor path and the energy-cube path whitelist keys,
 * drop owner, frequency, energy and transient state, and check inventory through validateSlots.
 * They then load the tag into that scratch tile, save it back and demand that every kept key
 * round-trips unchanged. assignOwner writes an owner UUID into a placed tile of the same supported
 * kinds.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.schematic.NbtMaterials;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mekanism.api.SerializerHelper;
import mekanism.api.Upgrade;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.TileEntityEnergyCube;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.factory.TileEntityCombiningFactory;
import mekanism.common.tile.factory.TileEntityItemStackToItemStackFactory;
import mekanism.common.tile.factory.TileEntitySawingFactory;
import mekanism.common.tile.interfaces.IRedstoneControl;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;
import mekanism.common.tile.prefab.TileEntityElectricMachine;
import mekanism.common.util.UpgradeUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
public final class MekanismSchematicMaterials {
    /**
     * Block registry ids, compared as the string form of the block key, of the single machines
     * sent through processor.
     */
    private static final Set<String> PROCESSORS = Set.of("mekanism:enrichment_chamber", "mekanism:crusher", "mekanism:energized_smelter");
    /**
     * Factory block ids; a block qualifies only if its tile is also one of the item-only factory
     * classes checked by itemOnlyFactory.
     */
    private static final Set<String> FACTORIES = Set.of(
            "mekanism:basic_smelting_factory", "mekanism:basic_enriching_factory", "mekanism:basic_crushing_factory",
            "mekanism:advanced_smelting_factory", "mekanism:advanced_enriching_factory", "mekanism:advanced_crushing_factory",
            "mekanism:elite_smelting_factory", "mekanism:elite_enriching_factory", "mekanism:elite_crushing_factory",
            "mekanism:ultimate_smelting_factory", "mekanism:ultimate_enriching_factory", "mekanism:ultimate_crushing_factory",
            "mekanism:basic_sawing_factory", "mekanism:advanced_sawing_factory", "mekanism:elite_sawing_factory", "mekanism:ultimate_sawing_factory",
            "mekanism:basic_combining_factory", "mekanism:advanced_combining_factory", "mekanism:elite_combining_factory", "mekanism:ultimate_combining_factory");

    private MekanismSchematicMaterials() {}

    /**
     * The tile created here sits at BlockPos.ZERO, is never added to the level, and serves only as
     * scratch for loading and saving. Checks run in order: processor, then factory, then energy
     * cube; anything else falls through to the final throw.
     */
    public static NbtMaterials.BlockData prepare(final ServerLevel level, final BlockState state, final CompoundTag tag) {
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            throw new IllegalArgumentException("iot.builder.unsupported");
        }

        // If newBlockEntity returns null, every instanceof test fails and the method reaches the
        // final throw.
        final var tile = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        if (tile instanceof TileEntityElectricMachine machine && PROCESSORS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) {
            return processor(level, tag, machine);
        }
        if (tile instanceof TileEntityConfigurableMachine factory
                && itemOnlyFactory(factory)
                && FACTORIES.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) {
            return processor(level, tag, factory);
        }
        if (tile instanceof TileEntityEnergyCube cube) {
            // Works on a copy, so the caller's tag is not changed by the removals below.
            final var data = tag.copy();
            // A missing id is accepted; a present id must equal the cube's own block-entity type
            // key.
            if (data.contains("id") && !data.getString("id").equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(cube.getType()).toString())) {
                throw new IllegalArgumentException("iot.builder.unsupported");
            }
            // Stored energy is dropped, so the result never carries the cube's charge.
            data.remove(ContainerType.ENERGY.getTag());
            // The type is checked first because getCompound returns a detached empty tag for a
            // non-compound value, so the owner removal below would silently miss it.
            for (final var key : java.util.List.of(cube.getSecurity().getComponentKey(), cube.getConfig().getComponentKey(), cube.getEjector().getComponentKey())) {
                if (data.contains(key) && !data.contains(key, Tag.TAG_COMPOUND)) throw unsupported();
            }
            // getCompound returns the stored tag when one is present, so this removal edits data
            // itself; a security tag left empty is then removed entirely.
            data.getCompound(cube.getSecurity().getComponentKey()).remove("owner");
            if (data.getCompound(cube.getSecurity().getComponentKey()).isEmpty()) data.remove(cube.getSecurity().getComponentKey());
            data.remove(cube.getFrequencyComponent().getComponentKey());
            // Whitelist of top-level keys; any other key, including ones a newer format might add,
            // rejects the tag.
            final var allowed = new HashSet<>(Set.of("id", "x", "y", "z", "components", "CustomName", "redstone", "current_redstone", "control_type", ContainerType.ITEM.getTag()));
            allowed.add(cube.getSecurity().getComponentKey());
            allowed.add(cube.getConfig().getComponentKey());
            allowed.add(cube.getEjector().getComponentKey());
            for (final var key : data.getAllKeys()) {
                if (!allowed.contains(key)) throw new IllegalArgumentException("iot.builder.unsupported");
            }
            if (data.contains("components") && !data.contains("components", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("iot.builder.unsupported");
            var sourceComponents = DataComponentMap.EMPTY;
            // Energy and owner components are removed first, so only the four listed component ids
            // may remain.
            if (data.contains("components", Tag.TAG_COMPOUND)) {
                final var components = data.getCompound("components");
                components.remove(ContainerType.ENERGY.getComponentName().toString());
                components.remove(MekanismDataComponents.OWNER.getId().toString());
                final var allowedComponents = Set.of(
                        MekanismDataComponents.SECURITY.getId().toString(),
                        MekanismDataComponents.SIDE_CONFIG.getId().toString(),
                        MekanismDataComponents.EJECTOR.getId().toString(),
                        "minecraft:custom_name");
                for (final var key : components.getAllKeys()) {
                    if (!allowedComponents.contains(key)) throw unsupported();
                }
                // The components are decoded and then re-encoded, and the result must equal the
                // input. For example, an extra field the codec ignores would re-encode differently
                // and be rejected.
                if (!components.isEmpty()) {
                    final var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                    final var decoded = DataComponentMap.CODEC.parse(ops, components);
                    sourceComponents = decoded.result().orElseThrow(MekanismSchematicMaterials::unsupported);
                    final var encoded = DataComponentMap.CODEC.encodeStart(ops, sourceComponents);
                    if (decoded.error().isPresent() || encoded.error().isPresent()
                            || !components.equals(encoded.result().orElseThrow(MekanismSchematicMaterials::unsupported))) {
                        throw unsupported();
                    }
                }
                // Components are removed before loading; the decoded sourceComponents are kept to
                // compare against the loaded tile.
                data.remove("components");
            }

            validateSlots(level, data, cube.getInventorySlots(null));
            cube.loadWithComponents(data, level.registryAccess());
            final var components = cube.collectComponents();
            // Every decoded component must appear with an equal value on the loaded tile; the
            // custom name is read from getCustomName rather than from collectComponents.
            for (final var component : sourceComponents) {
                final var actual = component.type() == DataComponents.CUSTOM_NAME ? cube.getCustomName() : components.get(component.type());
                if (!java.util.Objects.equals(component.value(), actual)) throw unsupported();
            }
            // Comparing kept keys between input and saved output catches values the tile
            // normalised or ignored while loading.
            final var result = cube.saveWithFullMetadata(level.registryAccess());
            for (final var key : java.util.List.of(cube.getSecurity().getComponentKey(), cube.getConfig().getComponentKey(), cube.getEjector().getComponentKey(), ContainerType.ITEM.getTag(), "CustomName", "control_type")) {
                if (data.contains(key) && !java.util.Objects.equals(data.get(key), result.get(key))) throw unsupported();
            }
            // Position, components, energy, redstone state and frequency are removed from the
            // output tag.
            for (final var key : java.util.List.of("x", "y", "z", "components", ContainerType.ENERGY.getTag(), "redstone", "current_redstone", cube.getFrequencyComponent().getComponentKey())) {
                result.remove(key);
            }

            final var requirements = new ArrayList<ItemStack>();
            collectSlots(cube.getInventorySlots(null), requirements);
            return new NbtMaterials.BlockData(result, requirements);
        }
        throw new IllegalArgumentException("iot.builder.unsupported");
    }

    /**
     * Acts only on tiles with security that match the same kinds prepare accepts; the block update
     * passes the same state as old and new.
     */
    public static void assignOwner(final ServerLevel level, final BlockPos pos, final UUID owner) {
        if (level.getBlockEntity(pos) instanceof TileEntityMekanism tile && tile.hasSecurity()
                && (tile instanceof TileEntityEnergyCube
                || PROCESSORS.contains(BuiltInRegistries.BLOCK.getKey(tile.getBlockState().getBlock()).toString())
                || itemOnlyFactory(tile) && FACTORIES.contains(BuiltInRegistries.BLOCK.getKey(tile.getBlockState().getBlock()).toString()))) {
            tile.getSecurity().setOwnerUUID(owner);
            tile.setChanged();
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
        }
    }

    private static IllegalArgumentException unsupported() { return new IllegalArgumentException("iot.builder.unsupported"); }


    /**
     * Marks the factory types whose recipes take and give item stacks only.
     */
    private static boolean itemOnlyFactory(final TileEntityMekanism machine) {
        return machine instanceof TileEntityItemStackToItemStackFactory
                || machine instanceof TileEntitySawingFactory
                || machine instanceof TileEntityCombiningFactory;
    }

    /**
     * The whitelist combines fixed field names with this machine's own component keys, so the
     * allowed set can differ per machine class.
     */
    private static NbtMaterials.BlockData processor(final ServerLevel level, final CompoundTag source, final TileEntityConfigurableMachine machine) {
        final var keys = new HashSet<>(Set.of(
                "id", "x", "y", "z", "components", "CustomName", "redstone", "current_redstone", "control_type", "active_state", "update_delay", "progress",
                ContainerType.ENERGY.getTag(), ContainerType.ITEM.getTag(), machine.getSecurity().getComponentKey(),
                machine.getFrequencyComponent().getComponentKey(), machine.getConfig().getComponentKey(),
                machine.getEjector().getComponentKey(), machine.getComponent().getComponentKey()));
        // Only item-only factories may carry sorting, and it must be a byte equal to 0 or 1.
        if (itemOnlyFactory(machine)) {
            keys.add("sorting");
            if (source.contains("sorting") && (!source.contains("sorting", Tag.TAG_BYTE) || source.getByte("sorting") < 0 || source.getByte("sorting") > 1)) {
                throw unsupported();
            }
        }
        // Keys are checked on the original tag before copying; unknown keys reject the whole tag.
        for (final var key : source.getAllKeys()) if (!keys.contains(key)) throw unsupported();

        final var expectedId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(machine.getType()).toString();
        if (source.contains("id") && !source.getString("id").equals(expectedId)) throw unsupported();
        final var data = source.copy();
        for (final var required : java.util.List.of(ContainerType.ENERGY.getTag(), ContainerType.ITEM.getTag())) {
            if (data.contains(required) && !data.contains(required, Tag.TAG_LIST)) throw unsupported();
        }
        // Unlike the cube path, a machine may keep no components after energy and owner are
        // removed.
        if (data.contains("components")) {
            if (!data.contains("components", Tag.TAG_COMPOUND)) throw unsupported();
            final var components = data.getCompound("components");
            components.remove(ContainerType.ENERGY.getComponentName().toString());
            components.remove(MekanismDataComponents.OWNER.getId().toString());
            if (!components.isEmpty()) throw unsupported();
            data.remove("components");
        }
        final var security = machine.getSecurity().getComponentKey();
        // Type checks come before the getCompound calls below, for the same reason as in the cube
        // path.
        for (final var key : java.util.List.of(security, machine.getConfig().getComponentKey(), machine.getEjector().getComponentKey(), machine.getComponent().getComponentKey())) {
            if (data.contains(key) && !data.contains(key, Tag.TAG_COMPOUND)) throw unsupported();
        }
        data.getCompound(security).remove("owner");
        if (data.getCompound(security).isEmpty()) data.remove(security);
        data.remove(machine.getFrequencyComponent().getComponentKey());
        // Energy, progress and runtime redstone or activity state are discarded rather than
        // rebuilt.
        for (final var key : java.util.List.of(ContainerType.ENERGY.getTag(), "progress", "redstone", "current_redstone", "active_state", "update_delay")) data.remove(key);
        // control_type is an ordinal into RedstoneControl; with n values, only 0 through n-1 pass,
        // so n itself is rejected.
        if (data.contains("control_type") && (!data.contains("control_type", Tag.TAG_INT)
                || data.getInt("control_type") < 0
                || data.getInt("control_type") >= IRedstoneControl.RedstoneControl.values().length)) {
            throw unsupported();
        }
        // The upgrade tag may hold only the upgrade list and its item slots.
        final var upgradeData = data.getCompound(machine.getComponent().getComponentKey());
        for (final var key : upgradeData.getAllKeys()) {
            if (!Set.of("upgrades", ContainerType.ITEM.getTag()).contains(key)) throw unsupported();
        }
        if (upgradeData.contains("upgrades") && !upgradeData.contains("upgrades", Tag.TAG_LIST)) throw unsupported();
        final var upgrades = new HashSet<Upgrade>();
        // The cast works because getList with TAG_COMPOUND yields only compound elements.
        for (final Tag raw : upgradeData.getList("upgrades", Tag.TAG_COMPOUND)) {
            final var upgrade = (CompoundTag) raw;
            // Each entry needs exactly an int type, used as an Upgrade ordinal, and an int amount.
            if (!upgrade.getAllKeys().equals(Set.of("type", "amount"))
                    || !upgrade.contains("type", Tag.TAG_INT)
                    || !upgrade.contains("amount", Tag.TAG_INT)
                    || upgrade.getInt("type") < 0
                    || upgrade.getInt("type") >= Upgrade.values().length) {
                throw unsupported();
            }
            final var type = Upgrade.values()[upgrade.getInt("type")];
            final var amount = upgrade.getInt("amount");
            // A type seen twice fails the set add. Each amount must lie between 1 and the type's
            // maximum, and the component must support that type.
            if (!upgrades.add(type) || !machine.getComponent().supports(type) || amount < 1 || amount > type.getMax()) {
                throw unsupported();
            }
        }
        validateSlots(level, data, machine.getInventorySlots(null));
        // Upgrade slots are checked as a two-slot list: index 0 is the upgrade slot, index 1 the
        // output slot.
        validateSlots(level, upgradeData, java.util.List.of(machine.getComponent().getUpgradeSlot(), machine.getComponent().getUpgradeOutputSlot()));
        machine.loadWithComponents(data, level.registryAccess());
        // As in the cube path, kept keys must come back unchanged from the scratch tile; sorting
        // is compared only when it was present.
        final var result = machine.saveWithFullMetadata(level.registryAccess());
        for (final var key : java.util.List.of(security, machine.getConfig().getComponentKey(), machine.getEjector().getComponentKey(),
                machine.getComponent().getComponentKey(), ContainerType.ITEM.getTag(), "CustomName", "control_type", "sorting")) {
            if (data.contains(key) && !java.util.Objects.equals(data.get(key), result.get(key))) throw unsupported();
        }
        for (final var key : java.util.List.of("x", "y", "z", "components", ContainerType.ENERGY.getTag(), "progress", "redstone",
                "current_redstone", "active_state", "update_delay", machine.getFrequencyComponent().getComponentKey())) result.remove(key);

        final var requirements = new ArrayList<ItemStack>();
        collectSlots(machine.getInventorySlots(null), requirements);
        collectSlots(java.util.List.of(machine.getComponent().getUpgradeSlot(), machine.getComponent().getUpgradeOutputSlot()), requirements);
        // Upgrade amounts are read back from the loaded component, so requirements match what
        // loading actually accepted.
        for (final var type : upgrades) {
            requirements.add(UpgradeUtils.getStack(type, machine.getComponent().getUpgrades(type)));
        }
        return new NbtMaterials.BlockData(result, requirements);
    }

    /**
     * Copies stacks, so the list does not share objects with the scratch tile's slots.
     */
    private static void collectSlots(final java.util.List<? extends IInventorySlot> slots, final java.util.List<ItemStack> requirements) {
        for (final var slot : slots) {
            if (!slot.getStack().isEmpty()) requirements.add(slot.getStack().copy());
        }
    }

    /**
     * Returns quietly when the item key is absent. Otherwise every entry must name a distinct slot
     * index within the given slots and hold an item that round-trips exactly.
     */
    private static void validateSlots(final ServerLevel level, final CompoundTag data, final java.util.List<? extends IInventorySlot> slots) {
        final var key = ContainerType.ITEM.getTag();
        if (!data.contains(key)) return;
        if (!data.contains(key, Tag.TAG_LIST)) throw unsupported();
        final var raw = (ListTag) data.get(key);
        // An empty list has no element type to check, so only non-empty lists must contain
        // compounds.
        if (!raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND) throw unsupported();
        final var list = data.getList(key, Tag.TAG_COMPOUND);
        final var slotsSeen = new HashSet<Integer>();
        // More entries than slots cannot be valid, even before indices are checked.
        if (list.size() > slots.size()) throw unsupported();
        for (final Tag raw_tag : list) {
            final var entry = (CompoundTag) raw_tag;
            if (!entry.getAllKeys().equals(Set.of("slot", "item")) || !entry.contains("slot", Tag.TAG_BYTE) || !entry.contains("item", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            final var index = entry.getByte("slot");
            // The slot index is a byte; negative values, values at or past the slot count, and
            // repeated indices are rejected.
            if (index < 0 || index >= slots.size() || !slotsSeen.add((int) index)) throw unsupported();
            final CompoundTag item = entry.getCompound("item");
            // Requires a string id and a positive int count before the codec is run.
            if (!item.contains("id", Tag.TAG_STRING) || !item.contains("count", Tag.TAG_INT) || item.getInt("count") <= 0) throw unsupported();
            // The oversized codec allows counts above a normal stack limit. The count is instead
            // bounded by the slot's own limit, and re-saving must reproduce the item tag exactly.
            final var decoded = SerializerHelper.OVERSIZED_ITEM_CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), item);
            final var stack = decoded.result().orElseThrow(MekanismSchematicMaterials::unsupported);
            if (decoded.error().isPresent() || stack.isEmpty() || stack.getCount() != item.getInt("count")
                    || stack.getCount() > slots.get(index).getLimit(stack)
                    || !item.equals(SerializerHelper.saveOversized(level.registryAccess(), stack))) {
                throw unsupported();
            }
        }
    }
}
