/*
 * Checks and rewrites the saved data of vanilla mob and player head blocks, so a schematic builder
 * can accept a paid item and place a head from stored block entity data. acceptsBase decides
 * whether an item stack can pay for a head block. prepare repeats that check, makes sure the
 * block's entity really is a SkullBlockEntity, and hands the stored tag to normalize. normalize
 * admits only listed keys and tag types, and it rewrites the profile, sound and name into one form
 * each, taken either from top-level fields or from a nested "components" compound. Every rejection
 * is an IllegalArgumentException from unsupported, which acceptsBase turns into false and prepare
 * passes on to its caller.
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
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no instance state: the only state is three fixed sets built once in the static initializer
 * and read by the static methods.
 */
@DiagnosticsInstrumented
final class VanillaHeadMaterials {
    /**
     * Holds the floor and wall variants of seven head kinds; lookups compare the Block from
     * state.getBlock() by identity.
     */
    private static final Set<Block> BLOCKS;
    /**
     * Lists the top-level keys normalize allows in a block entity tag; any other key rejects the
     * whole tag.
     */
    private static final Set<String> FIELDS;
    /**
     * Lists component ids in "namespace:path" form; they are allowed both as item stack patch
     * entries in acceptsBase and as keys of the nested "components" compound in normalize.
     */
    private static final Set<String> COMPONENTS;

    static {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#<clinit>()V");
        try {
            BLOCKS = Set.of(
                    Blocks.SKELETON_SKULL,
                    Blocks.SKELETON_WALL_SKULL,
                    Blocks.WITHER_SKELETON_SKULL,
                    Blocks.WITHER_SKELETON_WALL_SKULL,
                    Blocks.ZOMBIE_HEAD,
                    Blocks.ZOMBIE_WALL_HEAD,
                    Blocks.PLAYER_HEAD,
                    Blocks.PLAYER_WALL_HEAD,
                    Blocks.CREEPER_HEAD,
                    Blocks.CREEPER_WALL_HEAD,
                    Blocks.DRAGON_HEAD,
                    Blocks.DRAGON_WALL_HEAD,
                    Blocks.PIGLIN_HEAD,
                    Blocks.PIGLIN_WALL_HEAD);
            FIELDS = Set.of(
                    "id", "x", "y", "z", "profile", "note_block_sound", "custom_name", "components");
            COMPONENTS = Set.of(
                    "minecraft:profile",
                    "minecraft:note_block_sound",
                    "minecraft:custom_name",
                    "minecraft:item_name",
                    "minecraft:lore",
                    "minecraft:custom_model_data",
                    "minecraft:hide_tooltip",
                    "minecraft:hide_additional_tooltip",
                    "minecraft:enchantment_glint_override",
                    "minecraft:rarity");
        } catch (Throwable e) {
            // The failure is reported and then rethrown, so the class fails to initialize instead
            // of running with unset sets.
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#<clinit>()V", e, null);
            throw e;
        }
    }

    /**
     * The constructor is private, so every use goes through the static methods.
     */
    private VanillaHeadMaterials() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#<init>()V");
    }

    /**
     * Returns true only for a single item of this head block's own item, with no component
     * overrides beyond the allowed set, and with block entity data that normalize accepts. For
     * example, one player head with a profile and a custom_name passes; a count of 2 or an added
     * enchantments component fails.
     */
    static boolean acceptsBase(ServerLevel level, BlockState state, ItemStack candidate) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#acceptsBase(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;)Z");
        try {
            if (!BLOCKS.contains(state.getBlock()) || candidate.getCount() != 1
                    || candidate.getItem() != state.getBlock().asItem()) {
                return false;
            }
            try {
                for (Map.Entry<DataComponentType<?>, Optional<?>> entry :
                        candidate.getComponentsPatch().entrySet()) {
                    // An empty Optional means the patch removes a default component; removals are
                    // skipped, so they never cause a rejection.
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    ResourceLocation id =
                            BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                    // Block entity data is allowed even though it is not in COMPONENTS, because
                    // its contents are checked below; a component type with no registry id is
                    // rejected.
                    if (entry.getKey() != DataComponents.BLOCK_ENTITY_DATA
                            && (id == null || !COMPONENTS.contains(id.toString()))) {
                        return false;
                    }
                }
                CustomData packed = candidate.get(DataComponents.BLOCK_ENTITY_DATA);
                if (packed != null && !packed.isEmpty()) {
                    // The tag is copied and the normalized result is discarded; the call is made
                    // only for the IllegalArgumentException it throws on bad data.
                    normalize(level, packed.copyTag());
                }
            } catch (IllegalArgumentException invalid) {
                // Malformed or unsupported block entity data makes the stack unusable as a base.
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#acceptsBase(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;)Z", invalid, null);
                return false;
            }
            return true;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#acceptsBase(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;)Z", e, null);
            throw e;
        }
    }

    /**
     * Throws instead of returning false when the paid stack or the block is not acceptable. It
     * builds a throwaway block entity at BlockPos.ZERO only to compare its exact class, so a
     * subclass of SkullBlockEntity is also rejected.
     */
    static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag original,
            ItemStack basePaid) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#prepare(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/item/ItemStack;)Ldev/peltatec/mobilenetworksiot/schematic/NbtMaterials$BlockData;");
        try {
            if (!acceptsBase(level, state, basePaid)
                    || !(state.getBlock() instanceof EntityBlock factory)
                    || factory.newBlockEntity(BlockPos.ZERO, state).getClass()
                            != SkullBlockEntity.class) {
                throw unsupported();
            }
            // normalize works on a copy, so the caller's original tag is left unchanged; the
            // BlockData is built with an empty list.
            return new NbtMaterials.BlockData(normalize(level, original), List.of());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#prepare(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/item/ItemStack;)Ldev/peltatec/mobilenetworksiot/schematic/NbtMaterials$BlockData;", e, null);
            throw e;
        }
    }

    /**
     * Returns a copy of the tag with profile, note_block_sound and custom_name in one fixed form,
     * or throws if any key, tag type or value is not supported. Fields in the nested "components"
     * compound may repeat top-level ones, but only if both hold equal values.
     */
    private static CompoundTag normalize(ServerLevel level, CompoundTag original) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#normalize(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;");
        try {
            // All top-level keys are checked before any value, so a tag with an extra key such as
            // "rotation" is rejected at once.
            for (String key : original.getAllKeys()) {
                if (!FIELDS.contains(key)) throw unsupported();
            }
            // An id stored as any tag type other than a string is rejected.
            if (original.contains("id") && (!original.contains("id", Tag.TAG_STRING)
                    || !original.getString("id").equals("minecraft:skull"))) {
                throw unsupported();
            }
            // Coordinates must be int tags when present. For example, "x":1 passes, but a
            // double 1.0 is rejected.
            for (String key : List.of("x", "y", "z")) {
                if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) throw unsupported();
            }
            // id and the coordinates are kept in the copy as they are. The nested "components"
            // compound also stays in the copy after being checked; profile, sound and name are
            // overwritten below.
            CompoundTag safe = original.copy();
            Tag profile = original.contains("profile") ? profile(original.get("profile")) : null;
            ResourceLocation sound = null;
            if (original.contains("note_block_sound")) {
                if (!original.contains("note_block_sound", Tag.TAG_STRING)) throw unsupported();
                // tryParse returns null for a string that is not a valid resource location, for
                // example one with a space or uppercase letters, and that rejects the tag.
                sound = ResourceLocation.tryParse(original.getString("note_block_sound"));
                if (sound == null) throw unsupported();
            }
            Component name = null;
            if (original.contains("custom_name")) {
                if (!original.contains("custom_name", Tag.TAG_STRING)) throw unsupported();
                try {
                    // custom_name must be a JSON text string. Any runtime parse failure, or a null
                    // result, becomes an unsupported error.
                    name = Component.Serializer.fromJson(
                            original.getString("custom_name"), level.registryAccess());
                } catch (RuntimeException invalid) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#normalize(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", invalid, null);
                    throw unsupported();
                }
                if (name == null) throw unsupported();
            }
            // A value set both here and at top level must match. For example, top-level
            // note_block_sound "minecraft:block.note_block.harp" with the same sound in components
            // is kept, but two different sounds are rejected.
            if (original.contains("components")) {
                if (!original.contains("components", Tag.TAG_COMPOUND)) throw unsupported();
                CompoundTag raw = original.getCompound("components");
                for (String key : raw.getAllKeys()) if (!COMPONENTS.contains(key)) throw unsupported();
                if (raw.contains("minecraft:profile")) {
                    Tag other = profile(raw.get("minecraft:profile"));
                    // Both sides have already gone through profile(), so equality compares encoded
                    // forms, not the raw spelling of the input.
                    if (profile != null && !profile.equals(other)) throw unsupported();
                    profile = other;
                }
                // Decoding uses the level's registry-aware ops so that components backed by a
                // registry can resolve; an error or an empty result rejects the tag.
                DataResult<DataComponentMap> decoded = DataComponentMap.CODEC.parse(
                        level.registryAccess().createSerializationContext(NbtOps.INSTANCE), raw);
                if (decoded.error().isPresent() || decoded.result().isEmpty()) throw unsupported();
                DataComponentMap components = decoded.result().orElseThrow();
                ResourceLocation otherSound = components.get(DataComponents.NOTE_BLOCK_SOUND);
                if (otherSound != null) {
                    if (sound != null && !sound.equals(otherSound)) throw unsupported();
                    sound = otherSound;
                }
                Component otherName = components.get(DataComponents.CUSTOM_NAME);
                if (otherName != null) {
                    if (name != null && !name.equals(otherName)) throw unsupported();
                    name = otherName;
                }
            }
            // Values that appear only inside components are also written to the matching top-level
            // fields here; the name is written back out as JSON.
            if (profile != null) safe.put("profile", profile.copy());
            if (sound != null) safe.putString("note_block_sound", sound.toString());
            if (name != null) {
                safe.putString("custom_name",
                        Component.Serializer.toJson(name, level.registryAccess()));
            }
            return safe;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#normalize(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", e, null);
            throw e;
        }
    }

    /**
     * Checks the shape of a compound profile first: only name, id and properties, with every
     * property a compound of string name, value and signature. It then decodes and re-encodes the
     * value through ResolvableProfile.CODEC to give one fixed form. A non-compound value, or
     * properties that are not a list, skip the shape check and are left to the codec.
     */
    private static Tag profile(Tag value) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#profile(Lnet/minecraft/nbt/Tag;)Lnet/minecraft/nbt/Tag;");
        try {
            if (value instanceof CompoundTag tag) {
                for (String key : tag.getAllKeys()) if (!Set.of("name", "id", "properties").contains(key)) {
                    throw unsupported();
                }
                if (tag.get("properties") instanceof ListTag list) {
                    for (Tag entry : list) {
                        if (!(entry instanceof CompoundTag property)) throw unsupported();
                        for (String key : property.getAllKeys()) {
                            if (!Set.of("name", "value", "signature").contains(key)
                                    || !property.contains(key, Tag.TAG_STRING)) throw unsupported();
                        }
                    }
                }
            }
            DataResult<ResolvableProfile> decoded =
                    ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, value);
            if (decoded.error().isPresent() || decoded.result().isEmpty()) throw unsupported();
            DataResult<Tag> encoded = ResolvableProfile.CODEC.encodeStart(
                    NbtOps.INSTANCE, decoded.result().orElseThrow());
            if (encoded.error().isPresent() || encoded.result().isEmpty()) throw unsupported();
            return encoded.result().orElseThrow();
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#profile(Lnet/minecraft/nbt/Tag;)Lnet/minecraft/nbt/Tag;", e, null);
            throw e;
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw unsupported()" and the
     * compiler sees the branch end; every rejection carries the same fixed message.
     */
    private static IllegalArgumentException unsupported() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#unsupported()Ljava/lang/IllegalArgumentException;");
        try {
            return new IllegalArgumentException("iot.builder.unsupported");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.schematic.VanillaHeadMaterials#unsupported()Ljava/lang/IllegalArgumentException;", e, null);
            throw e;
        }
    }
}
