/*
 * Checks a banner's saved block-entity NBT and works out the materials a builder must pay to
 * recreate it. prepare rejects any key or component outside fixed allow-lists and checks the id,
 * coordinates, custom name and patterns. Pattern and component data must also survive a
 * decode-then-encode round trip unchanged. If the paid base banner already carries contents, it
 * must equal what a fresh banner entity loaded with the data would save to an item. Otherwise one
 * dye is charged per pattern layer, and pattern items are listed as predicates. acceptsBase reuses
 * prepare to test a candidate base item.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BannerPatternTags;
import net.minecraft.world.item.BannerPatternItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
final class VanillaBannerMaterials {
    /**
     * Top-level keys prepare tolerates; any other key in the saved data makes it unsupported.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "x", "y", "z", "patterns", "CustomName", "components");
    /**
     * Component ids allowed inside "components". The whole map must also re-encode to NBT equal to
     * the original.
     */
    private static final Set<String> COMPONENTS = Set.of(
            "minecraft:custom_name", "minecraft:banner_patterns",
            "minecraft:item_name", "minecraft:hide_additional_tooltip");

    private VanillaBannerMaterials() {
    }

    /**
     * Rejects items that are not the block's own item. A candidate with no base contents is
     * accepted outright. Otherwise the data is validated and compared against the candidate, and
     * any validation failure becomes false rather than an exception.
     */
    static boolean acceptsBase(ServerLevel level, BlockState state, CompoundTag blockEntityData,
            ItemStack candidate) {
        if (candidate.getItem() != state.getBlock().asItem()) {
            return false;
        }
        if (!NbtMaterials.hasBaseContents(candidate)) {
            return true;
        }

        try {
            // prepare validates the data against a fresh single stack of the item. The candidate's
            // own count and components are compared afterwards in matchesReady.
            var data = prepare(level, state, blockEntityData, new ItemStack(candidate.getItem()));
            return matchesReady(level, state, data.tile(), candidate);
        } catch (IllegalArgumentException unsupported) {
            return false;
        }
    }

    /**
     * nativeEntity runs first, so a non-banner state fails before any NBT is read. The paid base
     * must be exactly one of the block's own item.
     */
    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag original,
            ItemStack basePaid) {
        var entity = nativeEntity(state);
        if (basePaid.getCount() != 1 || basePaid.getItem() != state.getBlock().asItem()) {
            throw unsupported();
        }
        for (var key : original.getAllKeys()) {
            if (!FIELDS.contains(key)) {
                throw unsupported();
            }
        }
        // "id" is optional, but if present it must be a string equal to the registry key of the
        // entity's type.
        if (original.contains("id") && (!original.contains("id", Tag.TAG_STRING)
                || !original.getString("id").equals(String.valueOf(
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()))))) {
            throw unsupported();
        }
        // Coordinates are optional but must be int tags when present; their values are never
        // compared.
        for (var key : List.of("x", "y", "z")) {
            if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) {
                throw unsupported();
            }
        }
        // A non-string tag, a null parse result and any runtime exception from the JSON parser all
        // count as unsupported.
        if (original.contains("CustomName")) {
            if (!original.contains("CustomName", Tag.TAG_STRING)) {
                throw unsupported();
            }
            try {
                if (Component.Serializer.fromJson(original.getString("CustomName"),
                        level.registryAccess()) == null) {
                    throw unsupported();
                }
            } catch (RuntimeException invalid) {
                throw unsupported();
            }
        }

        // Missing patterns mean empty layers, so the dye path then charges nothing.
        var layers = original.contains("patterns")
                ? decode(level, original.get("patterns"))
                : BannerPatternLayers.EMPTY;
        if (original.contains("components")) {
            if (!original.contains("components", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            var components = original.getCompound("components");
            for (var key : components.getAllKeys()) {
                if (!COMPONENTS.contains(key)) {
                    throw unsupported();
                }
            }
            // Re-encoding the parsed map and requiring equality rejects any data the codec would
            // drop or normalize.
            var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            var parsed = DataComponentMap.CODEC.parse(ops, components);
            if (parsed.error().isPresent() || parsed.result().isEmpty()) {
                throw unsupported();
            }
            var encoded = DataComponentMap.CODEC.encodeStart(ops, parsed.result().orElseThrow());
            if (encoded.error().isPresent() || !components.equals(
                    encoded.result().orElseThrow(VanillaBannerMaterials::unsupported))) {
                throw unsupported();
            }
            // Patterns in the component must decode to the same layers as the top-level "patterns"
            // tag, so the two cannot disagree.
            if (components.contains("minecraft:banner_patterns")
                    && !decode(level, components.get("minecraft:banner_patterns"))
                            .equals(layers)) {
                throw unsupported();
            }
        }
        // Returns a copy, so later changes to the caller's tag do not reach the result.
        var safe = original.copy();
        // An already decorated base must match the data exactly, and then no further materials are
        // charged.
        if (NbtMaterials.hasBaseContents(basePaid)) {
            if (!matchesReady(level, state, safe, basePaid)) {
                throw unsupported();
            }
            return new NbtMaterials.BlockData(safe, List.of());
        }
        var dyes = new ArrayList<ItemStack>();
        var reusable = new ArrayList<Predicate<ItemStack>>();
        // Each layer adds one dye of its colour; for example, two red layers give two single red
        // dye stacks. A pattern outside NO_ITEM_REQUIRED also adds a predicate that matches a
        // banner pattern item for that pattern.
        for (var layer : layers.layers()) {
            dyes.add(new ItemStack(DyeItem.byColor(layer.color())));
            if (!layer.pattern().is(BannerPatternTags.NO_ITEM_REQUIRED)) {
                reusable.add(stack -> stack.getItem() instanceof BannerPatternItem item
                        && layer.pattern().is(item.getBannerPattern()));
            }
        }
        return new NbtMaterials.BlockData(safe, List.copyOf(dyes), List.copyOf(reusable),
                NbtMaterials.PaymentRule.DYE_COLOR);
    }

    /**
     * Loads a copy of the data into a fresh entity so the caller's tag is untouched. It saves that
     * entity onto a new item and requires the candidate to be a single stack with the same item
     * and components.
     */
    private static boolean matchesReady(ServerLevel level, BlockState state, CompoundTag safe,
            ItemStack candidate) {
        if (candidate.getCount() != 1) {
            return false;
        }
        var entity = nativeEntity(state);
        entity.loadWithComponents(safe.copy(), level.registryAccess());
        var expected = new ItemStack(state.getBlock().asItem());
        entity.saveToItem(expected, level.registryAccess());
        return ItemStack.isSameItemSameComponents(expected, candidate);
    }

    /**
     * Builds a throwaway entity at BlockPos.ZERO. canonical needs a minecraft-namespace block
     * whose entity class is exactly BannerBlockEntity with the BANNER type. Otherwise the entity
     * must still be a BannerBlockEntity and pass the secondary format check.
     */
    private static BannerBlockEntity nativeEntity(BlockState state) {
        if (!(state.getBlock() instanceof AbstractBannerBlock)
                || !(state.getBlock() instanceof EntityBlock factory)) {
            throw unsupported();
        }
        var entity = factory.newBlockEntity(BlockPos.ZERO, state);
        boolean canonical = BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .getNamespace().equals("minecraft")
                && entity != null
                && entity.getClass() == BannerBlockEntity.class
                && entity.getType() == BlockEntityType.BANNER;
        if (!(entity instanceof BannerBlockEntity banner)
                || (!canonical && !DyenamicsFormats.banner(state, entity))) {
            throw unsupported();
        }
        return banner;
    }

    /**
     * Uses the same round-trip rule as components: the parsed layers must encode back to a tag
     * equal to the input.
     */
    private static BannerPatternLayers decode(ServerLevel level, Tag value) {
        var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        var parsed = BannerPatternLayers.CODEC.parse(ops, value);
        if (parsed.error().isPresent() || parsed.result().isEmpty()) {
            throw unsupported();
        }
        var layers = parsed.result().orElseThrow();
        var encoded = BannerPatternLayers.CODEC.encodeStart(ops, layers);
        if (encoded.error().isPresent() || !value.equals(
                encoded.result().orElseThrow(VanillaBannerMaterials::unsupported))) {
            throw unsupported();
        }
        return layers;
    }

    /**
     * Every rejection in prepare and nativeEntity uses this exception type, so acceptsBase can
     * catch a single type.
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
