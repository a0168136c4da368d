/*
 * Checks a decorated-pot block-entity NBT compound and a single decorated-pot item used as its
 * base against fixed whitelists of keys and data components, and throws an
 * IllegalArgumentException on anything outside them. For an accepted compound, prepare compares
 * the wanted sherds and stored item with what the base pot already carries. It charges only the
 * difference as materials and returns any leftovers as surplus, both handed to
 * NbtMaterials.BlockData.balanced.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.serialization.DataResult;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
final class VanillaPotMaterials {
    /**
     * Top-level keys allowed in the block-entity compound; prepare rejects a compound holding any
     * other key.
     */
    private static final Set<String> FIELDS = Set.of(
        "id",
        "x",
        "y",
        "z",
        "sherds",
        "item",
        "components",
        "LootTable",
        "LootTableSeed"
    );
    /**
     * Component types allowed both as keys under "components" and as present entries in the base
     * item's component patch.
     */
    private static final Set<DataComponentType<?>> COMPONENTS = Set.of(
        DataComponents.POT_DECORATIONS,
        DataComponents.CONTAINER,
        DataComponents.CUSTOM_NAME,
        DataComponents.ITEM_NAME,
        DataComponents.LORE,
        DataComponents.CUSTOM_MODEL_DATA,
        DataComponents.HIDE_TOOLTIP,
        DataComponents.HIDE_ADDITIONAL_TOOLTIP,
        DataComponents.ENCHANTMENT_GLINT_OVERRIDE,
        DataComponents.RARITY
    );

    private VanillaPotMaterials() {
    }

    /**
     * Only the IllegalArgumentException thrown by validateBase becomes false; any other exception
     * still propagates.
     */
    static boolean acceptsBase(ServerLevel level, ItemStack candidate) {
        try {
            validateBase(level, candidate);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static NbtMaterials.BlockData prepare(
        ServerLevel level,
        BlockState state,
        CompoundTag original,
        ItemStack base
    ) {
        if (state.getBlock() != Blocks.DECORATED_POT) {
            throw unsupported();
        }
        validateBase(level, base);

        // The whole key set is checked before any value, so one unknown key rejects the compound.
        for (String key : original.getAllKeys()) {
            if (!FIELDS.contains(key)) {
                throw unsupported();
            }
        }
        // "id" may be absent, but if present it must be a string tag with exactly this value.
        if (original.contains("id") && (
            !original.contains("id", Tag.TAG_STRING)
                || !original.getString("id").equals("minecraft:decorated_pot")
        )) {
            throw unsupported();
        }
        for (String coordinate : List.of("x", "y", "z")) {
            // The tag type must be int; a byte or long coordinate is rejected even when its value
            // would fit.
            if (original.contains(coordinate) && !original.contains(coordinate, Tag.TAG_INT)) {
                throw unsupported();
            }
        }
        if (original.contains("LootTable") && (
            !original.contains("LootTable", Tag.TAG_STRING)
                || ResourceLocation.tryParse(original.getString("LootTable")) == null
        )) {
            throw unsupported();
        }
        // Any of the four integral tag types passes here, unlike the coordinates above.
        if (original.contains("LootTableSeed") && !integral(original.get("LootTableSeed"))) {
            throw unsupported();
        }

        // Loot keys are checked against the original and then dropped from a copy, so the returned
        // data never carries a loot table and the caller's compound stays unchanged.
        CompoundTag safe = original.copy();
        safe.remove("LootTable");
        safe.remove("LootTableSeed");

        // Without "sherds" nothing is charged for decorations; only the base pot's own sherds can
        // end up as surplus.
        PotDecorations desired = PotDecorations.EMPTY;
        if (safe.contains("sherds")) {
            DataResult<PotDecorations> parsed = PotDecorations.CODEC.parse(NbtOps.INSTANCE, safe.get("sherds"));
            if (parsed.error().isPresent() || parsed.result().isEmpty()) {
                throw unsupported();
            }
            desired = parsed.result().orElseThrow();
        }
        validatePieces(desired);

        ItemStack wanted = safe.contains("item") ? stored(level, safe.get("item")) : ItemStack.EMPTY;
        if (safe.contains("components")) {
            if (!safe.contains("components", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            CompoundTag raw = safe.getCompound("components");
            // Each key must parse, be registered and be whitelisted before decoding, so an unknown
            // component is rejected rather than silently dropped by the codec.
            for (String key : raw.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (
                    id == null
                        || !BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id)
                        || !COMPONENTS.contains(BuiltInRegistries.DATA_COMPONENT_TYPE.get(id))
                ) {
                    throw unsupported();
                }
            }
            DataResult<DataComponentMap> parsed = DataComponentMap.CODEC.parse(
                level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                raw
            );
            if (parsed.error().isPresent() || parsed.result().isEmpty()) {
                throw unsupported();
            }
            DataComponentMap components = parsed.result().orElseThrow();
            PotDecorations repeatedPieces = components.get(DataComponents.POT_DECORATIONS);
            // A pot-decorations component that repeats the sherds must agree with them, so the two
            // sources cannot describe different pots.
            if (repeatedPieces != null && !repeatedPieces.equals(desired)) {
                throw unsupported();
            }
            ItemContainerContents repeatedContents = components.get(DataComponents.CONTAINER);
            if (repeatedContents != null) {
                // The raw container list is looked up under either the namespaced or the plain key
                // and its encoding is checked. Its single item must then match "item" in item,
                // count and components. With a container component but no "item", wanted is EMPTY,
                // so only an empty container passes.
                validateContainerEncoding(level, raw.get(raw.contains("minecraft:container") ? "minecraft:container" : "container"));
                if (!ItemStack.matches(contents(repeatedContents), wanted)) {
                    throw unsupported();
                }
            }
        }

        ArrayList<NbtMaterials.Material> materials = new ArrayList<>();
        ArrayList<ItemStack> surplus = new ArrayList<>();
        // Sherds already on the base pot are reused before new ones are charged.
        LinkedHashMap<Item, Integer> available = new LinkedHashMap<>();
        // Counts the sherds already on the base pot, skipping empty AIR slots; for example, two of
        // one sherd on the base and one wanted leaves one reused and one surplus.
        for (Item piece : base.getOrDefault(DataComponents.POT_DECORATIONS, PotDecorations.EMPTY).ordered()) {
            if (piece != Items.AIR) {
                available.merge(piece, 1, Integer::sum);
            }
        }
        // Each wanted slot uses up a held sherd first and is charged only when none is left. Items
        // in the pot-ingredient tag may be paid by item kind; anything else must match exactly.
        for (Item piece : desired.ordered()) {
            if (piece == Items.AIR) {
                continue;
            }
            int held = available.getOrDefault(piece, 0);
            if (held > 0) {
                available.put(piece, held - 1);
            } else {
                ItemStack sherd = new ItemStack(piece);
                materials.add(new NbtMaterials.Material(
                    sherd,
                    sherd.is(ItemTags.DECORATED_POT_INGREDIENTS)
                        ? NbtMaterials.PaymentRule.ITEM_KIND
                        : NbtMaterials.PaymentRule.EXACT
                ));
            }
        }
        // Unused base sherds become surplus, in first-seen order because the map is a
        // LinkedHashMap.
        available.forEach((piece, count) -> {
            if (count > 0) {
                surplus.add(new ItemStack(piece, count));
            }
        });

        // The item already stored in the base pot counts toward the wanted contents.
        ItemStack donor = contents(base.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
        // With 10 wanted and 4 of the same item and components in the base, credit is 4, so 6 are
        // charged and nothing is surplus. With 12 in the base, credit is 10, nothing is charged
        // and 2 are surplus. A different item gives credit 0, so all of "item" is charged and the
        // base's whole item is surplus.
        int credit = !wanted.isEmpty() && ItemStack.isSameItemSameComponents(wanted, donor)
            ? Math.min(wanted.getCount(), donor.getCount())
            : 0;
        if (wanted.getCount() > credit) {
            materials.add(new NbtMaterials.Material(wanted.copyWithCount(wanted.getCount() - credit), NbtMaterials.PaymentRule.EXACT));
        }
        if (donor.getCount() > credit) {
            surplus.add(donor.copyWithCount(donor.getCount() - credit));
        }
        return NbtMaterials.BlockData.balanced(safe, materials, surplus);
    }

    private static void validateBase(ServerLevel level, ItemStack base) {
        // The base must be exactly one decorated pot, not a stack.
        if (!base.is(Items.DECORATED_POT) || base.getCount() != 1) {
            throw unsupported();
        }
        // Only components present in the patch are checked, so a patch that removes a default
        // component passes.
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : base.getComponentsPatch().entrySet()) {
            if (entry.getValue().isPresent() && !COMPONENTS.contains(entry.getKey())) {
                throw unsupported();
            }
        }
        validatePieces(base.getOrDefault(DataComponents.POT_DECORATIONS, PotDecorations.EMPTY));
        ItemStack stored = contents(base.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
        // The base's stored item must encode with the level's registries; an item that cannot be
        // written back is rejected.
        if (!stored.isEmpty() && ItemStack.CODEC.encodeStart(
            level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
            stored
        ).error().isPresent()) {
            throw unsupported();
        }
    }

    private static void validatePieces(PotDecorations decorations) {
        // Each sherd item must map to a registry key that resolves back to the same item.
        for (Item piece : decorations.ordered()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(piece);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) != piece) {
                throw unsupported();
            }
        }
    }

    private static ItemStack contents(ItemContainerContents contents) {
        // Counts the non-empty slots; the loop variable itself is not used.
        int occupied = 0;
        for (ItemStack stack : contents.nonEmptyItems()) {
            occupied++;
        }
        ItemStack item = contents.copyOne();
        // Allows at most one occupied slot, and rejects one occupied slot for which copyOne still
        // returns empty; an empty container yields ItemStack.EMPTY.
        if (occupied > 1 || occupied == 1 && item.isEmpty()) {
            throw unsupported();
        }
        return item;
    }

    private static ItemStack stored(ServerLevel level, Tag value) {
        if (!(value instanceof CompoundTag tag)) {
            throw unsupported();
        }
        // An empty compound means no stored item and returns EMPTY before any parsing.
        if (tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        for (String key : tag.getAllKeys()) {
            if (!Set.of("id", "count", "components").contains(key)) {
                throw unsupported();
            }
        }
        // Counts from 1 to 99 pass, read as long so any integral tag type works; an absent count
        // is left to the codec's default.
        if (tag.contains("count") && (
            !integral(tag.get("count"))
                || tag.getLong("count") < 1L
                || tag.getLong("count") > 99L
        )) {
            throw unsupported();
        }
        DataResult<ItemStack> parsed = ItemStack.CODEC.parse(
            level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
            tag
        );
        // A decode that yields an empty stack is rejected, so only the empty-compound case above
        // can return EMPTY.
        if (parsed.error().isPresent() || parsed.result().isEmpty() || parsed.result().orElseThrow().isEmpty()) {
            throw unsupported();
        }
        return parsed.result().orElseThrow();
    }

    private static void validateContainerEncoding(ServerLevel level, Tag value) {
        // The list may hold at most one slot entry; an empty list is accepted as an empty
        // container.
        if (!(value instanceof ListTag list) || list.size() > 1) {
            throw unsupported();
        }
        if (list.isEmpty()) {
            return;
        }
        // The entry must be a compound whose "slot" is integral and equal to 0.
        if (
            !(list.getFirst() instanceof CompoundTag slot)
                || !integral(slot.get("slot"))
                || slot.getLong("slot") != 0L
        ) {
            throw unsupported();
        }
        for (String key : slot.getAllKeys()) {
            if (!Set.of("slot", "item").contains(key)) {
                throw unsupported();
            }
        }
        // Only checks the entry's item through stored; the parsed stack itself is discarded here.
        stored(level, slot.get("item"));
    }

    /**
     * Float and double tags do not count, and a missing tag (null) returns false.
     */
    private static boolean integral(Tag value) {
        return value != null && (
            value.getId() == Tag.TAG_BYTE || value.getId() == Tag.TAG_SHORT
                || value.getId() == Tag.TAG_INT || value.getId() == Tag.TAG_LONG
        );
    }

    /**
     * Builds a new exception on each call; callers throw it themselves.
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
