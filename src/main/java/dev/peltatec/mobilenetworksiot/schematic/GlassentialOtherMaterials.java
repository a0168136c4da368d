/*
 * Validates and rebuilds schematic data for two families of glass blocks, one-way glass and clear
 * fluid glass, recognised purely by their block class name. supports gates everything, and factory
 * confirms the block entity class and its registry key. acceptsBase checks the paid item's
 * component patch, and prepare combines both checks before returning a filtered copy of the entity
 * tag from normalize. placementState, transform and finish adjust block state before and after
 * placement. Every rejection is the IllegalArgumentException from unsupported, which acceptsBase
 * turns into false.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Schematic material handling for the Glassential one-way glass and clear fluid glass blocks.
 * Any block entity data or item component outside the accepted set is rejected.
 */
@DiagnosticsInstrumented
final class GlassentialOtherMaterials {
    private static final String PREFIX = "com.github.bigenergy.glassential.blocks.";
    private static final Set<String> ONE_WAY = Set.of(PREFIX + "OneWayGlassBlock", PREFIX + "TintedOneWayGlassBlock");
    private static final Set<String> CLEAR = Set.of(PREFIX + "ClearFluidGlassBlock", PREFIX + "ClearFluidFakeGlassBlock");
    /**
     * Top-level tag keys normalize tolerates besides the single payload key of each block family.
     */
    private static final Set<String> META = Set.of("id", "x", "y", "z", "components");
    /**
     * Component ids allowed both in the item's component patch and in a stored "components"
     * compound.
     */
    private static final Set<String> VISUAL = Set.of("minecraft:custom_name", "minecraft:item_name", "minecraft:lore",
            "minecraft:custom_model_data", "minecraft:hide_tooltip", "minecraft:hide_additional_tooltip",
            "minecraft:enchantment_glint_override", "minecraft:rarity");

    private GlassentialOtherMaterials() {}

    /**
     * Compares the exact runtime class name, so a subclass of a listed block class is not
     * recognised.
     */
    private static boolean oneWay(BlockState state) { return ONE_WAY.contains(state.getBlock().getClass().getName()); }
    private static boolean clear(BlockState state) { return CLEAR.contains(state.getBlock().getClass().getName()); }

    /** Checks the block class only, without constructing a block entity or consulting registries. */
    static boolean supports(BlockState state) { return oneWay(state) || clear(state); }

    /**
     * Builds a throwaway entity at BlockPos.ZERO only to check its class and that its registry
     * key, as a string, equals type(state); String.valueOf turns a missing key into "null", which
     * never matches.
     */
    private static BlockEntity factory(BlockState state) {
        if (!supports(state) || !(state.getBlock() instanceof EntityBlock block)) throw unsupported();
        BlockEntity entity = block.newBlockEntity(BlockPos.ZERO, state);
        // Once supports has passed, any state that is not one-way glass is clear glass.
        String expected = oneWay(state) ? "OneWayGlassBlockEntity" : "ClearFluidGlassBlockEntity";
        if (entity == null || !entity.getClass().getName().equals(PREFIX + "entity." + expected)
                || !type(state).equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))) {
            throw unsupported();
        }
        return entity;
    }

    /**
     * These ids must match both the registry key checked in factory and any "id" field accepted by
     * normalize.
     */
    private static String type(BlockState state) {
        return oneWay(state) ? "glassential:one_way_glass" : "glassential:clear_fluid_glass";
    }

    /**
     * Accepts the block's own item when it carries only visual components and, optionally,
     * block entity data that passes normalization.
     */
    static boolean acceptsBase(ServerLevel level, BlockState state, ItemStack candidate) {
        if (candidate.isEmpty() || candidate.getItem() != state.getBlock().asItem()) return false;
        try {
            factory(state);
            // Walks only the patch against the item's defaults; an empty Optional marks a removed
            // component and is ignored, and block entity data is checked separately below.
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : candidate.getComponentsPatch().entrySet()) {
                if (entry.getValue().isEmpty() || entry.getKey() == DataComponents.BLOCK_ENTITY_DATA) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id == null || !VISUAL.contains(id.toString())) return false;
            }
            CustomData data = candidate.get(DataComponents.BLOCK_ENTITY_DATA);
            // normalize runs only for its exceptions here; its result is discarded.
            if (data != null && !data.isEmpty()) normalize(level, state, data.copyTag());
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag original, ItemStack paid) {
        // Runs factory first so an unsupported state throws instead of being reported as an
        // unaccepted item.
        BlockEntity entity = factory(state);
        if (!acceptsBase(level, state, paid)) throw unsupported();
        // An empty stored tag is replaced by the default entity's full save, which carries id and
        // position, and is then normalized like stored data; no extra materials are listed.
        return new NbtMaterials.BlockData(normalize(level, state, original.isEmpty() ? entity.saveWithFullMetadata(level.registryAccess()) : original), List.of());
    }

    private static CompoundTag normalize(ServerLevel level, BlockState state, CompoundTag original) {
        // The one payload key kept per family: Mimic for one-way glass, occlusiondirs for clear
        // glass.
        String dataField = oneWay(state) ? "Mimic" : "occlusiondirs";
        for (String key : original.getAllKeys()) {
            if (!META.contains(key) && !key.equals(dataField)) throw unsupported();
        }
        // id, x, y and z are optional, but when present they must have the expected tag type, and
        // id must equal type(state).
        if (original.contains("id") && (!original.contains("id", Tag.TAG_STRING) || !original.getString("id").equals(type(state)))) throw unsupported();
        for (String key : List.of("x", "y", "z")) {
            if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
        }
        if (original.contains("components")) {
            if (!original.contains("components", Tag.TAG_COMPOUND)) throw unsupported();
            CompoundTag raw = original.getCompound("components");
            for (String key : raw.getAllKeys()) if (!VISUAL.contains(key)) throw unsupported();
            // After the key-name check, the whole compound must also decode as a component map
            // with the level's registries; only failure matters, the decoded map is dropped.
            var parsed = DataComponentMap.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), raw);
            if (parsed.error().isPresent() || parsed.result().isEmpty()) throw unsupported();
        }
        // For one-way glass this copy is returned as is; for clear glass only occlusiondirs is
        // overwritten.
        CompoundTag safe = original.copy();
        if (oneWay(state)) {
            // Mimic is required and must parse to an id of a registered block.
            if (!original.contains("Mimic", Tag.TAG_STRING)) throw unsupported();
            ResourceLocation id = ResourceLocation.tryParse(original.getString("Mimic"));
            Block target = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (target == null) throw unsupported();
            // Reject a Mimic that is itself a one-way glass block, directly or by inheritance.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getName().equals(PREFIX + "OneWayGlassBlock")) throw unsupported();
            }
        } else {
            if (original.contains("occlusiondirs")) {
                // An empty list passes; otherwise every element must be a compound holding exactly
                // one "dir" string that names a Direction, for example {dir:"north"}.
                if (!(original.get("occlusiondirs") instanceof ListTag tags) || !tags.isEmpty() && tags.getElementType() != Tag.TAG_COMPOUND) throw unsupported();
                for (Tag tag : tags) {
                    // The cast holds because the list's element type was checked as compound
                    // above.
                    CompoundTag direction = (CompoundTag) tag;
                    if (direction.getAllKeys().size() != 1 || !direction.contains("dir", Tag.TAG_STRING) || Direction.byName(direction.getString("dir")) == null) throw unsupported();
                }
            }
            // Stored occlusion directions are validated but never kept; the field is reset to an empty list.
            safe.put("occlusiondirs", new ListTag());
        }
        return safe;
    }

    static BlockState placementState(BlockState state) {
        // States of other blocks pass through unchanged.
        if (!clear(state)) return state;
        // Each of the six directions must exist as a boolean property named after it, such as
        // "up"; all are cleared here and finish recomputes them from real neighbours.
        for (Direction direction : Direction.values()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(direction.getSerializedName());
            if (!(property instanceof BooleanProperty cull)) throw unsupported();
            state = state.setValue(cull, false);
        }
        return state;
    }

    static BlockState transform(int[] matrix, BlockState original, BlockState transformed) {
        // Only one-way glass is adjusted; for other blocks the caller's transformed state is
        // returned untouched.
        if (!oneWay(original)) return transformed;
        Property<?> property = original.getBlock().getStateDefinition().getProperty("opaque_face");
        if (!(property instanceof DirectionProperty face)) throw unsupported();
        // Reads opaque_face from the untransformed state, maps it through the schematic matrix and
        // writes it onto the transformed state.
        return transformed.setValue(face, SchematicTransform.direction(matrix, original.getValue(face)));
    }

    /** Updates a placed clear glass block from its neighbours and notifies the block below. */
    static void finish(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!clear(state)) return;
        // Recomputes the state against the neighbours now present, and writes it with UPDATE_ALL
        // only when it differs, avoiding a redundant block update.
        BlockState updated = Block.updateFromNeighbourShapes(state, level, pos);
        if (!updated.equals(state)) level.setBlock(pos, updated, Block.UPDATE_ALL);
        // The block below is notified even when the state did not change, with the pre-update
        // block as the source.
        level.neighborChanged(pos.below(), state.getBlock(), pos);
    }

    private static IllegalArgumentException unsupported() {
        // Every rejection carries this one key, so callers cannot tell which check failed.
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
