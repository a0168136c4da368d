/*
 * Checks block-entity NBT for a fixed set of vanilla storage, sign and jukebox-style block
 * entities and a few recognised non-vanilla formats, and works out the extra items needed to
 * rebuild them. prepare makes a throwaway block entity from the block state to learn its type and
 * class. It then rejects foreign ids and malformed keys, strips loot and live progress state, and
 * keeps only allowed keys. It returns the cleaned tag with its item requirements.
 * matchesPackedBase checks that an item already carries exactly the data that round-tripping a
 * cleaned tag through that block entity would produce. Any rejection in prepare is an
 * IllegalArgumentException with one shared message key.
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
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sanitises block-entity NBT and derives material requirements for vanilla storage blocks and a few explicitly
 * supported modded variants.
 */
@DiagnosticsInstrumented
final class VanillaContainerMaterials {
    /**
     * Types handled by the generic whitelist path in prepare; bell and comparator are handled
     * before this set is consulted.
     */
    private static final Set<BlockEntityType<?>> TYPES = Set.of(BlockEntityType.CHEST, BlockEntityType.TRAPPED_CHEST,
            BlockEntityType.BARREL, BlockEntityType.HOPPER, BlockEntityType.DISPENSER, BlockEntityType.DROPPER,
            BlockEntityType.SHULKER_BOX, BlockEntityType.FURNACE, BlockEntityType.BLAST_FURNACE,
            BlockEntityType.SMOKER, BlockEntityType.BREWING_STAND, BlockEntityType.CHISELED_BOOKSHELF,
            BlockEntityType.LECTERN, BlockEntityType.JUKEBOX, BlockEntityType.SIGN, BlockEntityType.HANGING_SIGN);
    /**
     * Baseline top-level keys any handled type may keep; prepare copies them and adds keys
     * specific to each type.
     */
    private static final Set<String> FIELDS = Set.of("id", "x", "y", "z", "Items", "CustomName",
            "components");
    /**
     * Only keys allowed inside a saved "components" compound.
     */
    private static final Set<String> COMPONENTS = Set.of("minecraft:custom_name", "minecraft:container");

    private VanillaContainerMaterials() {
    }

    /**
     * Returns {@code true} only when an item-form export preserved a supported block-entity NBT value losslessly.
     */
    static boolean matchesPackedBase(ServerLevel level, BlockState state, CompoundTag safe, ItemStack candidate) {
        // The candidate must be exactly one of the block's own item, and the block must be able to
        // create a block entity.
        if (candidate.getCount() != 1 || candidate.getItem() != state.getBlock().asItem()
                || !(state.getBlock() instanceof EntityBlock factory)) return false;
        // The entity only serves to load and save data, so its position does not matter.
        BlockEntity entity = factory.newBlockEntity(BlockPos.ZERO, state);
        // Bells, comparators and beds pass prepare, but knownType does not include them, so they
        // always yield false here.
        if (entity == null || !knownType(state, entity) || !nativeFormat(state, entity)) return false;
        // Loading works on a copy, so the caller's tag stays as passed.
        entity.loadWithComponents(safe.copy(), level.registryAccess());
        ItemStack expected = new ItemStack(candidate.getItem());
        // expected is the canonical item form of the data: safe loaded into the entity, then saved
        // back to a fresh stack.
        entity.saveToItem(expected, level.registryAccess());
        ItemStack comparable = candidate;
        if (copperHopper(state, entity)) {
            // Compare the complete payload without requiring one exact cooldown value, while still rejecting every
            // other data or stack difference.
            CustomData supplied = candidate.get(DataComponents.BLOCK_ENTITY_DATA);
            CustomData canonical = expected.get(DataComponents.BLOCK_ENTITY_DATA);
            // Without a supplied cooldown, the stacks are compared unchanged. Example: supplied
            // TransferCooldown 7 and canonical 0; the supplied value is overwritten with 0, and
            // everything else must still match.
            if (supplied != null && supplied.copyTag().contains("TransferCooldown")) {
                CompoundTag data = supplied.copyTag();
                // Both sides must store the cooldown as an int; any other tag type rejects the
                // candidate.
                if (!data.contains("TransferCooldown", Tag.TAG_INT) || canonical == null
                        || !canonical.copyTag().contains("TransferCooldown", Tag.TAG_INT)) return false;
                data.putInt("TransferCooldown", canonical.copyTag().getInt("TransferCooldown"));
                // Works on a copy so the caller's stack is not altered.
                comparable = candidate.copy();
                comparable.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
            }
        }
        // Compares item and full component map; the count was already required to be 1.
        return ItemStack.isSameItemSameComponents(expected, comparable);
    }

    /**
     * Returns the cleaned tag plus required items, or throws. Formats with their own rules (beds,
     * bells, comparators) return early. Everything else goes through the shared whitelist path.
     */
    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag original) {
        if (!(state.getBlock() instanceof EntityBlock factory)) throw unsupported();
        BlockEntity entity = factory.newBlockEntity(BlockPos.ZERO, state);
        if (entity == null || !nativeFormat(state, entity)) throw unsupported();
        // id is optional, but when present it must be a string equal to the entity type's registry
        // key, such as "minecraft:chest".
        if (original.contains("id") && (!original.contains("id", Tag.TAG_STRING) || !original.getString("id")
                .equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).toString()))) throw unsupported();
        // Dyenamics shulkers still continue to the generic path after this coordinate check.
        if (DyenamicsFormats.shulker(state, entity)) {
            // Coordinates may be absent, but when present they must be plain ints.
            for (String key : List.of("x", "y", "z")) {
                if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
            }
        }
        if (DyenamicsFormats.bed(state, entity)) {
            // Beds have no inventory; only identity and coordinate keys are accepted.
            for (String key : original.getAllKeys()) if (!Set.of("id", "x", "y", "z").contains(key)) throw unsupported();
            for (String key : List.of("x", "y", "z")) {
                if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
            }
            // Bed data is kept verbatim and needs no extra materials.
            return new NbtMaterials.BlockData(original.copy(), List.of());
        }
        if (entity.getType() == BlockEntityType.BELL) {
            // Exact block and class checks exclude subclasses and other blocks that reuse the bell
            // type.
            if (state.getBlock() != Blocks.BELL || entity.getClass() != BellBlockEntity.class) throw unsupported();
            for (String key : original.getAllKeys()) if (!Set.of("id", "x", "y", "z").contains(key)) throw unsupported();
            for (String key : List.of("x", "y", "z")) if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
            return new NbtMaterials.BlockData(original.copy(), List.of());
        }
        if (entity.getType() == BlockEntityType.COMPARATOR) {
            if (state.getBlock() != Blocks.COMPARATOR || entity.getClass() != ComparatorBlockEntity.class) throw unsupported();
            for (String key : original.getAllKeys()) if (!Set.of("id", "x", "y", "z", "OutputSignal").contains(key)) throw unsupported();
            for (String key : List.of("x", "y", "z", "OutputSignal")) if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
            // getInt returns 0 for a missing key, so an absent OutputSignal passes. Values 0 to 15
            // are accepted, and the stored value is then reset to 0 rather than kept.
            if (original.getInt("OutputSignal") < 0 || original.getInt("OutputSignal") > 15) throw unsupported();
            CompoundTag safe = original.copy();
            safe.putInt("OutputSignal", 0);
            return new NbtMaterials.BlockData(safe, List.of());
        }
        if (!knownType(state, entity)) throw unsupported();
        // Checked against the real container size; for a five-slot hopper, Slot 5 or higher is
        // rejected.
        if (entity instanceof Container container) validateSlots(original, container.getContainerSize());
        // Removals below run on the copy; later reads of original, such as cookingTime, still see
        // the full input.
        CompoundTag safe = original.copy();
        // Loot table references are never carried over.
        safe.remove("LootTable");
        safe.remove("LootTableSeed");
        if (entity.getType() == BlockEntityType.HOPPER || copperHopper(state, entity)) {
            // The transfer cooldown is live state and is not kept.
            safe.remove("TransferCooldown");
        }
        // A fresh set per call, because the allowed extras differ by type and FIELDS cannot be
        // modified.
        HashSet<String> fields = new HashSet<>(FIELDS);
        if (entity instanceof AbstractFurnaceBlockEntity) {
            // Drop all live furnace progress and store an idle state instead.
            safe.remove("BurnTime");
            safe.remove("CookTime");
            safe.remove("CookTimeTotal");
            safe.remove("RecipesUsed");
            // The progress keys are removed and then written back as zero shorts, and they are
            // added to fields so the whitelist check accepts them.
            safe.putShort("BurnTime", (short) 0);
            safe.putShort("CookTime", (short) 0);
            // The total cook time is recomputed from the recipe matching the input slot.
            safe.putShort("CookTimeTotal", (short) cookingTime(level, entity.getType(), original));
            fields.addAll(Set.of("BurnTime", "CookTime", "CookTimeTotal"));
        } else if (entity.getType() == BlockEntityType.BREWING_STAND) {
            // Brewing progress and fuel are removed and not whitelisted, so they never survive.
            safe.remove("BrewTime");
            safe.remove("Fuel");
        } else if (entity.getType() == BlockEntityType.CHISELED_BOOKSHELF) {
            fields.add("last_interacted_slot");
        } else if (entity.getType() == BlockEntityType.LECTERN) {
            fields.addAll(Set.of("Book", "Page"));
        } else if (entity.getType() == BlockEntityType.JUKEBOX) {
            fields.add("RecordItem");
            // Playback progress is live state and is not kept.
            safe.remove("ticks_since_song_started");
        } else if (entity instanceof SignBlockEntity) {
            fields.addAll(Set.of("front_text", "back_text", "is_waxed"));
        }
        // The whitelist runs after the removals, so stripped live keys cannot cause a rejection,
        // while any other leftover key does.
        for (String key : safe.getAllKeys()) if (!fields.contains(key)) throw unsupported();
        // Only the custom-name and container components are accepted; any other saved component is rejected.
        if (safe.contains("components")) {
            // A "components" value that is not a compound is rejected before its keys are read.
            if (!safe.contains("components", Tag.TAG_COMPOUND)) throw unsupported();
            for (String key : safe.getCompound("components").getAllKeys()) if (!COMPONENTS.contains(key)) throw unsupported();
        }
        // Base requirements come from the cleaned tag; they are copied into an ArrayList so sign
        // materials can be appended.
        ArrayList<ItemStack> requirements = new ArrayList<>(NbtMaterials.requirements(level, safe));
        if (entity instanceof SignBlockEntity sign) {
            // Load the sign to read its text colours, glow and wax state.
            sign.loadWithComponents(safe, level.registryAccess());
            for (SignText text : List.of(sign.getFrontText(), sign.getBackText())) {
                // Black is treated as the default and costs nothing. Each side counts separately,
                // so red text on both sides adds two red dyes.
                if (text.getColor() != DyeColor.BLACK) requirements.add(new ItemStack(DyeItem.byColor(text.getColor())));
                if (text.hasGlowingText()) requirements.add(new ItemStack(Items.GLOW_INK_SAC));
            }
            if (sign.isWaxed()) requirements.add(new ItemStack(Items.HONEYCOMB));
        }
        return new NbtMaterials.BlockData(safe, requirements);
    }

    /**
     * All four conditions must hold, including a container size of exactly 5.
     */
    private static boolean copperHopper(BlockState state, BlockEntity entity) {
        // Matched by class and registry names so the optional EverythingCopper mod need not be present.
        return state.getBlock().getClass().getName()
                .equals("cy.jdkdigital.everythingcopper.common.block.CopperHopper")
                && entity.getClass().getName()
                .equals("cy.jdkdigital.everythingcopper.common.block.entity.CopperHopperBlockEntity")
                && "everythingcopper:copper_hopper"
                .equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))
                && entity instanceof Container container && container.getContainerSize() == 5;
    }

    /**
     * Types eligible for the generic path and for matchesPackedBase.
     */
    private static boolean knownType(BlockState state, BlockEntity entity) {
        return TYPES.contains(entity.getType()) || copperHopper(state, entity)
                || DyenamicsFormats.shulker(state, entity);
    }

    /**
     * Besides the listed formats, a non-minecraft block is accepted only when it uses BarrelBlock
     * and BarrelBlockEntity exactly, with the barrel type.
     */
    private static boolean nativeFormat(BlockState state, BlockEntity entity) {
        // Blocks outside the minecraft namespace are only accepted for the explicitly supported formats.
        if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")) return true;
        return copperHopper(state, entity) || DyenamicsFormats.shulker(state, entity)
                || DyenamicsFormats.bed(state, entity) || state.getBlock().getClass() == BarrelBlock.class
                && entity.getClass() == BarrelBlockEntity.class && entity.getType() == BlockEntityType.BARREL;
    }

    private static int cookingTime(ServerLevel level, BlockEntityType<?> type, CompoundTag tag) {
        // Three slots are loaded, and slot 0 is read as the recipe input.
        NonNullList<ItemStack> contents = NonNullList.withSize(3, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, contents, level.registryAccess());
        SingleRecipeInput input = new SingleRecipeInput(contents.getFirst());
        // Blast furnaces and smokers fall back to 100 ticks when no recipe matches; plain furnaces
        // fall back to 200.
        if (type == BlockEntityType.BLAST_FURNACE) return level.getRecipeManager()
                .getRecipeFor(RecipeType.BLASTING, input, level)
                .map(recipe -> recipe.value().getCookingTime())
                .orElse(100);
        if (type == BlockEntityType.SMOKER) return level.getRecipeManager()
                .getRecipeFor(RecipeType.SMOKING, input, level)
                .map(recipe -> recipe.value().getCookingTime())
                .orElse(100);
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, input, level)
                .map(recipe -> recipe.value().getCookingTime())
                .orElse(200);
    }

    private static void validateSlots(CompoundTag tag, int size) {
        // Without an Items key there are no slots to check.
        if (!tag.contains("Items")) return;
        // An empty list has no element type, so it is accepted without the compound check.
        if (!(tag.get("Items") instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw unsupported();
        }
        HashSet<Long> slots = new HashSet<>();
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            Tag slot = entry.get("Slot");
            // Slot may be any integer tag type; its value is then read as a long.
            if (slot == null || slot.getId() != Tag.TAG_BYTE && slot.getId() != Tag.TAG_SHORT
                    && slot.getId() != Tag.TAG_INT && slot.getId() != Tag.TAG_LONG) throw unsupported();
            long index = entry.getLong("Slot");
            // Rejects negative, out-of-range and repeated slots. With size 27, Slot 27 fails, as
            // does a second entry for Slot 3.
            if (index < 0 || index >= size || !slots.add(index)) throw unsupported();
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes "throw unsupported()"
     * and every rejection carries the same message key.
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
