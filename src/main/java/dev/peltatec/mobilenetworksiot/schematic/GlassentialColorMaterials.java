/*
 * Decides whether a block, its saved block-entity tag and a paid item stack qualify as schematic
 * material. supports matches the block class by exact name. factory then builds a throwaway block
 * entity to confirm its class and registry type. acceptsBase and prepare both call normalize,
 * which checks the tag against fixed whitelists. Every rejection is an IllegalArgumentException:
 * acceptsBase turns it into false, while prepare lets it propagate.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.serialization.DataResult;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Narrow adapter for Glassential's colorable glass block entity data. */
@DiagnosticsInstrumented
final class GlassentialColorMaterials {
    private static final Set<String> CLASSES = Set.of(
            "com.github.bigenergy.glassential.blocks.ColorableGlassBlock",
            "com.github.bigenergy.glassential.blocks.ColorableStainedGlassBlock",
            "com.github.bigenergy.glassential.blocks.panes.ColorableGlassPaneBlock"
    );
    private static final String ENTITY_CLASS = "com.github.bigenergy.glassential.blocks.entity.ColorableGlassBlockEntity";
    private static final String TYPE = "glassential:colorable_glass";
    private static final Set<String> FIELDS = Set.of("id", "x", "y", "z", "Color", "EmitLight", "EmitRedstone", "PassPlayer", "PassEntity", "components");
    private static final List<String> FLAGS = List.of("EmitLight", "EmitRedstone", "PassPlayer", "PassEntity");
    private static final Set<String> VISUAL = Set.of("minecraft:custom_name", "minecraft:item_name", "minecraft:lore", "minecraft:custom_model_data", "minecraft:hide_tooltip", "minecraft:hide_additional_tooltip", "minecraft:enchantment_glint_override", "minecraft:rarity");
    private GlassentialColorMaterials() {}

    /**
     * Exact class-name matching means subclasses of the listed blocks are not accepted, and those
     * classes never have to be loaded.
     */
    static boolean supports(BlockState state) { return CLASSES.contains(state.getBlock().getClass().getName()); }
    private static BlockEntity factory(BlockState state) {
        if (!supports(state) || !(state.getBlock() instanceof EntityBlock entityBlock)) throw unsupported();
        BlockEntity entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        // The entity is created at BlockPos.ZERO only to inspect its class and registered type,
        // and is then discarded or used for default data.
        if (entity == null || !entity.getClass().getName().equals(ENTITY_CLASS) || !TYPE.equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))) throw unsupported();
        return entity;
    }
    static boolean acceptsBase(ServerLevel level, BlockState state, ItemStack candidate) {
        // The stack must be the block's own item, and an empty stack is rejected before any
        // component checks.
        if (candidate.isEmpty() || candidate.getItem() != state.getBlock().asItem()) return false;
        try {
            factory(state);
            // Only purely visual component changes are allowed besides the block entity data itself.
            for (Map.Entry<DataComponentType<?>, Optional<?>> patch : candidate.getComponentsPatch().entrySet()) {
                // Removed components (empty Optional) are skipped, so only added or changed
                // components must be visual, and block-entity data gets its own check below.
                if (patch.getValue().isEmpty() || patch.getKey() == DataComponents.BLOCK_ENTITY_DATA) continue;
                ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(patch.getKey());
                if (key == null || !VISUAL.contains(key.toString())) return false;
            }
            CustomData packed = candidate.get(DataComponents.BLOCK_ENTITY_DATA);
            // The normalized copy is discarded, so this call only matters for the exceptions it
            // throws. Absent or empty data passes.
            if (packed != null && !packed.isEmpty()) normalize(level, packed.copyTag());
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag original, ItemStack paid) {
        BlockEntity nativeEntity = factory(state);
        // factory runs first on its own so an unsupported block throws here instead of being
        // hidden by acceptsBase's catch.
        if (!acceptsBase(level, state, paid)) throw unsupported();
        // An empty original falls back to the fresh entity's full save, which carries the id and
        // the coordinates normalize permits.
        CompoundTag data = original.isEmpty() ? nativeEntity.saveWithFullMetadata(level.registryAccess()) : original;
        data = normalize(level, data);
        // The block's "lit" state must agree with the stored EmitLight flag.
        Property<?> lit = state.getBlock().getStateDefinition().getProperty("lit");
        // Blocks without a boolean "lit" property are rejected. For example, lit=true with
        // EmitLight byte 0 reads as false and throws.
        if (!(lit instanceof BooleanProperty light) || state.getValue(light) != data.getBoolean("EmitLight")) throw unsupported();
        return new NbtMaterials.BlockData(data, List.of());
    }

    private static CompoundTag normalize(ServerLevel level, CompoundTag original) {
        // Any key outside FIELDS rejects the whole tag rather than being dropped.
        for (String key : original.getAllKeys()) if (!FIELDS.contains(key)) throw unsupported();
        // id is optional, but if present it must be a string equal to TYPE.
        if (original.contains("id") && (!original.contains("id", Tag.TAG_STRING) || !original.getString("id").equals(TYPE))) throw unsupported();
        for (String key : List.of("x", "y", "z")) if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
        // Color is required and only its int type is checked, so any int value passes.
        if (!original.contains("Color", Tag.TAG_INT)) throw unsupported();
        // Each flag is mandatory and must be a byte of exactly 0 or 1; a byte of 2 is rejected.
        for (String key : FLAGS) if (!original.contains(key, Tag.TAG_BYTE) || (original.getByte(key) != 0 && original.getByte(key) != 1)) throw unsupported();
        if (original.contains("components")) {
            if (!original.contains("components", Tag.TAG_COMPOUND)) throw unsupported();
            CompoundTag components = original.getCompound("components");
            // Key names are filtered first, then the whole map must decode with registry-aware NBT
            // ops. Any decode error, or a missing result, rejects it.
            for (String key : components.getAllKeys()) if (!VISUAL.contains(key)) throw unsupported();
            DataResult<DataComponentMap> decoded = DataComponentMap.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), components);
            if (decoded.error().isPresent() || decoded.result().isEmpty()) throw unsupported();
        }
        // Callers receive a copy rather than the tag they passed in.
        return original.copy();
    }
    private static IllegalArgumentException unsupported() { return new IllegalArgumentException("iot.builder.unsupported"); }
}
