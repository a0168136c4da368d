/*
 * Checks a stored campfire block-entity tag against the block state and the paid item, then
 * rebuilds it into a sanitized tag and a list of item stacks that must be supplied. prepare
 * rejects bad input by throwing the same IllegalArgumentException from unsupported(). Rejected
 * input includes unknown keys, a wrong id, components other than a custom name, malformed cooking
 * arrays, and item entries outside four slots or with counts other than one. Accepted items are
 * parsed and re-saved into a copy, cooking progress is zeroed and totals are recomputed from
 * campfire recipes. A fresh CampfireBlockEntity then loads the result to confirm that each slot
 * round-trips.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Vanilla campfires for the exact vanilla CampfireBlockEntity type. */
@DiagnosticsInstrumented
final class VanillaCampfireMaterials {
    /**
     * Allowed top-level keys; any other key in the original tag causes rejection, so a newly saved
     * field must be listed here before it can pass.
     */
    private static final Set<String> FIELDS = Set.of(
        "id", "x", "y", "z", "Items", "CookingTimes", "CookingTotalTimes", "components");

    /**
     * Allowed keys in each Items entry; both "count" and "Count" are accepted, but one entry may
     * not carry both.
     */
    private static final Set<String> ITEM_FIELDS = Set.of(
        "Slot", "id", "count", "Count", "components");

    VanillaCampfireMaterials() {}

    static NbtMaterials.BlockData prepare(
        ServerLevel level,
        BlockState blockState,
        CompoundTag original,
        ItemStack basePaid
    ) {
        // The paid item must be the plain campfire or soul campfire item, with no embedded
        // block-entity data and empty container contents.
        if (blockState.getBlock() != Blocks.CAMPFIRE && blockState.getBlock() != Blocks.SOUL_CAMPFIRE
            || basePaid.getItem() != blockState.getBlock().asItem()
            || basePaid.has(DataComponents.BLOCK_ENTITY_DATA)
            || !basePaid.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).equals(ItemContainerContents.EMPTY)) {
            throw unsupported();
        }
        // A throwaway entity at BlockPos.ZERO supplies the registry type key used for the id
        // check, and confirms the block creates exactly CampfireBlockEntity rather than a
        // subclass.
        BlockEntity canonicalEntity = ((EntityBlock) blockState.getBlock()).newBlockEntity(BlockPos.ZERO, blockState);
        if (canonicalEntity == null || canonicalEntity.getClass() != CampfireBlockEntity.class) {
            throw unsupported();
        }
        for (String key : original.getAllKeys()) {
            if (!FIELDS.contains(key)) {
                throw unsupported();
            }
        }
        // id is optional, but when present it must be a string equal to the registry key of the
        // canonical entity type.
        if (original.contains("id")
            && (!original.contains("id", Tag.TAG_STRING)
            || !original.getString("id").equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(canonicalEntity.getType()).toString()))) {
            throw unsupported();
        }
        if (original.contains("components")) {
            if (!original.contains("components", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            // Only a custom name is accepted among the stored components.
            for (String key : original.getCompound("components").getAllKeys()) {
                if (!key.equals("minecraft:custom_name")) {
                    throw unsupported();
                }
            }
        }
        // Each cooking array that is present must be an int array of length 4 with no negative
        // entries; its values are later overwritten anyway.
        for (String timeKey : List.of("CookingTimes", "CookingTotalTimes")) {
            if (original.contains(timeKey)
                && (!original.contains(timeKey, Tag.TAG_INT_ARRAY) || original.getIntArray(timeKey).length != 4)) {
                throw unsupported();
            }
            if (original.contains(timeKey)) {
                for (int timeValue : original.getIntArray(timeKey)) {
                    if (timeValue < 0) {
                        throw unsupported();
                    }
                }
            }
        }

        // Four slots match the arrays checked above; seen rejects repeated slot numbers, such as
        // two entries both with Slot 2.
        NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
        HashSet<Integer> seen = new HashSet<>();
        if (original.contains("Items")) {
            if (!original.contains("Items", Tag.TAG_LIST)) {
                throw unsupported();
            }
            ListTag itemList = (ListTag) original.get("Items");
            // An empty list passes whatever its element type; otherwise every element must be a
            // compound so that the cast below holds.
            if (!itemList.isEmpty() && itemList.getElementType() != Tag.TAG_COMPOUND) {
                throw unsupported();
            }
            for (Tag rawItem : itemList) {
                CompoundTag itemTag = (CompoundTag) rawItem;
                for (String key : itemTag.getAllKeys()) {
                    if (!ITEM_FIELDS.contains(key)) {
                        throw unsupported();
                    }
                }
                if (!integral(itemTag.get("Slot"))) {
                    throw unsupported();
                }
                // Reading as long after integral() accepts byte, short, int and long encodings;
                // the range check runs before the int cast, so 4294967296 cannot wrap to slot 0.
                long slotLong = itemTag.getLong("Slot");
                if (slotLong < 0L || slotLong >= 4L || !seen.add((int) slotLong)) {
                    throw unsupported();
                }
                if (itemTag.contains("count") && itemTag.contains("Count")) {
                    throw unsupported();
                }
                // The copy drops Slot so that parseOptional sees a plain stack tag; a Count of 1
                // is rewritten as count 1.
                CompoundTag itemStackTag = itemTag.copy();
                itemStackTag.remove("Slot");
                if (itemTag.contains("Count")) {
                    if (!integral(itemTag.get("Count")) || itemTag.getLong("Count") != 1L) {
                        throw unsupported();
                    }
                    itemStackTag.remove("Count");
                    itemStackTag.putInt("count", 1);
                } else if (itemTag.contains("count")) {
                    if (!integral(itemTag.get("count")) || itemTag.getLong("count") != 1L) {
                        throw unsupported();
                    }
                }
                // An empty result from parsing is rejected, as is any stack whose count is not
                // exactly one.
                ItemStack stack = ItemStack.parseOptional(level.registryAccess(), itemStackTag);
                if (stack.isEmpty() || stack.getCount() != 1) {
                    throw unsupported();
                }
                items.set((int) slotLong, stack.copy());
            }
        }

        CompoundTag sanitized = original.copy();
        // Passing true writes the Items list even when every slot is empty, replacing the original
        // list with the re-serialized parsed stacks.
        ContainerHelper.saveAllItems(sanitized, items, true, level.registryAccess());
        int[] totalTimes = new int[4];
        ArrayList<ItemStack> required = new ArrayList<>();
        for (int slot = 0; slot < 4; slot++) {
            if (items.get(slot).isEmpty()) {
                continue;
            }
            ItemStack stack = items.get(slot);
            required.add(stack.copy());
            // The total comes from the campfire cooking recipe matching the stack, or 600 when
            // none matches; for example, an unmatched item in slot 1 gives totalTimes[1] = 600,
            // while empty slots stay 0.
            totalTimes[slot] = level.getRecipeManager()
                .getRecipeFor(
                    RecipeType.CAMPFIRE_COOKING,
                    new SingleRecipeInput(stack),
                    level
                )
                .map(recipe -> recipe.value().getCookingTime())
                .orElse(600);
            if (totalTimes[slot] < 0) {
                throw unsupported();
            }
        }
        // Cooking progress restarts from zero, with totals taken from the matching recipes.
        sanitized.putIntArray("CookingTimes", new int[] {0, 0, 0, 0});
        sanitized.putIntArray("CookingTotalTimes", totalTimes);

        // A fresh entity loads the sanitized tag, and every slot must match the parsed stack,
        // which catches any item that does not survive loading.
        CampfireBlockEntity verified = new CampfireBlockEntity(BlockPos.ZERO, blockState);
        verified.setLevel(level);
        verified.loadWithComponents(sanitized, level.registryAccess());
        for (int slot = 0; slot < 4; slot++) {
            if (!ItemStack.matches(items.get(slot), verified.getItems().get(slot))) {
                throw unsupported();
            }
        }
        // required holds copies of the non-empty stacks in slot order.
        return new NbtMaterials.BlockData(sanitized, required);
    }

    /**
     * Only byte, short, int and long tags count; a missing key (null) and float or double tags
     * give false.
     */
    private static boolean integral(Tag tag) {
        return tag != null
            && (tag.getId() == Tag.TAG_BYTE
            || tag.getId() == Tag.TAG_SHORT
            || tag.getId() == Tag.TAG_INT
            || tag.getId() == Tag.TAG_LONG);
    }

    /**
     * A new exception is built on each call with the same message key, and every rejection in
     * prepare throws it.
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
