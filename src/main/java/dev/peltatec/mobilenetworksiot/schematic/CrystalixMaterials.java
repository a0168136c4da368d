/*
 * Checks the paid item and the block entity NBT used to place Crystalix glass blocks. acceptsBase
 * requires an item of the block's own item type that carries only visual components. Any block
 * entity data on that item must also pass normalize. prepare creates a probe block entity to
 * confirm the block type. If the given NBT is empty, it uses that entity's full save instead, then
 * validates the result through normalize. Every rejection is an IllegalArgumentException with the
 * "iot.builder.unsupported" key, and acceptsBase turns that into false.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.serialization.DataResult;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
final class CrystalixMaterials {

    private static final Set<String> CLASSES = Set.of("dev.satherov.crystalix.common.block.CrystalixGlass");
    private static final String ENTITY_CLASS = "dev.satherov.crystalix.common.block.CrystalixGlassTile";
    private static final String TYPE = "crystalix:glass_tile";
    /**
     * Whitelist of top-level tag keys; any other key rejects the whole tag.
     */
    private static final Set<String> FIELDS = Set.of("id", "x", "y", "z", "color", "reinforced", "conductor", "redstone", "waterloggable", "components");
    /**
     * Each flag is required and must be a byte holding 0 or 1.
     */
    private static final List<String> FLAGS = List.of("reinforced", "conductor", "redstone", "waterloggable");
    /**
     * Component ids allowed both on the paid item and inside the tag's "components" compound.
     */
    private static final Set<String> VISUAL = Set.of(
            "minecraft:custom_name", "minecraft:item_name", "minecraft:lore", "minecraft:custom_model_data", "minecraft:hide_tooltip",
            "minecraft:hide_additional_tooltip", "minecraft:enchantment_glint_override", "minecraft:rarity");

    private CrystalixMaterials() {
    }

    static boolean supports(BlockState state) {
        return CLASSES.contains(state.getBlock().getClass().getName());
    }

    /**
     * Builds a block entity at BlockPos.ZERO only to confirm its class name and registered type.
     * It throws unless both match the glass tile.
     */
    private static BlockEntity factory(BlockState state) {
        if (!supports(state) || !(state.getBlock() instanceof EntityBlock block)) {
            throw unsupported();
        }
        BlockEntity entity = block.newBlockEntity(BlockPos.ZERO, state);
        if (entity == null || !entity.getClass().getName().equals(ENTITY_CLASS)
                || !TYPE.equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))) {
            throw unsupported();
        }
        return entity;
    }

    static boolean acceptsBase(ServerLevel level, BlockState state, ItemStack paid) {
        if (paid.isEmpty() || paid.getItem() != state.getBlock().asItem()) {
            return false;
        }
        try {
            factory(state);
            // Removals, shown as empty Optionals, are skipped. Block entity data is checked
            // separately below.
            for (Map.Entry<DataComponentType<?>, Optional<?>> patch : paid.getComponentsPatch().entrySet()) {
                if (patch.getValue().isEmpty() || patch.getKey() == DataComponents.BLOCK_ENTITY_DATA) {
                    continue;
                }
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(patch.getKey());
                // Any other component, or one with no registry id, makes the item unacceptable.
                if (id == null || !VISUAL.contains(id.toString())) {
                    return false;
                }
            }
            CustomData customData = paid.get(DataComponents.BLOCK_ENTITY_DATA);
            if (customData != null && !customData.isEmpty()) {
                // The normalized tag is discarded here; only the validation matters. It runs on a
                // copy of the item's data.
                normalize(level, customData.copyTag());
            }
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag nbt, ItemStack paid) {
        // Runs first so that an unsupported block throws, and so that its entity is available for
        // the default tag.
        BlockEntity peer = factory(state);
        if (!acceptsBase(level, state, paid)) {
            throw unsupported();
        }
        // An empty tag is replaced by the probe entity's full save, which must then pass the same
        // checks.
        CompoundTag normalized = normalize(level, nbt.isEmpty() ? peer.saveWithFullMetadata(level.registryAccess()) : nbt);
        return new NbtMaterials.BlockData(normalized, List.of());
    }

    // Accepts only the known glass tile fields with their expected tag types and purely visual components.
    private static CompoundTag normalize(ServerLevel level, CompoundTag nbt) {
        // An empty tag passes this check but fails the required "color" check below.
        if (!nbt.getAllKeys().stream().allMatch(FIELDS::contains)) {
            throw unsupported();
        }
        // The "id" key is optional, but when present it must be a string equal to the glass tile
        // type.
        if (nbt.contains("id") && (!nbt.contains("id", Tag.TAG_STRING) || !nbt.getString("id").equals(TYPE))) {
            throw unsupported();
        }
        // Coordinates are optional but must be ints when present.
        for (String field : List.of("x", "y", "z")) {
            if (nbt.contains(field) && !nbt.contains(field, Tag.TAG_INT)) {
                throw unsupported();
            }
        }
        if (!nbt.contains("color", Tag.TAG_INT)) {
            throw unsupported();
        }
        for (String flag : FLAGS) {
            // Because && binds tighter than ||, this rejects a missing or non-byte flag, or a byte
            // other than 0 or 1. For example, a byte value of 2 is rejected.
            if (!nbt.contains(flag, Tag.TAG_BYTE) || nbt.getByte(flag) != 0 && nbt.getByte(flag) != 1) {
                throw unsupported();
            }
        }
        if (nbt.contains("components")) {
            if (!nbt.contains("components", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            CompoundTag components = nbt.getCompound("components");
            for (String key : components.getAllKeys()) {
                // Keys are checked before decoding, so only visual component ids reach the codec.
                if (!VISUAL.contains(key)) {
                    throw unsupported();
                }
            }
            // Decodes with registry-aware ops; any error or a missing result rejects the tag.
            DataResult<DataComponentMap> decoded = DataComponentMap.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), components);
            if (decoded.error().isPresent() || decoded.result().isEmpty()) {
                throw unsupported();
            }
        }
        // Returns a copy, so the result does not share structure with the input tag.
        return nbt.copy();
    }

    /**
     * Returns rather than throws, so that call sites can write "throw unsupported()".
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
